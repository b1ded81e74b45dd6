package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

/**
 * An Eddystone-TLM frame: battery voltage (mV, big-endian) and temperature (8.8 fixed point),
 * after the frame type and version.
 */
public class EddystoneTLMBeacon extends Eddystone {

	public EddystoneTLMBeacon(Beacon dataBeacon) {
		super(dataBeacon);
		int offset = getFrameOffset() + 4;
		temperature = (short) (((getScanRecord()[offset] & 0xFF) << 8) | (getScanRecord()[offset + 1] & 0xFF)) / 256f;
	}

	/** battery voltage in volts */
	public float getBattery() {
		int offset = getFrameOffset() + 2;
		return (((getScanRecord()[offset] & 0xFF) << 8) | (getScanRecord()[offset + 1] & 0xFF)) / 1000f;
	}

	public static final Creator<EddystoneTLMBeacon> CREATOR = new Creator<EddystoneTLMBeacon>() {
		public EddystoneTLMBeacon createFromParcel(Parcel in) {
			return new EddystoneTLMBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public EddystoneTLMBeacon[] newArray(int size) {
			return new EddystoneTLMBeacon[size];
		}
	};
}
