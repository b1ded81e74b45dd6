package com.bratavio.beeks.sdk.domainobjects;

import com.bratavio.beeks.sdk.constants.BeaconType;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scan rules deciding which found beacons are reported. Each rule map is keyed by the beacon
 * type it applies to. Once any type rule exists, only the types with one are allowed; every other
 * rule refuses the beacons of its type that do not meet it.
 */
public class ScanRuleManager {

	private ConcurrentHashMap<BeaconType, Integer> mTypeRules = new ConcurrentHashMap<BeaconType, Integer>();
	/** minimum RSSI */
	private ConcurrentHashMap<BeaconType, Integer> mRssiRules = new ConcurrentHashMap<BeaconType, Integer>();
	/** text the Eddystone URL starts with */
	private ConcurrentHashMap<BeaconType, String> mUrlRules = new ConcurrentHashMap<BeaconType, String>();
	private ConcurrentHashMap<BeaconType, UUID> mIBeaconUuidRules = new ConcurrentHashMap<BeaconType, UUID>();
	/** the Eddystone UID as UUID text or UUID */
	private ConcurrentHashMap<BeaconType, Object> mEddystoneUidRules = new ConcurrentHashMap<BeaconType, Object>();
	/** minimum temperature in °C */
	private ConcurrentHashMap<BeaconType, Float> mTemperatureRules = new ConcurrentHashMap<BeaconType, Float>();
	private ConcurrentHashMap<BeaconType, Integer> mSidRules = new ConcurrentHashMap<BeaconType, Integer>();
	/** maximum estimated distance in metres */
	private ConcurrentHashMap<BeaconType, Float> mRangeRules = new ConcurrentHashMap<BeaconType, Float>();

	public void setScanTypeRules(ConcurrentHashMap<BeaconType, Integer> typeRules) {
		mTypeRules = typeRules;
	}

	public void setScanRssiRules(ConcurrentHashMap<BeaconType, Integer> rssiRules) {
		mRssiRules = rssiRules;
	}

	public void setUrlRules(ConcurrentHashMap<BeaconType, String> urlRules) {
		mUrlRules = urlRules;
	}

	public void setIBeaconUuidRules(ConcurrentHashMap<BeaconType, UUID> iBeaconUuidRules) {
		mIBeaconUuidRules = iBeaconUuidRules;
	}

	public void setEddystoneUidRules(ConcurrentHashMap<BeaconType, Object> eddystoneUidRules) {
		mEddystoneUidRules = eddystoneUidRules;
	}

	public void setTemperatureRules(ConcurrentHashMap<BeaconType, Float> temperatureRules) {
		mTemperatureRules = temperatureRules;
	}

	public void setSidRules(ConcurrentHashMap<BeaconType, Integer> sidRules) {
		mSidRules = sidRules;
	}

	public void setRangeRules(ConcurrentHashMap<BeaconType, Float> rangeRules) {
		mRangeRules = rangeRules;
	}

	/** whether the beacon meets every rule; false for null */
	public boolean isAllowedBeacon(Beacon beacon) {
		if (beacon == null) {
			return false;
		}
		BeaconType type = beacon.getBeaconType();
		if (!mTypeRules.isEmpty() && !mTypeRules.containsKey(type)) {
			return false;
		}
		Integer minRssi = mRssiRules.get(type);
		if (minRssi != null && beacon.getRssi() < minRssi) {
			return false;
		}
		String url = mUrlRules.get(type);
		if (url != null && beacon instanceof EddystoneURLBeacon && !((EddystoneURLBeacon) beacon).getURL().startsWith(url)) {
			return false;
		}
		UUID uuid = mIBeaconUuidRules.get(type);
		if (uuid != null && beacon instanceof IBeacon && !uuid.equals(((IBeacon) beacon).getUuid())) {
			return false;
		}
		Object uid = mEddystoneUidRules.get(type);
		if (uid != null && beacon instanceof EddystoneUIDBeacon && !uid.toString().equalsIgnoreCase(((EddystoneUIDBeacon) beacon).getUID())) {
			return false;
		}
		Float minTemperature = mTemperatureRules.get(type);
		if (minTemperature != null && beacon.getTemperature() < minTemperature) {
			return false;
		}
		Integer sId = mSidRules.get(type);
		if (sId != null && beacon instanceof SBeacon && !String.valueOf(sId).equals(((SBeacon) beacon).getsId())) {
			return false;
		}
		Float maxDistance = mRangeRules.get(type);
		return maxDistance == null || beacon.getDistance() <= maxDistance;
	}

	/** the beacon when it still meets the rules, null otherwise */
	public Beacon isStillAllowedBeacon(Beacon beacon) {
		return isAllowedBeacon(beacon) ? beacon : null;
	}
}
