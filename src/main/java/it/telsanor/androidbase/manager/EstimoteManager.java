package it.telsanor.androidbase.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

import it.telsanor.androidbase.TelsaNorService;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class EstimoteManager {

	public final static String EXTRAS_BEACON = "extrasBeacon";

	// Estimote beacon UUID: in this case we create a Region that will match
	// all Estimotes' beacons
	private static final String ESTIMOTE_PROXIMITY_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

	private static final int REQUEST_ENABLE_BT = 1234;

	// The class that manages all the beacons and provides us with SDK
	// methods to manage the beacons that we have
	private static BeaconManager beaconManager;
	// we need to get our context in order to have access to our beacon
	// manager
	private static Context currentContext;

	// We request updates from all beacons with Estimote UUID:
	// "b9407f30-f5f8-466e-aff9-25556b57fe6d"
	// Region's parameters are:
	// -identifier for the region
	// -uuid of the region
	// -major value of the beacons contained by the region
	// -minor value of the beacons contained by the region
	private static final Region ALL_ESTIMOTE_BEACONS = new Region("rid",
			ESTIMOTE_PROXIMITY_UUID.toUpperCase(), null, null);

	/**
	 * Stores the context and builds a static BeaconManager, so a later call replaces both. Ranging
	 * starts only when Bluetooth LE is present and enabled. Every exception is swallowed, so a
	 * failure leaves ranging off without notice.
	 */
	public static void Create(Context c, Intent mIntent) {
		try {
			// We get current context: we will use it to get beacons
			// related services
			currentContext = c;

			// Creo il Beacon Manager
			beaconManager = new BeaconManager(currentContext);

			// Scan period of 1 second, pause of 10 seconds
			beaconManager.setForegroundScanPeriod(
					TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS
							.toMillis(10));

			// Setto il listener
			beaconManager
					.setRangingListener(new BeaconManager.RangingListener() {
						// Empty results are ignored; non-empty lists are logged and searched for
						// the pages' beacons.
						@Override
						public void onBeaconsDiscovered(Region region,
								List<Beacon> rangedBeacons) {
							// we check if we rangedBeacons size is not 0
							if (rangedBeacons.size() > 0) {
								Log.i("APP", "Found  -> " + rangedBeacons);
								TelsaNorService.getInstance(currentContext).searchBeacon(currentContext, rangedBeacons);
							}
						}
					});
			// connect to the service and start ranging once it is ready
			connectToService();
		} catch (Exception e) {

		}
	}

	/**
	 * Needs Create to have set beaconManager first. When Bluetooth is off, nothing starts and
	 * there is no retry here.
	 */
	private static void connectToService() {
		if (!beaconManager.hasBluetooth()) {
			Log.i("TELSANOR", "Device does not have Bluetooth Low Energy");
		} else if (beaconManager.isBluetoothEnabled()) {
			beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
				@Override
				public void onServiceReady() {
					try {
						// Ranging starts only after the service is bound, which is why it sits
						// inside the ready callback.
						beaconManager.startRanging(ALL_ESTIMOTE_BEACONS);
					} catch (RemoteException e) {
						Log.e("TAG", "Cannot start ranging", e);
					}
				}
			});
		}

	}

	/**
	 * Exceptions are ignored, including a call made before Create.
	 */
	public static void stop() {
		try {
			beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS);
			beaconManager.disconnect();
		} catch (Exception e) {

		}
	}

}
