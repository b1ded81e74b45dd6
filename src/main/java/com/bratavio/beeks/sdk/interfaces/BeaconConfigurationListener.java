/*
 * Callback contract for configuring a beacon. It covers connection events and then, for each
 * setting (iBeacon ids, Eddystone UID and URL, per-frame timing, motion-beacon advertising,
 * connection parameters and device status), a success callback carrying the values written or read
 * plus an argument-less failure callback. A few settings break this pairing, as noted on their
 * methods.
 */
package com.bratavio.beeks.sdk.interfaces;

import java.util.UUID;

public interface BeaconConfigurationListener {

	void onConnectionExist();

	// connection
	 void onConnect(boolean connected, boolean authenticated);
	 
	 void onDisconnect();
	 /**
	  * Failure counterpart of onUpdateFirmware, declared near the end. Unlike the other failure
	  * callbacks, it carries an int reason.
	  */
	 void onFailedToUpdateFirmware(int reason);
	 
	 // iBeacon beacon
	 void onSetIBeaconUUID(UUID uuid);  
	 void onReadIBeaconUUID(UUID uuid);  
	 void onFailedToSetIBeaconUUID();
	 void onFailedToReadIBeaconUUID();
	 void onSetIBeaconMajorAndMinor(int major, int minor);  
	 void onReadIBeaconMajorAndMinor(int major, int minor); 
	 void onFailedToSetIBeaconMajorAndMinor();
	 void onFailedToReadIBeaconMajorAndMinor();
	 
	 // eddy stone beacon
	 void onSetEddystoneUID(byte[] namespaceID, byte[] instanceID);
	 void onReadEddystoneUID(byte[] namespaceID, byte[] instanceID);
	 void onFailedToSetEddystoneUID();
	 void onFailedToReadEddystoneUID();
	 void onSetEddystoneURL(String url);
	 void onReadEddystoneURL(String url);
	 void onFailedToSetEddystoneURL();
	 void onFailedToReadEddystoneURL();
	 /**
	  * Intervals are given for all three frame types, but transmit power only for UID and URL
	  * frames; the read callback below has the same signature.
	  */
	 void onSetFrameTypeIntervalTxPower(byte uidInterval, byte urlInterval, byte tlmInterval, float uidTxPower,float urlTxPower);
	 void onReadFrameTypeIntervalTxPower(byte uidInterval, byte urlInterval, byte tlmInterval, float uidTxPower,float urlTxPower);
	 void onFailedToSetFrameTypeIntervalTxPower();
	 void onFailedToReadFrameTypeIntervalTxPower();
	 void onSetFrameTypeConnectionRates(byte uidRate, byte urlRate, byte tlmRate);
	 void onReadFrameTypeConnectionRates(byte uidRate, byte urlRate, byte tlmRate);
	 void onFailedToSetFrameTypeConnectionRates();
	 void onFailedToReadFrameTypeConnectionRates();
	 
	 // motion beacon 
	 void onReadTemperature(double temperature);
	 void onSetAdvertisementSettings(float advertisementInterval, float txPower, float rssi);
	 void onReadAdvertisementSettings(float advertisementInterval, float txPower, float rssi);
	 void onFailedToSetAdvertisementSettings();
	 void onFailedToReadAdvertisementSettings();
	 /**
	  * Carries no values and has no read counterpart; its failure callback is
	  * onFailedToSetAccelerometerConfiguration.
	  */
	 void onSetAccelerometerConfiguration();
	 void onReadDeviceStatus(float actualBatteryVoltage, float actualTemperature, short status);
	 void onFailedToReadDeviceStatus();
	 /**
	  * Success and failure both arrive through the boolean, so the password has no separate
	  * failure callback.
	  */
	 void onSetPassword(boolean set);
	 void onSetConnectionSettings(int minInterval, int maxInterval, int slaveLatency, int timeout);
	 void onReadConnectionSettings(int minInterval, int maxInterval, int slaveLatency, int timeout);
	 void onFailedToSetConnectionSettings();
	 void onFailedToReadConnectionSettings();
	 void onFailedToSetAccelerometerConfiguration();
	 void onUpdateFirmware(double percentage);
	void onFailedToReadTemperature();
}
