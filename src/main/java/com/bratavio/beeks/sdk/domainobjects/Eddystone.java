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
		byte[] record = getScanRecord();
		for (int index = 0; index + 3 <= record.length; index++) {
			if (record[index] == 0x16 && record[index + 1] == (byte) 0xaa && record[index + 2] == (byte) 0xfe) {
				return index + 3;
			}
		}
		return -1;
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
