package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

/**
 * An Eddystone frame: the service data after the 16 aa fe marker, whose first byte is the frame
 * type. Also the beacon of a frame type the SDK does not know.
 */
public class Eddystone extends Beacon {

	public Eddystone(Beacon dataBeacon) {
		super(dataBeacon);
	}

	/** index of the frame type byte in the record */
	protected int getFrameOffset() {
		return indexAfter(0x16, 0xaa, 0xfe);
	}

	/** UID and URL frames advertise their TX power at 0 m; one metre is 41 dB less */
	@Override
	public int getMeasuredPower() {
		int offset = getFrameOffset();
		byte frameType = getScanRecord()[offset];
		if (frameType == 0x00 || frameType == 0x10) {
			return getScanRecord()[offset + 1] - 41;
		}
		return super.getMeasuredPower();
	}

	public static final Creator<Eddystone> CREATOR = new Creator<Eddystone>() {
		public Eddystone createFromParcel(Parcel in) {
			return new Eddystone(Beacon.CREATOR.createFromParcel(in));
		}

		public Eddystone[] newArray(int size) {
			return new Eddystone[size];
		}
	};
}
