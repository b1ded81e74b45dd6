package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A beacon as the scan found it: its device, signal, scan record and type. Subclasses read their
 * own values from the scan record. Two beacons are equal when they are the same device.
 */
public class Beacon implements Parcelable {

	private BluetoothDevice device;
	private int rssi;
	private byte[] scanRecord;
	private BeaconType beaconType;
	private Range range = Range.UNKNOWN;
	private long lastSeen = SystemClock.elapsedRealtime();
	protected float temperature;

	/** the other types the same device advertises */
	private final Map<BeaconType, Beacon> associations = new ConcurrentHashMap<BeaconType, Beacon>();
	private final List<OnBeaconChangeListener> onBeaconChangeListeners = new CopyOnWriteArrayList<OnBeaconChangeListener>();

	/** strongest signal first */
	public static final Comparator<Beacon> RssiComparator = new Comparator<Beacon>() {
		@Override
		public int compare(Beacon first, Beacon second) {
			return Integer.compare(second.getRssi(), first.getRssi());
		}
	};

	public Beacon() {
	}

	public Beacon(Beacon dataBeacon) {
		this.device = dataBeacon.device;
		this.rssi = dataBeacon.rssi;
		this.scanRecord = dataBeacon.scanRecord;
		this.beaconType = dataBeacon.beaconType;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		this.lastSeen = SystemClock.elapsedRealtime();
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public void setScanRecord(byte[] scanRecord) {
		this.scanRecord = scanRecord;
	}

	public BeaconType getBeaconType() {
		return beaconType;
	}

	public void setBeaconType(BeaconType beaconType) {
		this.beaconType = beaconType;
	}

	public Range getRange() {
		return range;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	/** time of the last scan result, in SystemClock.elapsedRealtime() milliseconds */
	public long getLastSeen() {
		return lastSeen;
	}

	/** temperature in °C, for the types that advertise it */
	public float getTemperature() {
		return temperature;
	}

	/** signal strength at one metre in dBm, for the distance estimate; types advertising it override this */
	public int getMeasuredPower() {
		return -59;
	}

	/** distance in metres estimated from the RSSI and the measured power */
	public double getDistance() {
		return Math.pow(10, (getMeasuredPower() - rssi) / 20.0);
	}

	/** index of the first byte after the marker's first appearance in the scan record, -1 without it */
	protected int indexAfter(int... marker) {
		byte[] record = getScanRecord();
		for (int index = 0; index + marker.length <= record.length; index++) {
			int matched = 0;
			while (matched < marker.length && record[index + matched] == (byte) marker[matched]) {
				matched++;
			}
			if (matched == marker.length) {
				return index + matched;
			}
		}
		return -1;
	}

	public Map<BeaconType, Beacon> getAssociations() {
		return associations;
	}

	public void addOnBeaconChangeListener(OnBeaconChangeListener listener) {
		if (!onBeaconChangeListeners.contains(listener)) {
			onBeaconChangeListeners.add(listener);
		}
	}

	public void removeOnBeaconChangeListener(OnBeaconChangeListener listener) {
		onBeaconChangeListeners.remove(listener);
	}

	public List<OnBeaconChangeListener> getOnBeaconChangeListeners() {
		return onBeaconChangeListeners;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Beacon) || device == null) {
			return false;
		}
		Beacon beacon = (Beacon) other;
		return beacon.device != null && device.getAddress().equals(beacon.device.getAddress());
	}

	@Override
	public int hashCode() {
		return device == null ? 0 : device.getAddress().hashCode();
	}

	protected Beacon(Parcel in) {
		beaconType = (BeaconType) in.readValue(BeaconType.class.getClassLoader());
		device = in.readParcelable(BluetoothDevice.class.getClassLoader());
		rssi = in.readInt();
		scanRecord = in.createByteArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(beaconType);
		dest.writeParcelable(device, flags);
		dest.writeInt(rssi);
		dest.writeByteArray(scanRecord);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
		public Beacon createFromParcel(Parcel in) {
			return new Beacon(in);
		}

		public Beacon[] newArray(int size) {
			return new Beacon[size];
		}
	};
}
