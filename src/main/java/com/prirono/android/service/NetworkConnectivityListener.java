/*
 * Tracks device connectivity for the Prirono client, which receives it as a NetworkStatusService
 * from StreamService. startListening reads the active network once and registers a receiver for
 * connectivity broadcasts, whose onReceive runs on the given Handler's thread. Each broadcast
 * updates the shared fields and passes a fresh getNetworkStatus result to every added listener.
 * The MT methods and addListener post their work to that same Handler, so the listener set and the
 * fields change on one thread.
 */
package com.prirono.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashSet;

import prirono.p.android.dalvik.NetworkEventListener;
import prirono.p.android.dalvik.NetworkStatus;
import prirono.p.android.dalvik.NetworkStatusService;

/*
 * Basic version of the standard Android connectivity listener.
 * The main difference is that it includes support to deliver
 * events on a different thread than the listener itself runs on.
 */
public class NetworkConnectivityListener implements NetworkStatusService{

	static private final String logTag = "NetworkConnectivityListener";
	static private final boolean debug = false;
	
	private Context context;
	private HashSet<NetworkEventListener> listeners = new HashSet<NetworkEventListener>();
	private State state = State.UNKNOWN;
	/**
	 * Stops startListening from registering the receiver twice, and makes onReceive ignore
	 * broadcasts after stopListening has run.
	 */
	private boolean listening;

	private String reason;
	private boolean failover;

	private NetworkInfo nwinfo, otherNwInfo;

	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Here the state comes from EXTRA_NO_CONNECTIVITY, while startListening derives it
			// from the active NetworkInfo, so a broadcast without that extra counts as CONNECTED.
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)|| !listening)
				return;

			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				state = State.NOT_CONNECTED;
			} else {
				state = State.CONNECTED;
			}

			nwinfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			otherNwInfo = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

			reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			// This loop runs on the handler thread, the same thread where addListener's posted
			// adds run, so no other thread changes the set during iteration.
			for (NetworkEventListener target : listeners) {
				target.newStatus(getNetworkStatus());
			}
		}
	}

	public enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}

	private Handler handler;
	
	public NetworkConnectivityListener(Handler handler) {		
		this.handler = handler;
	}
	
	public void startListeningMT(final Context context) {
		handler.post(new Runnable() {
			public void run() {
				startListening(context);
			}
		});
	}

	public void startListening(Context context) {
		if (!listening) {
			this.context = context;

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			nwinfo = cm.getActiveNetworkInfo();

			state = getState(nwinfo);

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Passing handler as the scheduler delivers onReceive on the handler's thread instead
			// of the main thread.
			context.registerReceiver(mReceiver, filter, null, handler);
			listening = true;

		}
	}

	/**
	 * A null NetworkInfo maps to UNKNOWN. Any state other than CONNECTED, such as connecting, maps
	 * to NOT_CONNECTED.
	 */
	private static State getState(NetworkInfo netinfo) {
		if (netinfo == null)
			return State.UNKNOWN;
		if (netinfo.getState() == NetworkInfo.State.CONNECTED)
			return State.CONNECTED;
		return State.NOT_CONNECTED;
	}

	public void stopListeningMT() {
		handler.post(new Runnable() {
			public void run() {
				stopListening();
			}
		});
	}

	private void stopListening() {
		if (listening) {
			// The context saved by startListening is needed here to unregister the receiver. state
			// and the listener set keep their values.
			context.unregisterReceiver(mReceiver);
			context = null;
			nwinfo = null;
			otherNwInfo = null;
			failover = false;
			reason = null;
			listening = false;
		}
	}

	// -----------------------------------------------------------------------
	public State getState() {
		return state;
	}

	public NetworkInfo getNetworkInfo() {
		return nwinfo;
	}

	public NetworkInfo getOtherNetworkInfo() {
		return otherNwInfo;
	}

	public boolean isFailover() {
		return failover;
	}

	public String getReason() {
		return reason;
	}

	//--- Listener control -----------------------------------------

	public void addListener(final NetworkEventListener l) {
		handler.post(new Runnable() {
			public void run() {
				listeners.add(l);
			}
		});
	}

	public NetworkStatus getNetworkStatus() {
		return NetworkStatusFactory.statusFromNetworkInfo(state,nwinfo);
	}

}
