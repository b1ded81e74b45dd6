/*
 * Holds nine raw accelerometer configuration bytes in the order setAccelConfig and
 * AccelConfig.setConfiguration take them. Each getter returns its byte unchanged, and there are no
 * setters, so the values stay fixed once the object is built.
 */
package com.bratavio.beeks.sdk.parameters;

/**
 * The accelerometer configuration bytes, as BeaconConfigurationHelper.configureAccelerometer sends
 * them (the beacon's ACCEL CONFIG command).
 */
public class AccelerometerParameters {

	private byte enableFlags;
	private byte motionCfg;
	private byte motionThr;
	private byte motionDbn;
	private byte transCfg;
	private byte transThr;
	private byte transDbn;
	private byte rateCfg;
	private byte advCycle;

	/**
	 * Every byte is stored as given with no range check, so any signed value from -128 to 127
	 * passes; an unsigned value above 127 must be cast to byte, which keeps its bit pattern.
	 */
	public AccelerometerParameters(byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
		this.enableFlags = enableFlags;
		this.motionCfg = motionCfg;
		this.motionThr = motionThr;
		this.motionDbn = motionDbn;
		this.transCfg = transCfg;
		this.transThr = transThr;
		this.transDbn = transDbn;
		this.rateCfg = rateCfg;
		this.advCycle = advCycle;
	}

	public byte getEnableFlags() {
		return enableFlags;
	}

	public byte getMotionCfg() {
		return motionCfg;
	}

	public byte getMotionThr() {
		return motionThr;
	}

	public byte getMotionDbn() {
		return motionDbn;
	}

	public byte getTransCfg() {
		return transCfg;
	}

	public byte getTransThr() {
		return transThr;
	}

	public byte getTransDbn() {
		return transDbn;
	}

	public byte getRateCfg() {
		return rateCfg;
	}

	public byte getAdvCycle() {
		return advCycle;
	}
}
