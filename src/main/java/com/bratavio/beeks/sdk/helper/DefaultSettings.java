/*
 * Holds eight advertisement settings of a beacon as a mutable bean and moves them through a
 * Parcel. writeToParcel and the Parcel constructor handle the fields in one fixed order: the
 * shorts are widened to int on the way out and narrowed back on the way in, and the two bytes
 * travel as single bytes.
 */
package com.bratavio.beeks.sdk.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The beacon's advertisement settings as read once connected (the 16 bytes of AdvSettings' reply,
 * intervals in 1/800 s). A set of AdvSettings takes the fields it does not change from here.
 */
public class DefaultSettings implements Parcelable {

	private short advertisementInterval;
	private short disconnectInterval;
	private short energySavingAdvertisementInterval;
	private short disconnectIntervalTimeout;
	/**
	 * Unlike the interval fields, this is a full int and goes through the parcel without
	 * narrowing.
	 */
	private int advertisementIntervalTimeout;
	private short connectedInterval;
	/**
	 * Bytes hold -128 to 127; both transmission fields are parcelled as raw bytes.
	 */
	private byte transmissionConfiguration;
	private byte connectedTransmissionConfiguration;

	/**
	 * All fields stay zero until set, and a zero is parcelled like any other value.
	 */
	public DefaultSettings() {
	}

	public short getAdvertisementInterval() {
		return advertisementInterval;
	}

	public void setAdvertisementInterval(short advertisementInterval) {
		this.advertisementInterval = advertisementInterval;
	}

	public short getDisconnectInterval() {
		return disconnectInterval;
	}

	public void setDisconnectInterval(short disconnectInterval) {
		this.disconnectInterval = disconnectInterval;
	}

	public short getEnergySavingAdvertisementInterval() {
		return energySavingAdvertisementInterval;
	}

	public void setEnergySavingAdvertisementInterval(short energySavingAdvertisementInterval) {
		this.energySavingAdvertisementInterval = energySavingAdvertisementInterval;
	}

	/** the disconnect timeout as a number of disconnect intervals */
	public short getDisconnectIntervalTimeout() {
		return disconnectIntervalTimeout;
	}

	public void setDisconnectIntervalTimeout(short disconnectIntervalTimeout) {
		this.disconnectIntervalTimeout = disconnectIntervalTimeout;
	}

	/** the energy-saving timeout */
	public int getAdvertisementIntervalTimeout() {
		return advertisementIntervalTimeout;
	}

	public void setAdvertisementIntervalTimeout(int advertisementIntervalTimeout) {
		this.advertisementIntervalTimeout = advertisementIntervalTimeout;
	}

	public short getConnectedInterval() {
		return connectedInterval;
	}

	public void setConnectedInterval(short connectedInterval) {
		this.connectedInterval = connectedInterval;
	}

	public byte getTransmissionConfiguration() {
		return transmissionConfiguration;
	}

	public void setTransmissionConfiguration(byte transmissionConfiguration) {
		this.transmissionConfiguration = transmissionConfiguration;
	}

	public byte getConnectedTransmissionConfiguration() {
		return connectedTransmissionConfiguration;
	}

	public void setConnectedTransmissionConfiguration(byte connectedTransmissionConfiguration) {
		this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
	}

	/**
	 * Reads must follow writeToParcel's order exactly; a field added, dropped or moved in only one
	 * of the two shifts every later value, e.g. connectedInterval would then be read from the
	 * timeout's slot.
	 */
	protected DefaultSettings(Parcel in) {
		advertisementInterval = (short) in.readInt();
		disconnectInterval = (short) in.readInt();
		energySavingAdvertisementInterval = (short) in.readInt();
		disconnectIntervalTimeout = (short) in.readInt();
		advertisementIntervalTimeout = in.readInt();
		connectedInterval = (short) in.readInt();
		transmissionConfiguration = in.readByte();
		connectedTransmissionConfiguration = in.readByte();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeInt sign-extends each short, so -2 is written as int -2 and the (short) cast in the
		// constructor gives back -2; positive values up to 32767 also come back unchanged.
		dest.writeInt(advertisementInterval);
		dest.writeInt(disconnectInterval);
		dest.writeInt(energySavingAdvertisementInterval);
		dest.writeInt(disconnectIntervalTimeout);
		dest.writeInt(advertisementIntervalTimeout);
		dest.writeInt(connectedInterval);
		dest.writeByte(transmissionConfiguration);
		dest.writeByte(connectedTransmissionConfiguration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds this field by name to rebuild DefaultSettings from a parcel; it hands the
	 * parcel to the protected constructor.
	 */
	public static final Creator<DefaultSettings> CREATOR = new Creator<DefaultSettings>() {
		public DefaultSettings createFromParcel(Parcel in) {
			return new DefaultSettings(in);
		}

		public DefaultSettings[] newArray(int size) {
			return new DefaultSettings[size];
		}
	};
}
