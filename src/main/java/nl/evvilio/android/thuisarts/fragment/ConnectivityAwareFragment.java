/*
 * Abstract base for fragments that follow network changes: it registers with
 * ConnectivityChangeReceiver in onCreate, unregisters in onDestroy, and forwards each change to
 * networkStateChanged, which subclasses implement. isConnected asks ConnectivityManager directly,
 * apart from any change event.
 */
package nl.evvilio.android.thuisarts.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import nl.evvilio.android.thuisarts.util.ConnectivityChangeReceiver;

public abstract class ConnectivityAwareFragment extends ActivityCallbackBaseFragment
	implements ConnectivityChangeReceiver.OnConnectivityChangedListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Follow the network state of the application
		ConnectivityChangeReceiver.addListener(this);
	}

	@Override
	public void onConnectivityChanged(boolean wifiIsOn, boolean mobileIsOn)
	{
		 networkStateChanged(wifiIsOn, mobileIsOn);
	}

	/**
	 * The network connection went on or off.
	 */
	protected abstract void networkStateChanged(boolean wifiIsOn, boolean mobileIsOn);

	@Override
	public void onDestroy()
	{
		ConnectivityChangeReceiver.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Needs an attached activity, because it gets the service through getActivity(); returns false
	 * when there is no active network.
	 */
	protected boolean isConnected()
	{
		ConnectivityManager cm =
				(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active network counts only once it is connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
