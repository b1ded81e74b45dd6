/*
 * Wraps a scanned beacon and forwards each connection and configuration request to the shared
 * BeaconConfigurationHelper instance, naming the beacon by its BluetoothDevice. The stored
 * listener reaches the helper only inside connect, so setBeaconConfigurationListener has to be
 * called before connect for that connection's results to go to it.
 */
package com.bratavio.beeks.sdk.domainobjects;

import android.content.Context;
import android.os.Parcel;

import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

import java.util.UUID;

/**
 * A beacon the SDK can connect to and configure. Each call goes to BeaconConfigurationHelper for
 * this beacon's device; the results come back to the listener given to connect.
 */
public class ConfigurableBeacon extends Beacon {

	/** milliseconds connect waits for the beacon */
	private static final int CONNECTION_TIMEOUT = 10000;

	/**
	 * Held here until connect; it is not written to the parcel, so a beacon rebuilt by CREATOR
	 * starts with null here.
	 */
	private BeaconConfigurationListener beaconConfigurationListener;

	/**
	 * The Beacon copy constructor takes only device, RSSI, scan record and type; range, last-seen
	 * time, associations and change listeners start fresh rather than carried over.
	 */
	public ConfigurableBeacon(Beacon dataBeacon) {
		super(dataBeacon);
	}

	public void setBeaconConfigurationListener(BeaconConfigurationListener beaconConfigurationListener) {
		this.beaconConfigurationListener = beaconConfigurationListener;
	}

	/**
	 * Connects with the password's key, or with the default key when the password is empty.
	 */
	public void connect(Context context, String password) {
		BeaconConfigurationHelper.getInstance().setBeaconConfigurationListener(beaconConfigurationListener);
		// getBeaconType() is dereferenced, so the beacon type must be set; the helper receives
		// that type's string type and CONNECTION_TIMEOUT of 10000 ms.
		BeaconConfigurationHelper.getInstance().connectWithPassword(getDevice(), getBeaconType().getStringType(), password, CONNECTION_TIMEOUT);
	}

	public void disconnect() {
		BeaconConfigurationHelper.getInstance().disconnect(getDevice());
	}

	public void alert(boolean alertWithLED, boolean alertWithBuzzer) {
		BeaconConfigurationHelper.getInstance().alert(getDevice(), alertWithLED, alertWithBuzzer);
	}

	public void readEddystoneURL() {
		BeaconConfigurationHelper.getInstance().readEddystoneURL(getDevice());
	}

	public void readEddystoneUID() {
		BeaconConfigurationHelper.getInstance().readEddystoneUID(getDevice());
	}

	public void readIBeaconUUID() {
		BeaconConfigurationHelper.getInstance().readIBeaconUUID(getDevice());
	}

	public void readIBeaconMajorMinor() {
		BeaconConfigurationHelper.getInstance().readIBeaconMajorMinor(getDevice());
	}

	public void readDeviceStatus() {
		BeaconConfigurationHelper.getInstance().readDeviceStatus(getDevice());
	}

	public void readTemperature() {
		BeaconConfigurationHelper.getInstance().readTemperature(getDevice());
	}

	public void readAdvertisementSettings() {
		BeaconConfigurationHelper.getInstance().readAdvertisementSettings(getDevice());
	}

	public void setPassword(String password) {
		BeaconConfigurationHelper.getInstance().setPassword(getDevice(), password);
	}

	public void setIBeaconUUID(UUID uuid) {
		BeaconConfigurationHelper.getInstance().setIBeaconUUID(getDevice(), uuid);
	}

	/**
	 * IBeacon reads major and minor back as unsigned 16-bit values, 0 to 65535.
	 */
	public void setIBeaconMajorMinor(int major, int minor) {
		BeaconConfigurationHelper.getInstance().setIBeaconMajorMinor(getDevice(), major, minor);
	}

	public void setEddystoneUID(byte[] namespace, byte[] instanceID) {
		BeaconConfigurationHelper.getInstance().setEddystoneUID(getDevice(), namespace, instanceID);
	}

	public void setEddystoneUrl(String url) {
		BeaconConfigurationHelper.getInstance().setEddystoneURL(getDevice(), url);
	}

	public static final Creator<ConfigurableBeacon> CREATOR = new Creator<ConfigurableBeacon>() {
		public ConfigurableBeacon createFromParcel(Parcel in) {
			// Reads the Beacon layout (type, device, RSSI, scan record) and wraps it, so this
			// class adds nothing of its own to the parcel.
			return new ConfigurableBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public ConfigurableBeacon[] newArray(int size) {
			return new ConfigurableBeacon[size];
		}
	};
}
