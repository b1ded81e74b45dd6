/*
 * Holds one advertisement type's TX power levels and advertising rates for energy-saving and
 * standard mode; there are no setters, so they stay fixed after construction.
 */
package com.bratavio.beeks.sdk.parameters;

/**
 * Interval and TX power of one frame type, in energy-saving and standard mode (intervals in
 * seconds), as BeaconConfigurationHelper.configureAccelerometer sends them.
 */
public class IntervalTxPowerParameters {

	private byte txEnergySaving;
	private byte txStandard;
	private float advRateEnergySaving;
	private float advRateStandard;
	private byte advertisementType;

	/**
	 * The advertisement type comes first here but last in
	 * BeaconConfigurationService.setIntervalTxPower, so passing values between the two needs the
	 * arguments reordered; energy-saving values come before standard ones in both.
	 */
	public IntervalTxPowerParameters(byte advertisementType, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard) {
		this.advertisementType = advertisementType;
		this.txEnergySaving = txEnergySaving;
		this.txStandard = txStandard;
		this.advRateEnergySaving = advRateEnergySaving;
		this.advRateStandard = advRateStandard;
	}

	public byte getTxEnergySaving() {
		return txEnergySaving;
	}

	public byte getTxStandard() {
		return txStandard;
	}

	public float getAdvRateEnergySaving() {
		return advRateEnergySaving;
	}

	public float getAdvRateStandard() {
		return advRateStandard;
	}

	public byte getAdvertisementType() {
		return advertisementType;
	}
}
