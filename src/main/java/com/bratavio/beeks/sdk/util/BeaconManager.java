package com.bratavio.beeks.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.domainobjects.Eddystone;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.domainobjects.ScanRuleManager;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry to scanning: binds BeaconScanService, hands it its callback and the scan rules,
 * starts and stops the scan, and keeps the beacons it reports. Found beacons go to the
 * BeaconListeners; each beacon's OnBeaconChangeListeners hear its RSSI, range, enter and exit.
 * A beacon not heard for EXIT_TIMEOUT ms is removed, here and in the service. Service callbacks
 * may arrive on any thread.
 */
public class BeaconManager {

	private static final String TAG = BeaconManager.class.getSimpleName();

	/** how often silent beacons are looked for, in ms */
	private static final long EXIT_CHECK_INTERVAL = 5000;
	/** a beacon silent for longer has left, in ms */
	private static final long EXIT_TIMEOUT = 10000;

	private final Context mContext;
	private IBeaconScanService mService;
	/** a scan asked for, started as soon as the service is bound */
	private boolean mScanRequested = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final List<BeaconListener> mBeaconListeners = new CopyOnWriteArrayList<BeaconListener>();
	/** found beacons: mac address -> (type -> beacon) */
	private final ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> mFoundBeacons = new ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>>();
	/** removed beacons, the same way: one heard again is this object again, for its listeners */
	private final ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> mRemovedBeacons = new ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>>();

	private final ConcurrentHashMap<BeaconType, Integer> mTypeRules = new ConcurrentHashMap<BeaconType, Integer>();
	private final ConcurrentHashMap<BeaconType, Integer> mRssiRules = new ConcurrentHashMap<BeaconType, Integer>();
	private final ConcurrentHashMap<BeaconType, String> mUrlRules = new ConcurrentHashMap<BeaconType, String>();
	private final ConcurrentHashMap<BeaconType, UUID> mIBeaconUuidRules = new ConcurrentHashMap<BeaconType, UUID>();
	private final ConcurrentHashMap<BeaconType, Object> mEddystoneUidRules = new ConcurrentHashMap<BeaconType, Object>();
	private final ConcurrentHashMap<BeaconType, Float> mTemperatureRules = new ConcurrentHashMap<BeaconType, Float>();
	private final ConcurrentHashMap<BeaconType, Integer> mSidRules = new ConcurrentHashMap<BeaconType, Integer>();
	private final ConcurrentHashMap<BeaconType, Float> mRangeRules = new ConcurrentHashMap<BeaconType, Float>();
	/** the same rules as the service's, to revalidate the beacons kept here */
	private final ScanRuleManager mScanRules = new ScanRuleManager();

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IBeaconScanService.Stub.asInterface(binder);
			try {
				mService.setCallback(mCallBack);
				sendRules();
				if (mScanRequested) {
					mService.startScan();
				}
			} catch (RemoteException e) {
				Log.e(TAG, "scan service failed", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private final IBeaconCallBack.Stub mCallBack = new IBeaconCallBack.Stub() {
		@Override
		public void foundDevice(Beacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundIDevice(IBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundSBeaconDevice(SBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundEddystoneUIDBeaconDevice(EddystoneUIDBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundEddystoneTLMBeaconBeaconDevice(EddystoneTLMBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundEddystoneURLBeaconDevice(EddystoneURLBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundEddystoneBeaconDevice(Eddystone beacon) {
			onFound(beacon);
		}

		@Override
		public void foundMotionBeaconDevice(MotionBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void foundConfigurableBeaconDevice(ConfigurableBeacon beacon) {
			onFound(beacon);
		}

		@Override
		public void updateRssi(String address, BeaconType beaconType, int rssi) {
			onRssi(address, beaconType, rssi);
		}

		@Override
		public void bluetoothIsNotEnabled() {
			for (BeaconListener listener : mBeaconListeners) {
				listener.bluetoothIsNotEnabled();
			}
		}
	};

	/** every EXIT_CHECK_INTERVAL: removes the beacons silent for longer than EXIT_TIMEOUT */
	private final Runnable mExitCheck = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.elapsedRealtime();
			for (Beacon beacon : getFoundBeacons()) {
				if (now - beacon.getLastSeen() > EXIT_TIMEOUT) {
					removeBeacon(beacon);
					try {
						if (mService != null) {
							mService.removeDeadBeacon(beacon);
						}
					} catch (RemoteException e) {
						Log.e(TAG, "scan service failed", e);
					}
					for (OnBeaconChangeListener listener : beacon.getOnBeaconChangeListeners()) {
						listener.onBeaconExit(beacon);
					}
				}
			}
			mHandler.postDelayed(this, EXIT_CHECK_INTERVAL);
		}
	};

	/** binds BeaconScanService */
	public BeaconManager(Context context) {
		mContext = context;
		mScanRules.setScanTypeRules(mTypeRules);
		mScanRules.setScanRssiRules(mRssiRules);
		mScanRules.setUrlRules(mUrlRules);
		mScanRules.setIBeaconUuidRules(mIBeaconUuidRules);
		mScanRules.setEddystoneUidRules(mEddystoneUidRules);
		mScanRules.setTemperatureRules(mTemperatureRules);
		mScanRules.setSidRules(mSidRules);
		mScanRules.setRangeRules(mRangeRules);
		mContext.bindService(new Intent(mContext, BeaconScanService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/** starts scanning, once the service is bound if it is not yet */
	public void startScan() {
		mScanRequested = true;
		mHandler.removeCallbacks(mExitCheck);
		mHandler.postDelayed(mExitCheck, EXIT_CHECK_INTERVAL);
		try {
			if (mService != null) {
				mService.startScan();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "scan service failed", e);
		}
	}

	public void stopScan() {
		mScanRequested = false;
		mHandler.removeCallbacks(mExitCheck);
		try {
			if (mService != null) {
				mService.stopScan();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "scan service failed", e);
		}
	}

	public void addBeaconListener(BeaconListener listener) {
		if (!mBeaconListeners.contains(listener)) {
			mBeaconListeners.add(listener);
		}
	}

	public void removeBeaconListener(BeaconListener listener) {
		mBeaconListeners.remove(listener);
	}

	/** once any type is included, only the included types are reported */
	public void addRuleToIncludeScanByType(BeaconType beaconType) {
		mTypeRules.put(beaconType, 1);
		rulesChanged();
	}

	/** beacons of the type weaker than minRssi (dBm) are not reported */
	public void addRuleToScanByRssi(BeaconType beaconType, int minRssi) {
		mRssiRules.put(beaconType, minRssi);
		rulesChanged();
	}

	/** only Eddystone URL beacons whose URL starts with url are reported */
	public void addRuleToScanByUrl(String url) {
		mUrlRules.put(BeaconType.EDDYSTONE_URL_BEACON, url);
		rulesChanged();
	}

	/** only iBeacons with this UUID are reported */
	public void addRuleToScanByIBeaconUuid(UUID uuid) {
		mIBeaconUuidRules.put(BeaconType.I_BEACON, uuid);
		rulesChanged();
	}

	/** only Eddystone UID beacons with this UID (UUID text, as getUID gives it) are reported */
	public void addRuleToScanByEddystoneUid(String uid) {
		mEddystoneUidRules.put(BeaconType.EDDYSTONE_UID_BEACON, uid);
		rulesChanged();
	}

	/** beacons of the type colder than minTemperature (°C) are not reported */
	public void addRuleToScanByTemperature(BeaconType beaconType, float minTemperature) {
		mTemperatureRules.put(beaconType, minTemperature);
		rulesChanged();
	}

	/** only sBeacons with this sId are reported */
	public void addRuleToScanBySid(int sId) {
		mSidRules.put(BeaconType.S_BEACON, sId);
		rulesChanged();
	}

	/** beacons of the type estimated further than maxDistance metres are not reported */
	public void addRuleToScanByRange(BeaconType beaconType, float maxDistance) {
		mRangeRules.put(beaconType, maxDistance);
		rulesChanged();
	}

	/** every beacon found and not removed, of every type */
	public List<Beacon> getFoundBeacons() {
		List<Beacon> beacons = new ArrayList<Beacon>();
		for (Map<BeaconType, Beacon> types : mFoundBeacons.values()) {
			beacons.addAll(types.values());
		}
		return beacons;
	}

	/** drops the beacons the new rules refuse and hands the rules to the service */
	private void rulesChanged() {
		for (Beacon beacon : getFoundBeacons()) {
			if (mScanRules.isStillAllowedBeacon(beacon) == null) {
				removeBeacon(beacon);
			}
		}
		try {
			if (mService != null) {
				sendRules();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "scan service failed", e);
		}
	}

	private void sendRules() throws RemoteException {
		mService.setScanTypeRules(mTypeRules);
		mService.setScanRssiRules(mRssiRules);
		mService.setScanUrlRules(mUrlRules);
		mService.setScanIBeaconUuidRules(mIBeaconUuidRules);
		mService.setScanEddystoneUidBeaconRules(mEddystoneUidRules);
		mService.setScanTemperatureRules(mTemperatureRules);
		mService.setScanSidRules(mSidRules);
		mService.setScanRangeRules(mRangeRules);
		mService.revalidateBeacons();
	}

	/**
	 * keeps the beacon, associates it with the other types of its device and reports it; a removed
	 * beacon heard again is reported as the object it was, with the new RSSI
	 */
	private void onFound(Beacon beacon) {
		String address = beacon.getDevice().getAddress();
		Map<BeaconType, Beacon> removed = mRemovedBeacons.get(address);
		Beacon known = removed == null ? null : removed.remove(beacon.getBeaconType());
		if (known != null) {
			known.setRssi(beacon.getRssi());
			beacon = known;
		}
		mFoundBeacons.putIfAbsent(address, new ConcurrentHashMap<BeaconType, Beacon>());
		ConcurrentHashMap<BeaconType, Beacon> types = mFoundBeacons.get(address);
		for (Beacon other : types.values()) {
			if (other.getBeaconType() != beacon.getBeaconType()) {
				other.getAssociations().put(beacon.getBeaconType(), beacon);
				beacon.getAssociations().put(other.getBeaconType(), other);
			}
		}
		types.put(beacon.getBeaconType(), beacon);
		beacon.setRange(getRange(beacon));
		for (BeaconListener listener : mBeaconListeners) {
			listener.onBeaconFound(beacon);
		}
		for (OnBeaconChangeListener listener : beacon.getOnBeaconChangeListeners()) {
			listener.onBeaconEnter(beacon);
		}
	}

	private void onRssi(String address, BeaconType beaconType, int rssi) {
		Map<BeaconType, Beacon> types = mFoundBeacons.get(address);
		Beacon beacon = types == null ? null : types.get(beaconType);
		if (beacon == null) {
			return;
		}
		beacon.setRssi(rssi);
		for (OnBeaconChangeListener listener : beacon.getOnBeaconChangeListeners()) {
			listener.onRssiChanged(beacon, rssi);
		}
		Range range = getRange(beacon);
		if (range != beacon.getRange()) {
			beacon.setRange(range);
			for (OnBeaconChangeListener listener : beacon.getOnBeaconChangeListeners()) {
				listener.onRangeChanged(beacon, range);
			}
		}
	}

	/** forgets the beacon, also as an association of its device's other types, until it is heard again */
	private void removeBeacon(Beacon beacon) {
		String address = beacon.getDevice().getAddress();
		Map<BeaconType, Beacon> types = mFoundBeacons.get(address);
		types.remove(beacon.getBeaconType());
		mRemovedBeacons.putIfAbsent(address, new ConcurrentHashMap<BeaconType, Beacon>());
		mRemovedBeacons.get(address).put(beacon.getBeaconType(), beacon);
		for (Beacon other : types.values()) {
			other.getAssociations().remove(beacon.getBeaconType());
		}
	}

	/** the range class of the beacon's estimated distance */
	private static Range getRange(Beacon beacon) {
		double distance = beacon.getDistance();
		if (distance < 0.5) {
			return Range.IMMEDIATE;
		}
		return distance <= 3 ? Range.NEAR : Range.FAR;
	}
}
