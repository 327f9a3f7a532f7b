// Stand-in for Google Analytics' Tracker (library not available): keeps its settings and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private boolean anonymizeIp;
	private String screenName;

	Tracker() {
	}

	public void setAnonymizeIp(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		// nothing is sent
	}
}
