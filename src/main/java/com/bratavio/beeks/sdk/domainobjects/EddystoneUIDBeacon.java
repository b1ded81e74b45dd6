package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * An Eddystone-UID frame: 10-byte namespace and 6-byte instance, after the frame type and TX
 * power. getUID() joins them as UUID text.
 */
public class EddystoneUIDBeacon extends Eddystone {

	public EddystoneUIDBeacon(Beacon dataBeacon) {
		super(dataBeacon);
	}

	public byte[] getNameSpace() {
		int offset = getFrameOffset() + 2;
		return Arrays.copyOfRange(getScanRecord(), offset, offset + 10);
	}

	public byte[] getInstanceId() {
		int offset = getFrameOffset() + 12;
		return Arrays.copyOfRange(getScanRecord(), offset, offset + 6);
	}

	/** namespace and instance as one UUID's text */
	public String getUID() {
		ByteBuffer buffer = ByteBuffer.wrap(getScanRecord(), getFrameOffset() + 2, 16);
		return new UUID(buffer.getLong(), buffer.getLong()).toString();
	}

	public static final Creator<EddystoneUIDBeacon> CREATOR = new Creator<EddystoneUIDBeacon>() {
		public EddystoneUIDBeacon createFromParcel(Parcel in) {
			return new EddystoneUIDBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public EddystoneUIDBeacon[] newArray(int size) {
			return new EddystoneUIDBeacon[size];
		}
	};
}
