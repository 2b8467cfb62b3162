// Stand-in for the Estimote SDK's Beacon (a device, not rebuilt here). The UUID is kept in lower
// case, as the SDK gives it.
package com.estimote.sdk;

public class Beacon {

	private final String proximityUUID;
	private final int major;
	private final int minor;
	private final int measuredPower;
	private final int rssi;

	public Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
		this.proximityUUID = proximityUUID.toLowerCase();
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
		this.rssi = rssi;
	}

	public String getProximityUUID() {
		return proximityUUID;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getMeasuredPower() {
		return measuredPower;
	}

	public int getRssi() {
		return rssi;
	}

	@Override
	public String toString() {
		return "Beacon[" + proximityUUID + " " + major + "/" + minor + " power " + measuredPower + " rssi " + rssi + "]";
	}
}
