package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * Receives the beacons BeaconManager finds, and a disabled Bluetooth adapter.
 */
public interface BeaconListener {

	void onBeaconFound(Beacon beacon);

	void bluetoothIsNotEnabled();
}
