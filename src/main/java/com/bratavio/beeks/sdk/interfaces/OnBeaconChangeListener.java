package com.bratavio.beeks.sdk.interfaces;

import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/**
 * Receives the changes of one beacon: its signal, its range, and its entering and leaving reach.
 */
public interface OnBeaconChangeListener {

	void onRssiChanged(Beacon beacon, int rssi);

	void onRangeChanged(Beacon beacon, Range range);

	void onBeaconExit(Beacon beacon);

	void onBeaconEnter(Beacon beacon);
}
