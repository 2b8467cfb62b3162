// Stand-in for the Estimote SDK's BeaconManager (a device, not rebuilt here). There is no radio:
// a run reports the beacons in range with inRange, and each manager that is ranging hands those
// of its region to its listener.
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

	public interface RangingListener {
		void onBeaconsDiscovered(Region region, List<Beacon> beacons);
	}

	public interface ServiceReadyCallback {
		void onServiceReady();
	}

	private static final List<BeaconManager> RANGING = new ArrayList<BeaconManager>();

	private final Context context;
	private RangingListener rangingListener;
	private boolean connected;
	private Region rangedRegion;

	public BeaconManager(Context context) {
		this.context = context;
	}

	/**
	 * The periods are ignored in this stub, unlike the Estimote SDK, where they set how long each
	 * foreground scan and the wait between scans last.
	 */
	public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
	}

	public void setRangingListener(RangingListener listener) {
		rangingListener = listener;
	}

	public boolean hasBluetooth() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * onServiceReady runs at once, inside connect, in this stub. In the Estimote SDK it runs
	 * later, once the SDK's service is bound.
	 */
	public void connect(ServiceReadyCallback callback) {
		connected = true;
		callback.onServiceReady();
	}

	public void startRanging(Region region) throws RemoteException {
		if (!connected)
			throw new RemoteException("not connected");
		rangedRegion = region;
		synchronized (RANGING) {
			RANGING.add(this);
		}
	}

	public void stopRanging(Region region) {
		synchronized (RANGING) {
			RANGING.remove(this);
		}
	}

	public void disconnect() {
		connected = false;
		stopRanging(rangedRegion);
	}

	/** The radio: these beacons are in range now. */
	public static void inRange(List<Beacon> beacons) {
		List<BeaconManager> managers;
		synchronized (RANGING) {
			managers = new ArrayList<BeaconManager>(RANGING);
		}
		for (BeaconManager manager : managers) {
			List<Beacon> found = new ArrayList<Beacon>();
			for (Beacon beacon : beacons)
				if (manager.rangedRegion.contains(beacon))
					found.add(beacon);
			if (manager.rangingListener != null)
				manager.rangingListener.onBeaconsDiscovered(manager.rangedRegion, found);
		}
	}
}
