package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.domainobjects.Beacon;

/** Binder interface of BeaconScanService. */
interface IBeaconScanService {
	void startScan();
	void stopScan();
	void setScanTypeRules(in Map scanningTypeRules);
	void setScanRssiRules(in Map rssiRules);
	void setScanUrlRules(in Map urlRules);
	void setScanIBeaconUuidRules(in Map iBeaconUuidRules);
	void setScanEddystoneUidBeaconRules(in Map eddystoneUidRules);
	void setScanTemperatureRules(in Map scanningTemperatureRules);
	void setScanSidRules(in Map scanningSidRules);
	void setScanRangeRules(in Map rangeRules);
	void revalidateBeacons();
	void removeDeadBeacon(in Beacon beacon);
	void setCallback(IBeaconCallBack callBack);
}
