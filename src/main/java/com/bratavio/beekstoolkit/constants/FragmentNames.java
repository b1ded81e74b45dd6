package com.bratavio.beekstoolkit.constants;

import android.os.Parcel;
import android.os.Parcelable;

public enum FragmentNames implements Parcelable {
	SPLASH_SCREEN, // Represents the splash screen
	BEACON_LIST_FRAGMENT, // Represents the list of discovered beacons
	BEACON_DETAILS_FRAGMENT, // Represents the details of a beacon
	IBEACON_CONFIGURATION_FRAGMENT;	// Represents the iBeacon configuration

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, and createFromParcel indexes values() with it, so
		// reordering or inserting constants changes what an already written parcel decodes to.
		dest.writeInt(this.ordinal());
	}
	public static final Parcelable.Creator<FragmentNames> CREATOR = new Parcelable.Creator<FragmentNames>() {
		public FragmentNames createFromParcel(Parcel in) {
			return FragmentNames.values()[in.readInt()];
		}

		public FragmentNames[] newArray(int size) {
			return new FragmentNames[size];
		}
	};
}
