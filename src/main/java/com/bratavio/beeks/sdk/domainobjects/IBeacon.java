package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An iBeacon: UUID, major, minor and measured power, read from the record after its
 * 4c 00 02 15 marker.
 */
public class IBeacon extends Beacon {

	public IBeacon(Beacon dataBeacon) {
		super(dataBeacon);
	}

	/** index of the first byte after the marker */
	private int getDataOffset() {
		return indexAfter(0x4c, 0x00, 0x02, 0x15);
	}

	public UUID getUuid() {
		ByteBuffer buffer = ByteBuffer.wrap(getScanRecord(), getDataOffset(), 16);
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	public int getMajor() {
		int offset = getDataOffset() + 16;
		return ((getScanRecord()[offset] & 0xFF) << 8) | (getScanRecord()[offset + 1] & 0xFF);
	}

	public int getMinor() {
		int offset = getDataOffset() + 18;
		return ((getScanRecord()[offset] & 0xFF) << 8) | (getScanRecord()[offset + 1] & 0xFF);
	}

	/** the advertised RSSI at one metre */
	@Override
	public int getMeasuredPower() {
		return getScanRecord()[getDataOffset() + 20];
	}

	public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
		public IBeacon createFromParcel(Parcel in) {
			return new IBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public IBeacon[] newArray(int size) {
			return new IBeacon[size];
		}
	};
}
