// Stand-in for Google+ PlusShare (library not available): builds a plain ACTION_SEND intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		/**
		 * Ignores the activity, and sets no Google+ package, unlike the library.
		 */
		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			if (uri != null) {
				intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
			}
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
