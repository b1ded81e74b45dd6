package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;

/**
 * An sBeacon: sId, battery and temperature read from its record (02 01 06 | 18 21 <type UUID,
 * reversed> <sId uint32 LE> <battery b: 2600 + 10*b mV> <temperature int16 LE, 0.25 °C>), and the
 * configuration calls only an sBeacon offers.
 */
public class SBeacon extends ConfigurableBeacon {

	private static final int SID_OFFSET = 21;
	private static final int BATTERY_OFFSET = 25;
	private static final int TEMPERATURE_OFFSET = 26;

	public SBeacon(Beacon dataBeacon) {
		super(dataBeacon);
		temperature = getTemperatureFromScanRecord();
	}

	/** the sId, a uint32, in decimal */
	public String getsId() {
		byte[] record = getScanRecord();
		long sId = (record[SID_OFFSET] & 0xFFL) | (record[SID_OFFSET + 1] & 0xFFL) << 8
				| (record[SID_OFFSET + 2] & 0xFFL) << 16 | (record[SID_OFFSET + 3] & 0xFFL) << 24;
		return String.valueOf(sId);
	}

	/** battery voltage in volts */
	public float getBattery() {
		return (2600 + 10 * (getScanRecord()[BATTERY_OFFSET] & 0xFF)) / 1000.0f;
	}

	/** temperature in °C */
	public float getTemperatureFromScanRecord() {
		byte[] record = getScanRecord();
		short quarters = (short) ((record[TEMPERATURE_OFFSET] & 0xFF) | (record[TEMPERATURE_OFFSET + 1] << 8));
		return quarters * 0.25f;
	}

	/**
	 * Sets the interval (seconds) and TX power of one frame type in energy-saving and standard
	 * mode.
	 */
	public void setFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard, float intervalEnergySaving, float intervalStandard) {
		BeaconConfigurationHelper.getInstance().setIntervalTxPower(getDevice(), txEnergySaving, txStandard, intervalEnergySaving, intervalStandard, advertisementType);
	}

	public void setFrameTypeConnectionRates(byte advertisementType, byte connectable, byte nonConnectable) {
		BeaconConfigurationHelper.getInstance().setConnectionRates(advertisementType, getDevice(), nonConnectable, connectable);
	}

	public void updateFirmware(byte[] image) {
		BeaconConfigurationHelper.getInstance().updateFirmware(getDevice(), image);
	}

	/** the device type the beacon reported once connected, 255 if unknown */
	public int getDeviceType() {
		return BeaconConfigurationHelper.getInstance().getDeviceType(getDevice());
	}

	public static final Creator<SBeacon> CREATOR = new Creator<SBeacon>() {
		public SBeacon createFromParcel(Parcel in) {
			return new SBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public SBeacon[] newArray(int size) {
			return new SBeacon[size];
		}
	};
}
