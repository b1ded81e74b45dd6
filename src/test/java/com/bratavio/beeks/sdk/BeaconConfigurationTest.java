/*
 * Drives an SBeacon and the shared BeaconConfigurationHelper against a BeaconStandIn that answers
 * through StandInGatt, and checks each result by the text a proxy listener records. setUp prepares
 * StandInHost, starts the helper, installs the standIn and wraps its first advertised record in an
 * SBeacon whose listener is the recorder; tearDown calls StandInHost.finish. Listener calls land
 * in a shared list. await polls that list while idling the main looper and removes each call it
 * takes, so a test checks order by awaiting calls one after another. Float arguments are rounded
 * first so the expected strings stay exact.
 */
package com.bratavio.beeks.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.standin.BeaconStandIn;
import com.bratavio.standin.StandInAdvertiser;
import com.bratavio.standin.StandInGatt;
import com.bratavio.standin.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each public call of BeaconConfigurationHelper, through the bound BeaconConfigurationService, its
 * thread and commands, to the stand-in beacon and back to a BeaconConfigurationListener.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfigurationTest {

	/**
	 * Copy-on-write because await removes an entry in the middle of its own loop. Each iteration
	 * reads a snapshot, so that removal and any add made during the loop do not disturb it.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	private BeaconStandIn standIn;
	private BluetoothDevice device;
	private SBeacon sBeacon;
	private BeaconConfigurationHelper helper;
	/** records each call as text, floats rounded to 3 decimals */
	private final BeaconConfigurationListener listener = (BeaconConfigurationListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[]{BeaconConfigurationListener.class}, (proxy, method, args) -> {
				// The args array is rewritten in place before it is printed; for example
				// 2.9000001f gives Math.round(2900.0001f) = 2900, then 2900 / 1000.0f = 2.9,
				// printed as "2.9".
				for (int i = 0; args != null && i < args.length; i++) {
					args[i] = args[i] instanceof Float ? Math.round((Float) args[i] * 1000) / 1000.0f : args[i];
				}
				// Each entry is the method name plus the bracketed argument list, e.g.
				// "onConnect[true, true]", with nested arrays spelled out by deepToString; a call
				// without arguments is just its name. The boolean from add is what the proxy
				// returns.
				return calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
			});

	@Before
	public void setUp() {
		StandInHost.prepare();
		Application application = RuntimeEnvironment.getApplication();
		BeaconConfigurationHelper.start(application);
		// Idling runs what start queued on the main looper before getInstance is read.
		shadowOf(Looper.getMainLooper()).idle();
		helper = BeaconConfigurationHelper.getInstance();

		standIn = new BeaconStandIn("0C:1E:00:00:00:01", "sBeacon", BeaconStandIn.Frame.S_BEACON);
		// Checked in the first test through sBeacon.getDeviceType after connecting.
		standIn.deviceType = 34;
		StandInGatt.install(standIn);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(standIn.address);

		Beacon dataBeacon = new Beacon();
		dataBeacon.setDevice(device);
		dataBeacon.setBeaconType(BeaconType.S_BEACON);
		// Uses the first of the records StandInAdvertiser builds for this standIn.
		dataBeacon.setScanRecord(StandInAdvertiser.records(standIn).get(0));
		sBeacon = new SBeacon(dataBeacon);
		sBeacon.setBeaconConfigurationListener(listener);
	}

	@After
	public void tearDown() {
		StandInHost.finish();
	}

	/** Idles the main looper until the listener got a call starting with this text, and takes it. */
	private void await(String call) throws InterruptedException {
		// Polls for up to 5 s of wall-clock time. Each pass idles the main looper so that
		// callbacks posted there run before the list is searched.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String received : calls) {
				// Matching is by prefix, so "onDisconnect" matches any arguments. Only the first
				// match in list order is removed, and later duplicates stay for another await.
				if (received.startsWith(call)) {
					calls.remove(received);
					return;
				}
			}
			Thread.sleep(5);
		}
		// On timeout the message lists every call still unclaimed, which shows what arrived
		// instead.
		fail("no " + call + " in " + calls);
	}

	private void connect(String password) throws InterruptedException {
		sBeacon.connect(RuntimeEnvironment.getApplication(), password);
		// A connect counts as done only on onConnect[true, true]. The tests show [true, false]
		// after a wrong password and [false, false] when the beacon never answers.
		await("onConnect[true, true]");
	}

	@Test
	public void connectsWithTheDefaultKeyOrPasswordAndDisconnects() throws Exception {
		// started again, by a caller with its activity: each result still comes once
		BeaconConfigurationHelper.start(Robolectric.setupActivity(Activity.class));
		shadowOf(Looper.getMainLooper()).idle();
		connect("");
		shadowOf(Looper.getMainLooper()).idle();
		// await removed the one matching call, so a second onConnect[true, true] still in the list
		// fails this check even after the second start.
		assertFalse(calls.toString(), calls.contains("onConnect[true, true]"));
		assertEquals(34, sBeacon.getDeviceType());
		// Connecting again while linked reports onConnectionExist rather than another onConnect.
		sBeacon.connect(RuntimeEnvironment.getApplication(), "");
		await("onConnectionExist");
		sBeacon.disconnect();
		await("onDisconnect");

		// With a key derived from "secret", the password "wrong" is refused with onConnect[true,
		// false] followed by onDisconnect.
		standIn.key = EncryptUtilis.generateKey("secret".toCharArray(), new byte[6]);
		sBeacon.connect(RuntimeEnvironment.getApplication(), "wrong");
		await("onConnect[true, false]");
		await("onDisconnect");

		connect("secret");
		// The link is dropped from the beacon's side, with no disconnect call, and this still
		// reaches the listener as onDisconnect.
		StandInGatt.dropLink(standIn);
		await("onDisconnect");
	}

	@Test
	public void connectionTimesOutWhenTheBeaconNeverAnswers() throws Exception {
		// With the standIn silent, the attempt made through connectWithPassword has to end by
		// itself, and its failure must arrive within await's 5 s.
		standIn.silent = true;
		helper.setBeaconConfigurationListener(listener);
		helper.connectWithPassword(device, BeaconType.S_BEACON.getStringType(), "", 100);
		await("onConnect[false, false]");
	}

	@Test
	public void refusedRepliesReachTheListenerAsFailures() throws Exception {
		// the default settings read when connecting is refused too
		standIn.refused.add(0x19);
		// Connecting still ends in onConnect[true, true], even though 0x19 is already refused at
		// this point.
		connect("");
		sBeacon.readAdvertisementSettings();
		await("onFailedToReadAdvertisementSettings");
		// A refused 0x03 makes readDeviceStatus report onFailedToReadDeviceStatus in the same way.
		standIn.refused.add(0x03);
		sBeacon.readDeviceStatus();
		await("onFailedToReadDeviceStatus");
	}

	@Test
	public void passwordChangeTakesEffectOnTheNextConnection() throws Exception {
		connect("");
		sBeacon.setPassword("n3w");
		await("onSetPassword[true]");
		// The new password can be checked only by connecting again, so the link is closed first.
		sBeacon.disconnect();
		await("onDisconnect");

		connect("n3w");
		sBeacon.setPassword("");
		await("onSetPassword[true]");
		// Setting the empty password puts the standIn's key back to EncryptUtilis.DEFAULT_KEY.
		assertArrayEquals(EncryptUtilis.DEFAULT_KEY, standIn.key);
	}

	@Test
	public void iBeaconAndEddystoneIdentitiesAreWrittenAndReadBack() throws Exception {
		connect("");
		UUID uuid = UUID.fromString("5a4bcfce-174e-4bac-a814-092e77f6b7e5");
		sBeacon.setIBeaconUUID(uuid);
		await("onSetIBeaconUUID[" + uuid + "]");
		// unsigned 16-bit values
		sBeacon.setIBeaconMajorMinor(40000, 65000);
		await("onSetIBeaconMajorAndMinor[40000, 65000]");
		sBeacon.readIBeaconUUID();
		await("onReadIBeaconUUID[" + uuid + "]");
		sBeacon.readIBeaconMajorMinor();
		await("onReadIBeaconMajorAndMinor[40000, 65000]");

		// A 10-byte namespace and a 6-byte instance. The read returns the same arrays, printed by
		// deepToString.
		sBeacon.setEddystoneUID(new byte[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55}, new byte[]{9, 8, 7, 6, 5, 4});
		await("onSetEddystoneUID[[1, 1, 2, 3, 5, 8, 13, 21, 34, 55], [9, 8, 7, 6, 5, 4]]");
		sBeacon.setEddystoneUrl("https://beeks.org/a");
		await("onSetEddystoneURL[https://beeks.org/a]");
		sBeacon.readEddystoneUID();
		await("onReadEddystoneUID[[1, 1, 2, 3, 5, 8, 13, 21, 34, 55], [9, 8, 7, 6, 5, 4]]");
		sBeacon.readEddystoneURL();
		await("onReadEddystoneURL[https://beeks.org/a]");
		// The UUID is also checked on the standIn itself, so a value that is echoed back but never
		// stored fails here.
		assertEquals(uuid, standIn.iBeaconUuid);
	}

	@Test
	public void intervalTxPowerCycleAndConnectionRatesPerFrameType() throws Exception {
		connect("");
		// night (energy saving) -4 dBm every 2 s, day (standard) 4 dBm every 0.5 s
		sBeacon.setFrameTypeIntervalTxPower((byte) 2, (byte) -4, (byte) 4, 2.0f, 0.5f);
		await("onSetFrameTypeIntervalTxPower[2, -4, 4, 2.0, 0.5]");
		// The cycle call changes only the power values of frame type 2: the callback shows -8 and
		// 3, while 2.0 and 0.5 from the call above remain. readIntervalTxPower then returns the
		// same five values.
		helper.setCycleTxPower(device, (byte) 2, (byte) 1, (byte) 3, (byte) 2, (byte) -8);
		await("onSetFrameTypeIntervalTxPower[2, -8, 3, 2.0, 0.5]");
		helper.readIntervalTxPower(device, (byte) 2);
		await("onReadFrameTypeIntervalTxPower[2, -8, 3, 2.0, 0.5]");

		sBeacon.setFrameTypeConnectionRates((byte) 12, (byte) 2, (byte) 5);
		await("onSetFrameTypeConnectionRates[12, 2, 5]");
		// Read back through the helper for the same frame type, 12.
		helper.readConnectionRates(device, (byte) 12);
		await("onReadFrameTypeConnectionRates[12, 2, 5]");
	}

	@Test
	public void advertisementSettingsKeepTheDefaultsTheySetNot() throws Exception {
		connect("");
		// Read after connect, because connecting is what reads the default settings.
		DefaultSettings defaults = helper.getDefaultSettings();
		assertEquals(800, defaults.getAdvertisementInterval());
		assertEquals(8000, defaults.getEnergySavingAdvertisementInterval());

		helper.setAdvertisementSettings(device, 1f, 30f, 120f);
		// The three floats come back in the order they were given, rounded by the listener.
		await("onSetAdvertisementSettings[1.0, 30.0, 120.0]");
		sBeacon.readAdvertisementSettings();
		await("onReadAdvertisementSettings[1.0, 30.0, 120.0]");
		// advertisement and energy-saving intervals kept from the defaults
		assertArrayEquals(new byte[]{0x20, 0x03, 0x20, 0x03, 0x40, 0x1f, 0x1e, 0x00, 0x00, 0x77, 0x01, 0x00},
				Arrays.copyOfRange(standIn.advSettings, 0, 12));
	}

	@Test
	public void statusTemperatureBatteryConnectionSettingsAndAlerts() throws Exception {
		connect("");
		sBeacon.readDeviceStatus();
		// Battery is in volts: after the standIn is set to 2900 mV, the next reading gives 2.9.
		await("onReadDeviceStatus[3.0, 21.5, 363]");
		sBeacon.readTemperature();
		await("onReadTemperature[21.5]");
		standIn.batteryMillivolts = 2900;
		// readBatteryPercentage answers through onReadDeviceStatus. The sBeacon's own getters
		// still hold 3.0 and 21.5 from readDeviceStatus above.
		helper.readBatteryPercentage(device);
		await("onReadDeviceStatus[2.9, 21.5, 363]");
		assertEquals(3.0f, sBeacon.getBattery(), 0.001f);
		assertEquals(21.5f, sBeacon.getTemperature(), 0.001f);
		assertEquals("1001", sBeacon.getsId());

		// Neither alert write is awaited. The readConnectionSettings callback is awaited instead,
		// and only after it are alertLevel 1 and linkLossAlertLevel 2 checked on the standIn.
		sBeacon.alert(true, false);
		helper.enableConnectionLossAlertSpeaker(device, true, false);
		helper.readConnectionSettings(device);
		await("onReadConnectionSettings[80, 160, 0, 400]");
		assertEquals(1, standIn.alertLevel);
		assertEquals(2, standIn.linkLossAlertLevel);
	}

	@Test
	public void accelerometerConfiguration() throws Exception {
		connect("");
		helper.setAccelConfig(device, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9);
		await("onSetAccelerometerConfiguration");
		// Gives two callbacks in this order. The stored config ends as this call's 9 down to 1,
		// replacing the 1 to 9 written by setAccelConfig.
		helper.configureAccelerometer(device, new IntervalTxPowerParameters((byte) 13, (byte) -8, (byte) 0, 5f, 1f),
				new AccelerometerParameters((byte) 9, (byte) 8, (byte) 7, (byte) 6, (byte) 5, (byte) 4, (byte) 3, (byte) 2, (byte) 1));
		await("onSetFrameTypeIntervalTxPower[13, -8, 0, 5.0, 1.0]");
		await("onSetAccelerometerConfiguration");
		assertArrayEquals(new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1}, standIn.accelerometerConfig);
	}

	@Test
	public void firmwareUpdateCompletesOrFailsWithTheBeaconsReason() throws Exception {
		byte[] image = new byte[320];
		// A fixed seed gives the same 320-byte image on each run, so a failure repeats.
		new Random(7).nextBytes(image);
		connect("");
		sBeacon.updateFirmware(image);
		// Only the first progress step and the final 100.0 are awaited. The steps between stay in
		// the list unclaimed.
		await("onUpdateFirmware[4.6875]");
		await("onUpdateFirmware[100.0]");
		assertArrayEquals(image, standIn.firmwareImage);
		assertFalse(helper.isFirmwareUpdating());

		// A corrupt image makes the beacon fail the update with reason 2, after which the link
		// drops and isFirmwareUpdating is false again.
		standIn.corruptFirmware = true;
		sBeacon.updateFirmware(image);
		await("onFailedToUpdateFirmware[2]");
		await("onDisconnect");
		// never reported as done: the app would take 100 % for success and not retry
		assertFalse(calls.contains("onUpdateFirmware[100.0]"));
		assertFalse(helper.isFirmwareUpdating());
	}
}
