package com.bratavio.beeks.sdk.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kinds of beacon the scan recognises. The string type is what BeaconScanService looks for in a
 * scan record: the iBeacon prefix, the Eddystone service UUID, the sBeacon service UUID (found
 * reversed in an AD structure) and the Motion marker.
 */
public enum BeaconType implements Parcelable {
	I_BEACON("4c000215"),
	S_BEACON("0b1e5b3a-c0de-4e7a-9f2d-31a7b3c0ffee"),
	EDDYSTONE("aafe"),
	EDDYSTONE_UID_BEACON("aafe"),
	EDDYSTONE_URL_BEACON("aafe"),
	EDDYSTONE_TLM_BEACON("aafe"),
	MOTION("ff4d6f74"),
	CONFIGURABLE_BEACON("");

	private final String stringType;

	BeaconType(String stringType) {
		this.stringType = stringType;
	}

	public String getStringType() {
		return stringType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}

	public static final Parcelable.Creator<BeaconType> CREATOR = new Parcelable.Creator<BeaconType>() {
		public BeaconType createFromParcel(Parcel in) {
			return BeaconType.values()[in.readInt()];
		}

		public BeaconType[] newArray(int size) {
			return new BeaconType[size];
		}
	};
}
