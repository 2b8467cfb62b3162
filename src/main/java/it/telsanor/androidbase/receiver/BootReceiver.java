/*
 * Receives a broadcast and only writes a log line; it starts nothing and stores nothing.
 */
package it.telsanor.androidbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	protected static String TAG = "BootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Start bootreceiver");
	}
}
