/*
 * Builds a BeaconManager for each scenario through newManager, lets BeaconStandIn objects
 * advertise through StandInAdvertiser, and idles the main looper so that reports reach a Recorder.
 * The Recorder keeps every found Beacon and registers itself on each one, so rssi, range, enter
 * and exit events are kept as text keyed by type and address. foundWith runs one round with rules
 * set before the scan starts, while the other tests drive their scans by hand. The last test feeds
 * hex records straight into the typed Beacon constructors, and tearDown calls StandInHost.finish
 * after each test.
 */
package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.standin.BeaconStandIn;
import com.bratavio.standin.BeaconStandIn.Frame;
import com.bratavio.standin.StandInAdvertiser;
import com.bratavio.standin.StandInHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Scanning through BeaconManager and BeaconScanService, with stand-in beacons advertising; the
 * scan rules; and the reading of each type's advertisement record.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanningTest {

	/** records what a BeaconManager reports, as "event type address" lines */
	private static class Recorder implements BeaconListener, OnBeaconChangeListener {
		/**
		 * Kept in order of discovery. find returns the first beacon of a type, which the
		 * rediscovery check depends on.
		 */
		final List<Beacon> found = new ArrayList<Beacon>();
		final List<String> events = new ArrayList<String>();
		/**
		 * Counts bluetoothIsNotEnabled calls.
		 */
		int bluetoothOff;

		public void onBeaconFound(Beacon beacon) {
			found.add(beacon);
			// Without this registration only discovery would be recorded, with no rssi, range,
			// enter or exit events.
			beacon.addOnBeaconChangeListener(this);
		}

		public void bluetoothIsNotEnabled() {
			bluetoothOff++;
		}

		public void onRssiChanged(Beacon beacon, int rssi) {
			events.add("rssi " + rssi + " " + key(beacon));
		}

		public void onRangeChanged(Beacon beacon, Range range) {
			events.add("range " + range + " " + key(beacon));
		}

		public void onBeaconExit(Beacon beacon) {
			events.add("exit " + key(beacon));
		}

		public void onBeaconEnter(Beacon beacon) {
			events.add("enter " + key(beacon));
		}

		Beacon find(BeaconType type) {
			for (Beacon beacon : found) {
				if (beacon.getBeaconType() == type) {
					return beacon;
				}
			}
			return null;
		}

		Set<String> events(String kind) {
			// A set, so event order is lost here; tests that need order compare the events list
			// itself.
			Set<String> lines = new HashSet<String>();
			for (String event : events) {
				if (event.startsWith(kind + " ")) {
					lines.add(event);
				}
			}
			return lines;
		}

		Set<String> foundKeys() {
			Set<String> keys = new HashSet<String>();
			for (Beacon beacon : found) {
				// Duplicate discoveries collapse into one key, so the first test also checks
				// found.size().
				keys.add(key(beacon));
			}
			return keys;
		}
	}

	private static String key(Beacon beacon) {
		// One address can carry several keys, one for each frame type it advertises, as the
		// S_BEACON standIn does.
		return beacon.getBeaconType() + " " + beacon.getDevice().getAddress();
	}

	private static final String S1 = "00:11:22:33:44:01";
	private static final String S2 = "00:11:22:33:44:02";
	private static final String M1 = "00:11:22:33:44:03";
	private static final String A = "00:11:22:33:44:0A";
	private static final String B = "00:11:22:33:44:0B";

	private Recorder recorder;

	@After
	public void tearDown() {
		StandInHost.finish();
	}

	/** a BeaconManager bound, as the host binds it, to a new BeaconScanService; recorder listens */
	private BeaconManager newManager() {
		// Each manager gets a freshly prepared StandInHost, so repeated foundWith calls within one
		// test each start from prepare.
		StandInHost.prepare();
		BeaconManager manager = new BeaconManager(RuntimeEnvironment.getApplication());
		recorder = new Recorder();
		manager.addBeaconListener(recorder);
		return manager;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static BeaconStandIn standIn(String address, Frame frame) {
		return new BeaconStandIn(address, "Stand-in", frame);
	}

	/** what a new manager with the rules, set before it is bound, reports from one round of advertising */
	private Set<String> foundWith(Consumer<BeaconManager> rules, BeaconStandIn... standIns) {
		BeaconManager manager = newManager();
		// The rules go in before startScan, so a beacon they refuse is never found; the later-rule
		// test covers adding a rule afterwards.
		rules.accept(manager);
		manager.startScan();
		idle();
		StandInAdvertiser.advertise(standIns);
		// One advertising round, then stopScan and an idle so that reports are delivered before
		// the keys are read.
		manager.stopScan();
		idle();
		return recorder.foundKeys();
	}

	private static Set<String> keys(String... keys) {
		return new HashSet<String>(Arrays.asList(keys));
	}

	@Test
	public void managerReportsEachAdvertisedBeaconOnceFollowsItsRssiAndRemovesItWhenSilent() {
		BeaconStandIn sBeacon = new BeaconStandIn(S1, "Desk", Frame.S_BEACON);
		BeaconStandIn motion = new BeaconStandIn(M1, "Door", Frame.MOTION);
		BeaconManager manager = newManager();
		// asked for before the bind completes
		manager.startScan();
		idle();

		StandInAdvertiser.advertise(sBeacon, motion);
		StandInAdvertiser.advertise(sBeacon, motion);
		idle();

		// Two rounds still give six beacons: each type at each address is found once. The S_BEACON
		// standIn alone gives five, and its other four types are the associations checked below.
		assertEquals(6, recorder.found.size());
		assertEquals(keys("S_BEACON " + S1, "I_BEACON " + S1, "EDDYSTONE_UID_BEACON " + S1, "EDDYSTONE_URL_BEACON " + S1,
				"EDDYSTONE_TLM_BEACON " + S1, "MOTION " + M1), recorder.foundKeys());
		assertEquals(6, manager.getFoundBeacons().size());
		Beacon found = recorder.find(BeaconType.S_BEACON);
		assertEquals("Desk", found.getDevice().getName());
		assertEquals(EnumSet.of(BeaconType.I_BEACON, BeaconType.EDDYSTONE_UID_BEACON, BeaconType.EDDYSTONE_URL_BEACON,
				BeaconType.EDDYSTONE_TLM_BEACON), EnumSet.copyOf(found.getAssociations().keySet()));
		IBeacon iBeacon = (IBeacon) recorder.find(BeaconType.I_BEACON);
		assertEquals(sBeacon.iBeaconUuid, iBeacon.getUuid());
		assertEquals(1, iBeacon.getMajor());
		assertEquals(2, iBeacon.getMinor());
		assertEquals("01020304-0506-0708-090a-0b0c0d0e0f10", ((EddystoneUIDBeacon) recorder.find(BeaconType.EDDYSTONE_UID_BEACON)).getUID());
		assertEquals("https://www.example.com/", ((EddystoneURLBeacon) recorder.find(BeaconType.EDDYSTONE_URL_BEACON)).getURL());
		EddystoneTLMBeacon tlm = (EddystoneTLMBeacon) recorder.find(BeaconType.EDDYSTONE_TLM_BEACON);
		assertEquals(3.0f, tlm.getBattery(), 0.001f);
		assertEquals(21.5f, tlm.getTemperature(), 0.01f);
		MotionBeacon motionBeacon = (MotionBeacon) recorder.find(BeaconType.MOTION);
		assertEquals("Door", motionBeacon.getDevice().getName());
		assertEquals(0.01f, motionBeacon.getxAxisAcceleration(), 0.0001f);
		assertEquals(-0.02f, motionBeacon.getyAxisAcceleration(), 0.0001f);
		assertEquals(1.0f, motionBeacon.getzAxisAcceleration(), 0.0001f);
		assertTrue(recorder.events.contains("enter MOTION " + M1));

		// the signal changes: from about 1 m to about 0.1 m
		recorder.events.clear();
		// -40 produces one rssi event and then range IMMEDIATE, in that order, and the assertion
		// compares the whole list.
		motion.rssi = -40;
		StandInAdvertiser.advertise(motion);
		idle();
		assertEquals(Arrays.asList("rssi -40 MOTION " + M1, "range IMMEDIATE MOTION " + M1), recorder.events);
		assertEquals(-40, motionBeacon.getRssi());

		// the sBeacon falls silent while the motion beacon goes on
		recorder.events.clear();
		for (int round = 0; round < 3; round++) {
			// Three 5 s steps of main-looper time, 15 s in all, with only the motion beacon
			// advertising. It stays found, while each of the five beacons at S1 gets an exit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			StandInAdvertiser.advertise(motion);
		}
		idle();
		assertEquals(keys("exit S_BEACON " + S1, "exit I_BEACON " + S1, "exit EDDYSTONE_UID_BEACON " + S1,
				"exit EDDYSTONE_URL_BEACON " + S1, "exit EDDYSTONE_TLM_BEACON " + S1),
				recorder.events("exit"));
		assertEquals(Arrays.asList((Beacon) motionBeacon), manager.getFoundBeacons());

		// removed from the service too: heard again, each is found again as the object it was, and followed
		sBeacon.rssi = -44;
		StandInAdvertiser.advertise(sBeacon);
		idle();
		// 6 + 5 = 11 found. find returns the first object of each type, so assertSame shows the
		// same instances were reported again.
		assertEquals(11, recorder.found.size());
		for (Beacon again : recorder.found.subList(6, 11)) {
			assertSame(recorder.find(again.getBeaconType()), again);
		}
		assertEquals(-44, found.getRssi());
		// events was cleared before the silence, so these five enters are the re-entries.
		assertEquals(5, recorder.events("enter").size());
		sBeacon.rssi = -43;
		StandInAdvertiser.advertise(sBeacon);
		idle();
		assertTrue(recorder.events.contains("rssi -43 S_BEACON " + S1));
		assertEquals(-43, found.getRssi());
	}

	@Test
	public void typeAndRssiRulesAllowOnlyTheBeaconsMeetingThem() {
		BeaconStandIn sBeacon = new BeaconStandIn(S1, "Desk", Frame.S_BEACON);
		sBeacon.rssi = -80;
		BeaconStandIn strong = standIn(A, Frame.MOTION);
		strong.rssi = -50;
		BeaconStandIn weak = standIn(B, Frame.MOTION);
		weak.rssi = -70;

		// The S_BEACON standIn passes only as I_BEACON, the one of its types that is included.
		// Both motion beacons pass because no rssi rule is set.
		assertEquals(keys("I_BEACON " + S1, "MOTION " + A, "MOTION " + B), foundWith(manager -> {
			manager.addRuleToIncludeScanByType(BeaconType.MOTION);
			manager.addRuleToIncludeScanByType(BeaconType.I_BEACON);
		}, sBeacon, strong, weak));
		// a rule keyed to Motion leaves the weaker sBeacon alone
		assertEquals(keys("S_BEACON " + S1, "MOTION " + A), foundWith(manager -> {
			manager.addRuleToIncludeScanByType(BeaconType.MOTION);
			manager.addRuleToIncludeScanByType(BeaconType.S_BEACON);
			// -50 is above -60 and passes, while -70 is below it and fails.
			manager.addRuleToScanByRssi(BeaconType.MOTION, -60);
		}, sBeacon, strong, weak));
	}

	@Test
	public void valueRulesAllowOnlyTheBeaconsMeetingThem() {
		BeaconStandIn url = standIn(A, Frame.EDDYSTONE_URL);
		BeaconStandIn otherUrl = standIn(B, Frame.EDDYSTONE_URL);
		otherUrl.url = "http://other.org/";
		assertEquals(keys("EDDYSTONE_URL_BEACON " + A),
				foundWith(manager -> manager.addRuleToScanByUrl("https://www.example"), url, otherUrl));

		BeaconStandIn iBeacon = standIn(A, Frame.I_BEACON);
		BeaconStandIn otherIBeacon = standIn(B, Frame.I_BEACON);
		otherIBeacon.iBeaconUuid = UUID.randomUUID();
		assertEquals(keys("I_BEACON " + A),
				foundWith(manager -> manager.addRuleToScanByIBeaconUuid(iBeacon.iBeaconUuid), iBeacon, otherIBeacon));

		BeaconStandIn uid = standIn(A, Frame.EDDYSTONE_UID);
		BeaconStandIn otherUid = standIn(B, Frame.EDDYSTONE_UID);
		otherUid.namespace = new byte[10];
		assertEquals(keys("EDDYSTONE_UID_BEACON " + A), foundWith(manager ->
				manager.addRuleToScanByEddystoneUid("01020304-0506-0708-090a-0b0c0d0e0f10"), uid, otherUid));

		BeaconStandIn warm = standIn(A, Frame.EDDYSTONE_TLM);
		BeaconStandIn cold = standIn(B, Frame.EDDYSTONE_TLM);
		// Below the threshold of 10 given to the rule, so only the warm beacon is found.
		cold.temperature = 5;
		assertEquals(keys("EDDYSTONE_TLM_BEACON " + A),
				foundWith(manager -> manager.addRuleToScanByTemperature(BeaconType.EDDYSTONE_TLM_BEACON, 10), warm, cold));

		BeaconStandIn sBeacon = standIn(A, Frame.S_BEACON);
		BeaconStandIn otherSBeacon = standIn(B, Frame.S_BEACON);
		// The rule keeps only sId 1002; A keeps the default sId.
		otherSBeacon.sId = 1002;
		assertEquals(keys("S_BEACON " + B), foundWith(manager -> {
			manager.addRuleToIncludeScanByType(BeaconType.S_BEACON);
			manager.addRuleToScanBySid(1002);
		}, sBeacon, otherSBeacon));

		// about 1 m and about 11 m away
		BeaconStandIn near = standIn(A, Frame.I_BEACON);
		BeaconStandIn far = standIn(B, Frame.I_BEACON);
		// At -80 the far beacon is outside the range of 3 given for I_BEACON.
		far.rssi = -80;
		assertEquals(keys("I_BEACON " + A),
				foundWith(manager -> manager.addRuleToScanByRange(BeaconType.I_BEACON, 3), near, far));
	}

	@Test
	public void aRuleAddedLaterDropsTheFoundBeaconsItRefuses() {
		BeaconStandIn motion = standIn(A, Frame.MOTION);
		BeaconStandIn iBeacon = standIn(B, Frame.I_BEACON);
		BeaconManager manager = newManager();
		manager.startScan();
		idle();
		StandInAdvertiser.advertise(motion, iBeacon);
		idle();

		manager.addRuleToIncludeScanByType(BeaconType.MOTION);
		// A rule added during the scan prunes getFoundBeacons at once, without a new
		// advertisement.
		assertEquals(Arrays.asList(recorder.find(BeaconType.MOTION)), manager.getFoundBeacons());
		motion.rssi = -50;
		iBeacon.rssi = -50;
		StandInAdvertiser.advertise(motion, iBeacon);
		idle();
		// After that the refused iBeacon is neither followed nor found again: it gets no rssi
		// event and found stays at two.
		assertEquals(keys("rssi -50 MOTION " + A), recorder.events("rssi"));
		assertEquals(2, recorder.found.size());
	}

	@Test
	public void aStopRightAfterTheStartLeavesNoScanRunning() {
		BeaconManager manager = newManager();
		idle();
		manager.startScan();
		// Stopped before any idle, so the start's queued work runs after the stop. Still no scan
		// callback is left registered with the LE scanner.
		manager.stopScan();
		idle();
		assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
		// the start handed the Bluetooth manager on
		assertNotNull(BeaconConfigurationHelper.getInstance().getBluetoothManager());
	}

	@Test
	public void aDisabledAdapterIsReportedToTheListeners() {
		BeaconManager manager = newManager();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		manager.startScan();
		idle();
		// Disabled before startScan, and reported exactly once.
		assertEquals(1, recorder.bluetoothOff);
	}

	@Test
	public void eachTypeReadsItsValuesFromItsRecord() {
		// Each record is read without any scan or service, through setScanRecord on a plain Beacon
		// only.
		IBeacon iBeacon = new IBeacon(record("0201061aff4c000215e2c56db5dffb48d2b060d0f5a71096e0fffe8001c5"));
		assertEquals(UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0"), iBeacon.getUuid());
		assertEquals(65534, iBeacon.getMajor());
		assertEquals(32769, iBeacon.getMinor());
		assertEquals(-59, iBeacon.getMeasuredPower());

		EddystoneUIDBeacon uid = new EddystoneUIDBeacon(record("0201060303aafe1716aafe00ec00112233445566778899aabbccddeeff0000"));
		assertEquals("00112233-4455-6677-8899-aabbccddeeff", uid.getUID());

		// scheme 2, "abc", .org/, "x", .com
		EddystoneURLBeacon url = new EddystoneURLBeacon(record("0201060303aafe0c16aafe10ec0261626301" + "7807"));
		assertEquals("http://abc.org/x.com", url.getURL());
		assertEquals("https://a.gov/", EddystoneURLBeacon.decodeUrl(new byte[] {9, 3, 'a', 6}, 1, 3));
		// The scheme prefix and suffixes such as ".info/" and ".gov" each shrink to one code byte,
		// so the 25-character URL encodes to 6 bytes.
		assertArrayEquals(new byte[] {1, 'g', 'o', 4, 'x', 13}, EddystoneURLBeacon.encodeUrl("https://www.go.info/x.gov"));
		assertArrayEquals(new byte[] {2, 'a', 7}, EddystoneURLBeacon.encodeUrl("http://a.com"));

		EddystoneTLMBeacon tlm = new EddystoneTLMBeacon(record("0201060303aafe1116aafe20000bb8f8800000000000000000"));
		assertEquals(3.0f, tlm.getBattery(), 0.0001f);
		assertEquals(-7.5f, tlm.getTemperature(), 0.0001f);

		MotionBeacon motion = new MotionBeacon(record("0201060aff4d6f74e80318fc0000"));
		assertEquals(1.0f, motion.getxAxisAcceleration(), 0.0001f);
		assertEquals(-1.0f, motion.getyAxisAcceleration(), 0.0001f);
		assertEquals(0f, motion.getzAxisAcceleration(), 0.0001f);
	}

	private static Beacon record(String hex) {
		// Two hex digits per byte; an odd trailing digit is dropped. The int from parseInt is cast
		// down, so "ff" gives 255 and then the byte -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Beacon beacon = new Beacon();
		beacon.setScanRecord(bytes);
		return beacon;
	}
}
