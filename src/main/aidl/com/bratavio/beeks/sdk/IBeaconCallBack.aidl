package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;

/** Events of BeaconScanService, delivered to the scanning client. */
interface IBeaconCallBack {
	void foundDevice(in Beacon beacon);
	void foundIDevice(in IBeacon beacon);
	void foundSBeaconDevice(in SBeacon beacon);
	void foundEddystoneUIDBeaconDevice(in EddystoneUIDBeacon beacon);
	void foundEddystoneTLMBeaconBeaconDevice(in EddystoneTLMBeacon beacon);
	void foundEddystoneURLBeaconDevice(in EddystoneURLBeacon beacon);
	void foundEddystoneBeaconDevice(in Eddystone beacon);
	void foundMotionBeaconDevice(in MotionBeacon beacon);
	void foundConfigurableBeaconDevice(in ConfigurableBeacon beacon);
	void updateRssi(String address, in BeaconType beaconType, int rssi);
	void bluetoothIsNotEnabled();
}
