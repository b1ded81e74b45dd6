package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

/**
 * A Motion beacon: x, y and z acceleration (milli-g, int16 little-endian) after its ff 4d 6f 74
 * marker, given in g.
 */
public class MotionBeacon extends Beacon {

	public MotionBeacon(Beacon dataBeacon) {
		super(dataBeacon);
	}

	/** the acceleration at the given index after the marker, in g */
	private float getAcceleration(int axis) {
		int offset = indexAfter(0xff, 0x4d, 0x6f, 0x74);
		if (offset < 0) {
			return 0;
		}
		byte[] record = getScanRecord();
		offset += 2 * axis;
		return (short) ((record[offset] & 0xFF) | (record[offset + 1] << 8)) / 1000f;
	}

	public float getxAxisAcceleration() {
		return getAcceleration(0);
	}

	public float getyAxisAcceleration() {
		return getAcceleration(1);
	}

	public float getzAxisAcceleration() {
		return getAcceleration(2);
	}

	public static final Creator<MotionBeacon> CREATOR = new Creator<MotionBeacon>() {
		public MotionBeacon createFromParcel(Parcel in) {
			return new MotionBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public MotionBeacon[] newArray(int size) {
			return new MotionBeacon[size];
		}
	};
}
