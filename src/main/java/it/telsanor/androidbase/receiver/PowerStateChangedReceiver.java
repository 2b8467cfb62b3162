package it.telsanor.androidbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class PowerStateChangedReceiver extends BroadcastReceiver {

	protected static String TAG = "PowerStateChangedReceiver";
	// This method is called when the PowerStateChangedReceiver receive a
	// Intent broadcast.
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// The action is compared as a literal string. The low-battery branch and all other actions
		// do nothing.
		if (action.equals("android.intent.action.BATTERY_LOW")) {
			// Low Battery
		}
		
		PackageManager packageManager = context.getPackageManager();
				

	}
}
