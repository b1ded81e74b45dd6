/*
 * Runs BLE beacon scanning as a bound Android service: a client binds, registers callbacks, sets
 * rule maps and starts or stops the scan through the binder. Each advertisement is classified from
 * its raw bytes and looked up by device address and beacon type. An unseen pair is built into a
 * typed beacon, checked against the rules and, if allowed, stored and reported to every callback.
 * A stored pair only gets its rssi updated and reported. API 18 up to Lollipop uses the legacy
 * LeScanCallback, Lollipop on uses BluetoothLeScanner, each started by a runnable posted to a
 * handler.
 */
package com.bratavio.beeks.sdk.util;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.constants.BeaconType;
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
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service that scans for BLE beacons, filters them through the scan rules
 * and reports found beacons and rssi updates to the registered callbacks.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconScanService extends Service {

	private static String TAG = BeaconScanService.class.getSimpleName();
	
	/**
	 * Created with the looper of the thread that constructs the service, so both scan-start
	 * runnables run on that thread.
	 */
	private Handler mScanHandler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private ScanSettings mScanSettings;
	/**
	 * Nothing adds to this list, so startScan gets no filters and every advertisement reaches the
	 * callback for classification.
	 */
	private List<ScanFilter> mScanFilters = new ArrayList<>();
	
	/** rules deciding which found beacons are reported */
	private ScanRuleManager mScanRules = new ScanRuleManager();
	/**
	 * Created on the first Lollipop-or-later start and then reused. stopScan needs the same
	 * ScanCallback instance that started the scan, and null here tells stopScanning that nothing
	 * was started.
	 */
	private NonDeprecated mNonDeprecated;
	
	/** keeps all list of callbacks; a client may register one while results are dispatched */
	private List<IBeaconCallBack> mCallbacks = new CopyOnWriteArrayList<IBeaconCallBack>(); 
	
	/** keeps all found devices, first key -> mac address, value -> hash map (key-> beacon type, value-> Beacon Object)*/
	private ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> mFoundBeacons = new ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>>();	
	
	/** stops scanning when set */
	private boolean mStopScan = false;
	
	/** binder interface exposed to clients */
	private final IBeaconScanService.Stub mBinder = new IBeaconScanService.Stub() {
		
		
		
		// The flag is cleared before the runnable is posted; if it stayed set from an earlier
		// stopScan, the runnable would skip starting.
		@Override
		public void startScan() throws RemoteException {
			
			mStopScan = false;
			startScanningForBeacons();
		}
		
	    
	    @Override
		public void stopScan() throws RemoteException {
			// also keeps a scan runnable posted by startScan, and not run yet, from starting
			mStopScan = true;
			stopScanning();
			
		}
	    
	    // Each rule setter copies the caller's raw map into a new ConcurrentHashMap, so later
	    // changes to the caller's map are not seen. Because the map is raw, entry types are not
	    // checked here, and a null key or value makes the copy throw NullPointerException.
	    @Override
		public void setScanTypeRules(Map scanningTypeRules) throws RemoteException {
	    	mScanRules.setScanTypeRules(new ConcurrentHashMap<BeaconType,Integer>(scanningTypeRules));
		}
	    
	    
	    @Override
		public void setScanRssiRules(Map rssiRules) throws RemoteException {
	    	mScanRules.setScanRssiRules(new ConcurrentHashMap<BeaconType,Integer>(rssiRules));
		}
	    
	    @Override
		public void setScanUrlRules(Map urlRules) throws RemoteException {
			mScanRules.setUrlRules(new ConcurrentHashMap<BeaconType,String>(urlRules));
		}
	    
	    @Override
		public void setScanIBeaconUuidRules(Map iBeaconUuidRules) throws RemoteException {
	    	mScanRules.setIBeaconUuidRules(new ConcurrentHashMap<BeaconType,UUID>(iBeaconUuidRules));
		}
	    
	    @Override
		public void setScanEddystoneUidBeaconRules(Map eddystoneUidRules) throws RemoteException {
	    	mScanRules.setEddystoneUidRules(new ConcurrentHashMap(eddystoneUidRules));
		}
	    
	    @Override
		public void setScanTemperatureRules(Map scanningTemperatureRules) throws RemoteException {
			mScanRules.setTemperatureRules(new ConcurrentHashMap<BeaconType, Float>(scanningTemperatureRules));
		}
	    
	    @Override
		public void setScanSidRules(Map scanningSidRules) throws RemoteException {
	    	mScanRules.setSidRules(new ConcurrentHashMap<BeaconType,Integer>(scanningSidRules));
		}
	    
	    @Override
	    public void setScanRangeRules(Map rangeRules){
	    	mScanRules.setRangeRules(new ConcurrentHashMap<BeaconType, Float>(rangeRules));
	    	
	    }
	    
	    
	    // ConcurrentHashMap iterators are weakly consistent, so removing entries while iterating
	    // does not throw. A removed beacon is treated as new on its next scan result and passes
	    // isAllowedBeacon again. Address entries stay even when emptied.
	    @Override
		public void revalidateBeacons() throws RemoteException {
			//Revalidate all existing beacons
			for(Map.Entry<String, ConcurrentHashMap<BeaconType, Beacon>> iterMacAddress : mFoundBeacons.entrySet()) {
				ConcurrentHashMap<BeaconType, Beacon> beaconArray = iterMacAddress.getValue();
				for(Map.Entry<BeaconType, Beacon> iterBeacon : beaconArray.entrySet()) {
					Beacon resultBeacon = mScanRules.isStillAllowedBeacon(iterBeacon.getValue());
					// no longer allowed by the rules
					if(resultBeacon == null)
						beaconArray.remove(iterBeacon.getKey());
				}
			}
		}
	    
	    // Only the entry for this beacon's type is removed, so other types seen at the same
	    // address stay stored. The next result for this pair is reported again as a found device.
	    @Override
		public void removeDeadBeacon(Beacon beacon) throws RemoteException {
			if(mFoundBeacons.containsKey(beacon.getDevice().getAddress()))
			{
				mFoundBeacons.get(beacon.getDevice().getAddress()).remove(beacon.getBeaconType());
			}
		}
		
		// There is no duplicate check: registering the same callback twice makes it receive every
		// event twice.
		@Override
		public void setCallback(IBeaconCallBack callBack) throws RemoteException {
			mCallbacks.add(callBack);
		}
		
	  };
	

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Returns null when either the address or the type for that address has no entry, which
	 * callers treat as an unseen beacon.
	 */
	private Beacon getFoundBeaconIfExists(String macAddress, BeaconType beaconType)
	{
		Beacon foundBeacon = null;
		if(mFoundBeacons.containsKey(macAddress)){
			ConcurrentHashMap<BeaconType, Beacon> beaconsByType = mFoundBeacons.get(macAddress);
			if(beaconsByType.containsKey(beaconType)){
				foundBeacon = beaconsByType.get(beaconType);
			}
		}
		return foundBeacon;
	}
	
	/**
	 * Fills a plain Beacon with rssi, raw record, device and type, then wraps it in the subtype
	 * matching the type. It returns null when beaconType is null or has no case here.
	 */
	private Beacon buildBeacon(BeaconType beaconType, BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
	{
		Beacon beacon = null;
		Beacon dataBeacon = new Beacon();
		dataBeacon.setRssi(rssi);
		dataBeacon.setScanRecord(scanRecord);
		dataBeacon.setDevice(bluetoothDevice);
		
		if(beaconType != null)
		{
			dataBeacon.setBeaconType(beaconType);
	
			switch (beaconType) {
			case I_BEACON:
				
				beacon = new IBeacon(dataBeacon);
				break;
			case S_BEACON:
				
				beacon = new SBeacon(dataBeacon);
				break;
			case EDDYSTONE_UID_BEACON:
				
				beacon = new EddystoneUIDBeacon(dataBeacon);
				break;
			
			case EDDYSTONE_TLM_BEACON:
				
				beacon = new EddystoneTLMBeacon(dataBeacon);
				break;
				
			case EDDYSTONE_URL_BEACON:
				
				beacon = new EddystoneURLBeacon(dataBeacon);
				break;

			case EDDYSTONE:
				
				beacon = new Eddystone(dataBeacon);
				beacon.setRssi(rssi);
				break;
			
			case MOTION:
				
				beacon = new MotionBeacon(dataBeacon);
				break;
			default:
				
				break;
			}
		}
		
		return beacon;
	}
	
	
	/**
	 * Stores the beacon before dispatching, so later results for the same address and type take
	 * the rssi-update path. Each callback gets the found method matching beaconType, and a
	 * RemoteException from one callback is printed without stopping the rest.
	 */
	private void notifyFoundDevice(Beacon beacon, BeaconType beaconType)
	{
		if(mFoundBeacons.containsKey(beacon.getDevice().getAddress()))
		{
			// One address can hold several types. For example, a device sending both UID and TLM
			// frames ends up with two entries under its address.
			mFoundBeacons.get(beacon.getDevice().getAddress()).put(beacon.getBeaconType(), beacon);
		}
		else
		{
			ConcurrentHashMap<BeaconType, Beacon> beaconHash = new ConcurrentHashMap<BeaconType, Beacon>();
			beaconHash.put(beaconType, beacon);
			mFoundBeacons.put(beacon.getDevice().getAddress(), beaconHash);
		}
		for (IBeaconCallBack iBeaconCallBack : mCallbacks) {
			// Casts rely on buildBeacon having produced the subtype for the same type. With no
			// type, the generic foundDevice is used instead.
			if(beacon != null && beaconType != null)
			{
				try
				{
					switch (beaconType) {
					case I_BEACON:
						
						iBeaconCallBack.foundIDevice((IBeacon)beacon);
						break;
					case S_BEACON:
						
						iBeaconCallBack.foundSBeaconDevice((SBeacon)beacon);
						break;
					case EDDYSTONE_UID_BEACON:
						
						iBeaconCallBack.foundEddystoneUIDBeaconDevice((EddystoneUIDBeacon)beacon);
						break;
					case EDDYSTONE_TLM_BEACON:
						
						iBeaconCallBack.foundEddystoneTLMBeaconBeaconDevice((EddystoneTLMBeacon)beacon);
						break;
					case EDDYSTONE_URL_BEACON:
						
						iBeaconCallBack.foundEddystoneURLBeaconDevice((EddystoneURLBeacon)beacon);
						break;
					case EDDYSTONE:
						
						iBeaconCallBack.foundEddystoneBeaconDevice((Eddystone)beacon);
						break;
					case MOTION:
						
						iBeaconCallBack.foundMotionBeaconDevice((MotionBeacon)beacon);
						break;
					case CONFIGURABLE_BEACON:
						
						iBeaconCallBack.foundConfigurableBeaconDevice((ConfigurableBeacon)beacon);
						break;
					default:
						break;
					}
					
				}
				catch ( RemoteException e)
				{
					e.printStackTrace();
				}
			}
			else if (beacon != null)
			{
				try
				{
					iBeaconCallBack.foundDevice(beacon);
				}
				catch ( RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Does nothing for a pair that is not stored, such as one the rules rejected. Otherwise it
	 * overwrites the stored rssi and reports that stored value on every result, even if it is
	 * unchanged.
	 */
	private void notifyUpdateDevice(String deviceAddress, BeaconType beaconType, int rssi)
	{
		if(mFoundBeacons.containsKey(deviceAddress) && mFoundBeacons.get(deviceAddress).containsKey(beaconType))
		{
			mFoundBeacons.get(deviceAddress).get(beaconType).setRssi(rssi);
			
			for (IBeaconCallBack iBeaconCallBack : mCallbacks) {
				
				try {
					iBeaconCallBack.updateRssi(deviceAddress, beaconType, mFoundBeacons.get(deviceAddress).get(beaconType).getRssi());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Checks in a fixed order and the first match wins: S_BEACON against each AD payload, then
	 * iBeacon, Eddystone and motion as substrings of the whole record's hex. A record matching
	 * none returns null and is dropped by both scan callbacks.
	 */
	private BeaconType getBeaconType(byte[] scanRecord)
	{
		String hexString = Beacon.bytesToHex(scanRecord);
		BeaconType beaconType = null;
		ArrayList<String> serviceData = getServiceData(scanRecord);
		// The S_BEACON pattern is compared with its byte pairs reversed, since the match is made
		// against AD payloads rather than the whole record.
		String reversedSBeacon = reverseOrder(BeaconType.S_BEACON.getStringType());
		
		for (String string : serviceData) {
			if(containsString(string, reversedSBeacon))
			{
				return BeaconType.S_BEACON;
			}
		}
		
		if(containsString(hexString, BeaconType.I_BEACON.getStringType())){
			
			beaconType = BeaconType.I_BEACON;
		}
		else if(containsString(hexString, BeaconType.EDDYSTONE.getStringType()))
		{
			
			if (scanRecord.length < 12) {
				return BeaconType.EDDYSTONE;
			}
			// The frame type is read at a fixed offset rather than by parsing AD structures. For
			// example, 0x10 there gives EDDYSTONE_URL_BEACON, and any code other than 0x00, 0x10
			// or 0x20 falls back to plain EDDYSTONE.
			byte frameType = scanRecord[11]; // Eddystone frame type byte
			 
			switch (frameType) {
			case 0x00:
			beaconType = BeaconType.EDDYSTONE_UID_BEACON;
				break;
			case 0x10:
			beaconType = BeaconType.EDDYSTONE_URL_BEACON;
				break;
			case 0x20:
			beaconType = BeaconType.EDDYSTONE_TLM_BEACON;
				break;

			default:
			beaconType = BeaconType.EDDYSTONE;
				break;
			}
		}
		else if(containsString(hexString, BeaconType.MOTION.getStringType()))
		{
			Log.d("Motion", "Motion found");
			beaconType = BeaconType.MOTION;
		}
		else
		{
			Log.d("ScanRecord", EncryptUtilis.b2hexString(scanRecord, 0, scanRecord.length, ",0x"));
		}
		
		return beaconType;
	}
	
	/**
	 * Strips spaces and dashes, lowercases, then appends two-character pairs from the end. For
	 * example, "A1-B2-C3" becomes "c3b2a1". With an odd length the first character is left out, so
	 * "abcde" gives "debc".
	 */
	private String reverseOrder(String hexString) {
		 String reverseStr = "";
		 hexString = hexString.replace(" ", "").toLowerCase().replace("-", "");
		 for (int index = hexString.length()-2; index >= 0; ){
			  	reverseStr += hexString.substring(index, index + 2);
			  	index = index-2;
		  }
		return reverseStr;
	}
	
	/**
	 * Both sides are normalised the same way, so case, spaces and dashes are ignored. For example,
	 * "0A-1B" matches "0a 1b".
	 */
	private boolean containsString(String string, String keyword)
	{
		String scanResultString = string.replace(" ", "").toLowerCase().replace("-", "");	
		String beaconTypeString = keyword.replace(" ", "").toLowerCase().replace("-", "");
		
		return scanResultString.contains(beaconTypeString);
	}
	
	
	/**
	 * Walks AD structures laid out as length byte, type byte, then data, and collects the hex of
	 * each data part without its type. It stops at a zero length, a zero type, or a length running
	 * past the array. For example, 02 01 06 gives length 2, type 01, data "06", and the walk moves
	 * on to index 3.
	 */
	private static ArrayList<String> getServiceData(byte[] scanRecord) {
		int currentPos = 0;
		ArrayList<String> serviceData = new ArrayList<>();
		while (currentPos < scanRecord.length) {
			int length = scanRecord[currentPos++] & 0xFF;
			if (length == 0) {
				break;
			}
			if (currentPos + length > scanRecord.length) {
				break;
			}
			// a zero AD type ends the record
			if (scanRecord[currentPos] == 0x00) {
				break;
			}
			byte[] uuidBytes = Arrays.copyOfRange(scanRecord, (currentPos + 1), currentPos + length);
			serviceData.add(Beacon.bytesToHex(uuidBytes));
			currentPos += length;
		}
		
		return serviceData;
	}
	
	/**
	 * As a side effect this sets mBluetoothManager and mBluetoothAdapter, and it notifies every
	 * callback when Bluetooth is missing or disabled.
	 */
	protected boolean isBluetoothAvailable()
	{
		boolean isBluetoothAvailable = false;
		mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				isBluetoothAvailable = false;
			}
			else
			{
				isBluetoothAvailable = true;
			}
		}
		
		if(!isBluetoothAvailable)
		{
			// Dispatch callback
			for (IBeaconCallBack iBeaconCallBack : mCallbacks) {
				
				try {
					iBeaconCallBack.bluetoothIsNotEnabled();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isBluetoothAvailable;
	}
	
	/**
	 * Does nothing below API 18. The BluetoothManager is passed to BeaconConfigurationHelper
	 * before scanning starts. Scan settings are rebuilt with low-latency mode on each start.
	 */
	private void startScanningForBeacons() {
		if(isBluetoothAvailable())
		{
			BeaconConfigurationHelper.getInstance().setBluetoothManager(mBluetoothManager);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					mScanHandler.post(mScanRunnableDeprecated);
				}
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				
				if(mNonDeprecated == null){
					mNonDeprecated = new NonDeprecated();
				}
				
				ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
				scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
				mScanSettings = scanSettingsBuilder.build();
				
				// Posting instead of starting directly means the stop flag is read when the
				// runnable runs, so a stopScan in between prevents the start.
				mScanHandler.post(mScanRunnable);
			}
		}
	}
	
	/**
	 * Each path stops with the callback object it started with: mLeScanCallback for the legacy API
	 * and the reused mNonDeprecated callback for BluetoothLeScanner.
	 */
	private void stopScanning() {
		if(isBluetoothAvailable())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				
				// nothing to stop if scanning was never started
				if (mNonDeprecated != null) {
					BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		            bluetoothLeScanner.stopScan(mNonDeprecated.getScanCallback());
				}
				
			}
		}
	}
	
	/** Deprecated method calls  */
	@SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// A new address and type pair is built, filtered by the rules and reported. A stored pair
		// only updates rssi and skips the rules.
		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
			BeaconType beaconType = getBeaconType(scanRecord);
			if(beaconType == null){
				return;
			}
			
			// Check if beacon already exists
			if(getFoundBeaconIfExists(bluetoothDevice.getAddress(), beaconType) == null )
			{
				Beacon outputBeacon = buildBeacon(beaconType, bluetoothDevice, rssi, scanRecord);
				if(mScanRules.isAllowedBeacon(outputBeacon)){
					notifyFoundDevice(outputBeacon, beaconType);
				}
			}
			else
			{
				// update rssi
				notifyUpdateDevice(bluetoothDevice.getAddress(), beaconType, rssi);
			}

		}
	};

	/**
	 * Re-checks the adapter and the stop flag when it runs, since either may have changed after
	 * posting.
	 */
	private Runnable mScanRunnableDeprecated = new Runnable() {
		@Override
		public void run() {
		 
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mStopScan) {
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
		}
	};
	
	
	/** on lollipop or higher this class is used to get results */
	private class NonDeprecated {

		/**
		 * Created once per NonDeprecated instance, which keeps the callback passed to startScan
		 * identical to the one passed to stopScan.
		 */
		private ScanCallback mScanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
			
				BeaconType beaconType = getBeaconType(result.getScanRecord().getBytes());
				
				if(beaconType != null){
					if(getFoundBeaconIfExists(result.getDevice().getAddress(), beaconType) == null )
					{
						Beacon outputBeacon = buildBeacon(beaconType, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
						if(mScanRules.isAllowedBeacon(outputBeacon)){
							notifyFoundDevice(outputBeacon, beaconType);
						}
					}
					else
					{
						notifyUpdateDevice(result.getDevice().getAddress(),beaconType, result.getRssi());
					}
				}
			}

			// Only calls the superclass, so scan failures are not forwarded to the registered
			// callbacks.
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
			}
		};

		public ScanCallback getScanCallback() {
			return mScanCallback;
		}
		
	}
	
	/**
	 * Needs mNonDeprecated and mScanSettings set, which startScanningForBeacons does before
	 * posting this runnable.
	 */
	private Runnable mScanRunnable = new Runnable() {
		
		@Override
		public void run() {
		 
			if(!mStopScan){
				
				BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		        bluetoothLeScanner.startScan(mScanFilters, mScanSettings, mNonDeprecated.getScanCallback());
			}
		}
	};

	
}
