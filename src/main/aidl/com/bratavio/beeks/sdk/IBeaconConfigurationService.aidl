package com.bratavio.beeks.sdk;

import android.bluetooth.BluetoothDevice;
import com.bratavio.beeks.sdk.helper.DefaultSettings;

/** Binder interface of BeaconConfigurationService; results come back as broadcasts. */
interface IBeaconConfigurationService {
	void connectWithEncryptionUsingDefaultKey(in BluetoothDevice beacon, String beaconType, int timeout);
	void connectWithEncryption(in BluetoothDevice beacon, String beaconType, int timeout, in byte[] encryptionKey);
	void disconnect(in BluetoothDevice beacon);
	void setPassword(in BluetoothDevice beacon, String password);
	void updateFirmware(in BluetoothDevice beacon, in byte[] fileBytes);
	void setAlert(in BluetoothDevice beacon, byte alertLevel);
	void setAlertForLinkLoss(in BluetoothDevice beacon, byte alertLevel);
	void getConnectionSettings(in BluetoothDevice beacon);
	void getBatteryPercentage(in BluetoothDevice beacon);
	void getTemperature(in BluetoothDevice beacon);
	void getStatus(in BluetoothDevice beacon);
	int getDeviceType(in BluetoothDevice beacon);
	void setIBeaconUuid(in BluetoothDevice beacon, in byte[] uuid);
	void getIBeaconUUID(in BluetoothDevice beacon);
	void setMajorMinor(in BluetoothDevice beacon, int major, int minor);
	void getMajorMinor(in BluetoothDevice beacon);
	void setEddystoneBeaconUID(in BluetoothDevice beacon, in byte[] uid);
	void getEddystoneBeaconUID(in BluetoothDevice beacon);
	void setEddystoneBeaconURL(in BluetoothDevice beacon, String url);
	void getEddystoneBeaconURL(in BluetoothDevice beacon);
	void setCycleTxPower(in BluetoothDevice beacon, byte advType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel);
	void setIntervalTxPower(in BluetoothDevice beacon, byte txEnergySaving, byte txStandard, float advIntervalEnergySaving, float advIntervalStandard, byte advertisementType);
	void readIntervalTxPower(in BluetoothDevice beacon, byte advertisementType);
	void setAccelConfig(in BluetoothDevice beacon, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle);
	void configureAccelerometer(in BluetoothDevice beacon, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle);
	void setAdvRspTypes(in BluetoothDevice beacon, byte advertisementType, byte nonConnectable, byte connectable, byte scanResponse);
	void getAdvRspTypes(in BluetoothDevice beacon, byte advertisementType);
	void readAdvertisementSettings(in BluetoothDevice beacon);
	void setAdvertisementSettings(in BluetoothDevice beacon, float disconnectInterval, float disconnectTimeOut, float energySavingTimeOut);
	DefaultSettings getDefaultSettings();
}
