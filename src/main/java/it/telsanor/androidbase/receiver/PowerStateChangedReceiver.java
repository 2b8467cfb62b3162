package it.telsanor.androidbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerStateChangedReceiver extends BroadcastReceiver {

	protected static String TAG = "PowerStateChangedReceiver";
	// This method is called when the PowerStateChangedReceiver receive a
	// Intent broadcast.
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The low-battery branch and all other actions do nothing.
		if (action.equals(Intent.ACTION_BATTERY_LOW)) {
			// Low Battery
		}
	}
}
