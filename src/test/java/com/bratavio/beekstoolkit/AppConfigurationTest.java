/*
 * Drives MainActivity under Robolectric against one BeaconStandIn sBeacon. Each test lists the
 * beacon from advertisements, taps it, and connects through the details screen's menu. It then
 * checks the card rows and the fields the connection wrote on the BeaconStandIn.
 * StandInHost.prepare runs before the activity is built, GATT and advertising are set up after it,
 * and StandInHost.finish runs after each test. The beacon's replies reach the app asynchronously,
 * so the helpers pump the main looper (idle) and poll against a deadline (until) rather than
 * asserting right after a click. Card rows are found by their title text, not by a view id per
 * value.
 */
package com.bratavio.beekstoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;
import com.bratavio.standin.BeaconStandIn;
import com.bratavio.standin.BeaconStandIn.Frame;
import com.bratavio.standin.StandInAdvertiser;
import com.bratavio.standin.StandInGatt;
import com.bratavio.standin.StandInHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Jobs 3 to 9 from the app's start: the details of a tapped beacon, then connecting to the sBeacon
 * stand-in and writing its settings through the details screen and its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

	/**
	 * Shared by all tests. Its fields start at BeaconStandIn's defaults (firmware revision 363,
	 * iBeacon minor 2, the factory key), which several tests rely on; tests change them before
	 * start or during a run when they need other values.
	 */
	private final BeaconStandIn sBeacon = new BeaconStandIn("0C:1E:00:00:00:01", "Desk", Frame.S_BEACON);
	private MainActivity activity;

	/** The host's part (services bound, Bluetooth on), the app's start, and the stand-ins nearby. */
	private void start(BeaconStandIn... others) throws InterruptedException {
		StandInHost.prepare();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// The GATT side is installed before the first advertisement, so the beacon can be
		// connected to as soon as it is listed.
		StandInGatt.install(sBeacon);
		StandInAdvertiser.advertise(sBeacon);
		// An empty array advertises nothing, so start() with no arguments lists only sBeacon.
		StandInAdvertiser.advertise(others);
		idle();
	}

	@After
	public void tearDown() {
		StandInHost.finish();
	}

	/**
	 * Runs the main looper's queued tasks three times with a short sleep between passes, so work
	 * that other threads post in reply, and the tasks that work posts in turn, also gets run; a
	 * single pass may miss them.
	 */
	private void idle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Polls the condition for up to 5000 ms of wall time, pumping the looper between checks. On
	 * timeout it fails with the latest toast's text, which shows what the app last reported.
	 */
	private void until(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("no " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			idle();
		}
	}

	/** Taps the beacon with this address in the list. */
	private void tap(String address) throws InterruptedException {
		// Matches by device address rather than by position because the list order follows RSSI.
		// The item id passed to performItemClick is the position. Fails if no row has the address.
		ListView list = activity.findViewById(R.id.beaconList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Beacon) list.getAdapter().getItem(i)).getDevice().getAddress().equals(address)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		fail(address + " not listed");
	}

	/** the detail view of the row with this title in a card */
	private TextView detail(View view, String title) {
		// Depth-first search for a TextView with id title whose text equals the title. It then
		// returns that view's sibling with id detail under the same parent. Returns null when no
		// row matches, which makes row throw a NullPointerException.
		if (view.getId() == R.id.title && title.equals(((TextView) view).getText().toString())) {
			return ((View) view.getParent()).findViewById(R.id.detail);
		}
		// The loop condition is false for a leaf view, so only ViewGroups are descended into.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView detail = detail(((ViewGroup) view).getChildAt(i), title);
			if (detail != null) {
				return detail;
			}
		}
		return null;
	}

	private String row(int card, String title) {
		return detail(activity.findViewById(card), title).getText().toString();
	}

	private void connect(String password) throws InterruptedException {
		// The password goes into the PASSWORD row of the beacon card before the connect menu item
		// is clicked. An empty string connects with the factory key, which BeaconStandIn.key holds
		// by default.
		detail(activity.findViewById(R.id.beacon_card), "PASSWORD").setText(password);
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		idle();
	}

	/** connects with the default key and waits for the reads that fill the cards */
	private void connectAndRead() throws InterruptedException {
		connect("");
		// MINOR showing sBeacon.minor (2 unless a test changes it) is taken as the sign that the
		// reads have filled the cards.
		until("iBeacon read", () -> row(R.id.ibeacon_card, "MINOR").equals("" + sBeacon.minor));
	}

	/** clicks the button, and gives the dialog it opens */
	private View dialog(int button, String tag) throws InterruptedException {
		activity.findViewById(button).performClick();
		idle();
		// The dialog is found through its fragment's tag once the click's tasks have run. If no
		// fragment with that tag is shown, this throws a NullPointerException.
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/** the Eddystone advanced dialog and its progress dialog are gone */
	private boolean advancedDialogClosed() {
		// Checks both that the fragment is removed and that the last dialog shown, which the test
		// expects to be the progress dialog, is no longer showing.
		return activity.getFragmentManager().findFragmentByTag("eddystoneconfiguration") == null
				&& !ShadowDialog.getLatestDialog().isShowing();
	}

	private static void type(View dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	@Test
	public void detailsShowTheTappedBeaconsCardsAndAnEmptyPasswordConnectsWithTheDefaultKey() throws Exception {
		// A Motion-only beacon, used to show that the details screen hides the sBeacon and iBeacon
		// cards for it.
		BeaconStandIn motion = new BeaconStandIn("0C:1E:00:00:00:02", "Door", Frame.MOTION);
		start(motion);

		tap(motion.address);
		assertEquals("Door", row(R.id.beacon_card, "NAME"));
		assertEquals("Motion", row(R.id.beacon_card, "TYPE"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.motion_card).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.sbeacon_card).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ibeacon_card).getVisibility());
		// zAcceleration is in milli-g and shown in g: 1000 / 1000f gives "1.0".
		assertEquals(String.valueOf(motion.zAcceleration / 1000f), row(R.id.motion_card, "zAxis"));

		// back to the list (Activity.onBackPressed finishes the activity under Robolectric)
		activity.getFragmentManager().popBackStackImmediate();
		idle();
		tap(sBeacon.address);
		assertEquals("Desk", row(R.id.beacon_card, "NAME"));
		String type = row(R.id.beacon_card, "TYPE");
		assertTrue(type, type.startsWith("sBeacon, "));
		// An sBeacon also advertises iBeacon and the three Eddystone frames, so its TYPE row lists
		// them after "sBeacon, ".
		for (String associated : new String[]{"iBeacon", "Eddystone UID", "Eddystone URL", "Eddystone TLM"}) {
			assertTrue(type, type.contains(associated));
		}
		assertEquals("Disconnected", row(R.id.beacon_card, "STATUS"));
		for (int card : new int[]{R.id.sbeacon_card, R.id.ibeacon_card, R.id.eddystone_card}) {
			assertEquals(View.VISIBLE, activity.findViewById(card).getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.motion_card).getVisibility());
		// -60 is BeaconStandIn's default RSSI. A fresh advertisement at -45 must update the open
		// details screen without going back to the list.
		assertEquals("-60 dBm", row(R.id.beacon_card, "RSSI"));
		sBeacon.rssi = -45;
		StandInAdvertiser.advertise(sBeacon);
		until("live RSSI", () -> row(R.id.beacon_card, "RSSI").equals("-45 dBm"));

		connectAndRead();
		assertEquals("Connected", row(R.id.beacon_card, "STATUS"));
		// kept for a card that starts listening now
		assertEquals("Connected", BeaconManagerSingleton.getSingleton(activity).addStatusListener(status -> { }));
	}

	@Test
	public void connectsWithTheRightPasswordOnlyAndChangesIt() throws Exception {
		// From here on only the key derived from "secret" opens the beacon. The same derivation is
		// used later to check the changed key.
		sBeacon.key = EncryptUtilis.generateKey("secret".toCharArray(), new byte[6]);
		sBeacon.iBeaconUuid = UUID.fromString("0b1e0000-0000-4000-8000-00000000000a");
		// Revision 371 is used to check that the update button stays hidden from this revision on.
		sBeacon.firmwareRevision = 371;
		start();
		tap(sBeacon.address);

		// A wrong password gives a toast and leaves the status Disconnected. The same screen then
		// accepts a second attempt.
		connect("wrong");
		until("authentication toast", () -> ShadowToast.showedToast(
				"Authentication failed... make sure you have the correct password..."));
		assertEquals("Disconnected", row(R.id.beacon_card, "STATUS"));

		connect("secret");
		until("Connected", () -> row(R.id.beacon_card, "STATUS").equals("Connected"));
		until("settings read", () -> row(R.id.ibeacon_card, "UUID").equals(sBeacon.iBeaconUuid.toString()));
		until("status read", () -> row(R.id.sbeacon_card, "FIRMWARE REVISION").equals("371"));
		assertEquals("no update from 371 on", View.GONE, activity.findViewById(R.id.update_firmware).getVisibility());
		assertEquals("" + sBeacon.major, row(R.id.ibeacon_card, "MAJOR"));
		until("URL read", () -> ((TextView) activity.findViewById(R.id.txtBeaconEddystoneURI)).getText()
				.toString().equals(sBeacon.url));
		// Connecting also sets the beacon's alert level, which is read back here as 3.
		assertEquals("the beacon is alerted", 3, sBeacon.alertLevel);

		EditText password = (EditText) detail(activity.findViewById(R.id.beacon_card), "PASSWORD");
		password.setText("newpass");
		shadowOf(activity).setCurrentFocus(password);
		// The DONE editor action on the focused PASSWORD field triggers the password change; no
		// button is involved.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		until("password changed", () -> ShadowToast.showedToast("Password Changed"));
		// The new key is checked byte for byte against the same derivation from "newpass".
		assertArrayEquals(EncryptUtilis.generateKey("newpass".toCharArray(), new byte[6]), sBeacon.key);

		// The same connect menu item disconnects when the beacon is already connected.
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		until("Disconnected", () -> row(R.id.beacon_card, "STATUS").equals("Disconnected"));
	}

	@Test
	public void iBeaconAndEddystoneDialogsWriteToTheBeacon() throws Exception {
		start();
		tap(sBeacon.address);
		connectAndRead();

		View iBeacon = dialog(R.id.btnWriteIBeaconConfiguration, "Ibeacon");
		UUID before = sBeacon.iBeaconUuid;
		type(iBeacon, R.id.txtBeaconUUID, "0b1e0000-0000-4000-8000-0000000000bb");
		// An empty major makes the save fail validation, and the UUID typed above is not written
		// either.
		type(iBeacon, R.id.txtBeaconMajor, "");
		iBeacon.findViewById(R.id.btnIBeaconConfiguration).performClick();
		idle();
		assertEquals("Invalid UUID, major or minor...", ShadowToast.getTextOfLatestToast());
		assertEquals("nothing written", before, sBeacon.iBeaconUuid);
		type(iBeacon, R.id.txtBeaconMajor, "7");
		type(iBeacon, R.id.txtBeaconMinor, "8");
		iBeacon.findViewById(R.id.btnIBeaconConfiguration).performClick();
		// The card is refreshed after the write, so MINOR is waited on. The UUID and MAJOR rows
		// are then checked as already updated.
		until("major and minor written", () -> row(R.id.ibeacon_card, "MINOR").equals("8"));
		assertEquals(UUID.fromString("0b1e0000-0000-4000-8000-0000000000bb"), sBeacon.iBeaconUuid);
		assertEquals(7, sBeacon.major);
		assertEquals(8, sBeacon.minor);
		assertEquals("0b1e0000-0000-4000-8000-0000000000bb", row(R.id.ibeacon_card, "UUID"));
		assertEquals("7", row(R.id.ibeacon_card, "MAJOR"));

		View eddystone = dialog(R.id.btnWriteEddystoneBeaconConfiguration, "eddystoneBeacon");
		// A UUID with too few groups is rejected at once, so the toast is checked without idling.
		type(eddystone, R.id.txtBeaconEddystoneUUID, "00112233-4455");
		// The Eddystone dialog's save button has the same id as the iBeacon dialog's.
		eddystone.findViewById(R.id.btnIBeaconConfiguration).performClick();
		assertEquals("Invalid UUID...", ShadowToast.getTextOfLatestToast());
		type(eddystone, R.id.txtBeaconEddystoneUUID, "00112233-4455-6677-8899-aabbccddeeff");
		type(eddystone, R.id.txtBeaconEddystoneURL, "https://example.org/x");
		eddystone.findViewById(R.id.btnIBeaconConfiguration).performClick();
		TextView url = activity.findViewById(R.id.txtBeaconEddystoneURI);
		until("URL written", () -> url.getText().toString().equals("https://example.org/x"));
		assertEquals("https://example.org/x", sBeacon.url);
		// The UUID's 16 bytes are split: the first 10 (00112233-4455-6677-8899) become the
		// namespace and the last 6 (aabbccddeeff) become the instance.
		assertArrayEquals(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99}, sBeacon.namespace);
		assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, sBeacon.instance);
		assertEquals("00112233-4455-6677-8899-aabbccddeeff",
				((TextView) activity.findViewById(R.id.txtBeaconEddystoneUUID)).getText().toString());
	}

	@Test
	public void advancedSettingsWriteIntervalTxPowerAndConnectionRatesWhenBothAreFilled() throws Exception {
		start();
		tap(sBeacon.address);
		connectAndRead();

		// sBeacon frame: day 1 Hz at 0 dBm, night 0.5 Hz at -20 dBm
		View sBeaconDialog = dialog(R.id.btnWriteSBeaconAdvancedConfiguration, "sconfiguration");
		((Spinner) sBeaconDialog.findViewById(R.id.spinnerDayRate)).setSelection(10);
		((Spinner) sBeaconDialog.findViewById(R.id.spinnerDayTx)).setSelection(7);
		((Spinner) sBeaconDialog.findViewById(R.id.spinnerNightRate)).setSelection(15);
		((Spinner) sBeaconDialog.findViewById(R.id.spinnerNightTx)).setSelection(2);
		// Spinner positions 10, 7, 15 and 2 are the entries the comment above names. The written
		// values are read back from intervalTx under key 1.
		sBeaconDialog.findViewById(R.id.btnSaveAdvancedConfiguration).performClick();
		until("sBeacon frame written", () -> sBeacon.intervalTx.containsKey(1));
		int[] settings = sBeacon.intervalTx.get(1);
		// Intervals are in 1/1600 s: 1600 is 1 s (1 Hz by day) and 3200 is 2 s (0.5 Hz by night).
		// The TX powers are 0 and -20 dBm.
		assertArrayEquals(new int[]{1600, 0, 3200, -20}, new int[]{settings[0], settings[1], settings[2], settings[3]});
		until("toast", () -> ShadowToast.showedToast("Frame type interval tx power set successfully"));

		// Eddystone URL frame with one rate field only, the TLM frame, then the UID frame with both:
		// the first two close on the interval and TX power alone
		View url = dialog(R.id.btnWriteEddystoneBeaconAdvancedConfiguration, "eddystoneconfiguration");
		((Spinner) url.findViewById(R.id.spinnerEddystoneBeacons)).setSelection(0);
		// Only the connectable rate is filled, so this save writes the interval and TX power
		// alone.
		type(url, R.id.txtConnectableRate, "3");
		url.findViewById(R.id.btnSaveAdvancedConfiguration).performClick();
		// Each dialog must be gone before the button is clicked again; otherwise dialog() could
		// find the previous fragment under the same tag.
		until("URL dialog closed", this::advancedDialogClosed);
		View tlm = dialog(R.id.btnWriteEddystoneBeaconAdvancedConfiguration, "eddystoneconfiguration");
		((Spinner) tlm.findViewById(R.id.spinnerEddystoneBeacons)).setSelection(2);
		tlm.findViewById(R.id.btnSaveAdvancedConfiguration).performClick();
		until("TLM dialog closed", this::advancedDialogClosed);
		assertTrue(sBeacon.intervalTx.containsKey(13));
		View uid = dialog(R.id.btnWriteEddystoneBeaconAdvancedConfiguration, "eddystoneconfiguration");
		((Spinner) uid.findViewById(R.id.spinnerEddystoneBeacons)).setSelection(1);
		// 200 is above the 127 limit, so the rates are refused with a toast. The dialog still
		// closes, and key 12 gets no rates.
		type(uid, R.id.txtConnectableRate, "200");
		type(uid, R.id.txtNonConnectableRate, "4");
		uid.findViewById(R.id.btnSaveAdvancedConfiguration).performClick();
		assertEquals("Connection rates must be numbers up to 127...", ShadowToast.getTextOfLatestToast());
		until("UID dialog closed", this::advancedDialogClosed);
		assertNull(sBeacon.advRspTypes.get(12));
		uid = dialog(R.id.btnWriteEddystoneBeaconAdvancedConfiguration, "eddystoneconfiguration");
		((Spinner) uid.findViewById(R.id.spinnerEddystoneBeacons)).setSelection(1);
		type(uid, R.id.txtConnectableRate, "3");
		type(uid, R.id.txtNonConnectableRate, "4");
		uid.findViewById(R.id.btnSaveAdvancedConfiguration).performClick();
		until("UID rates written", () -> sBeacon.advRspTypes.containsKey(12));
		// advRspTypes is ordered non-connectable, scan response, connectable: 4 from the
		// non-connectable field, 0 for scan response, 3 from the connectable field.
		assertArrayEquals(new byte[]{4, 0, 3}, sBeacon.advRspTypes.get(12));
		// Key 10 is expected to hold an interval and TX power entry but no rates.
		assertTrue(sBeacon.intervalTx.containsKey(10));
		assertNull(sBeacon.advRspTypes.get(10));
		until("toast", () -> ShadowToast.showedToast("Frame type connection rates set successfully"));
	}

	@Test
	public void firmwareUpdatesBelowRevision371AndRetriesOnFailure() throws Exception {
		start();
		tap(sBeacon.address);
		connectAndRead();
		// BeaconStandIn's default revision 363 is below 371, so the update button must show.
		until("status read", () -> row(R.id.sbeacon_card, "FIRMWARE REVISION").equals("363"));
		View update = activity.findViewById(R.id.update_firmware);
		assertEquals(View.VISIBLE, update.getVisibility());

		update.performClick();
		// firmwareImage is set once an image has been taken whole, so it marks the end of the
		// transfer.
		until("update done", () -> sBeacon.firmwareImage != null);
		until("success toast", () -> ShadowToast.showedToast("firmware updated successfully"));
		assertTrue("progress shown", ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "Updating firmware ...".equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()))));
		// The bytes sent must equal the app's asset for revision 363 exactly.
		try (InputStream image = activity.getAssets().open("bleTag_enc_363.bin")) {
			assertArrayEquals(image.readAllBytes(), sBeacon.firmwareImage);
		}

		// With corruptFirmware set, the image's CRC check fails each time. Two retry toasts and
		// then the final error toast are expected.
		sBeacon.corruptFirmware = true;
		update.performClick();
		until("last failure", () -> ShadowToast.showedToast("Error updating firmware: 2"));
		assertTrue(ShadowToast.showedToast("Error updating firmware: 2, retyring 1/3..."));
		assertTrue(ShadowToast.showedToast("Error updating firmware: 2, retyring 2/3..."));
	}

	@Test
	public void theIBeaconDialogOpensBeforeMajorAndMinorAreRead() throws Exception {
		// The BeaconStandIn answers opcode 0x11 with an error. The iBeacon dialog is then opened
		// before its values have come in, and its major field shows 0.
		sBeacon.refused.add(0x11);
		start();
		tap(sBeacon.address);
		connect("");
		until("Connected", () -> row(R.id.beacon_card, "STATUS").equals("Connected"));
		View iBeacon = dialog(R.id.btnWriteIBeaconConfiguration, "Ibeacon");
		assertEquals("0", ((EditText) iBeacon.findViewById(R.id.txtBeaconMajor)).getText().toString());
	}

	@Test
	public void leavingTheDetailsDuringAFirmwareUpdateEndsIt() throws Exception {
		start();
		tap(sBeacon.address);
		connectAndRead();
		until("status read", () -> row(R.id.sbeacon_card, "FIRMWARE REVISION").equals("363"));
		activity.findViewById(R.id.update_firmware).performClick();
		// the app hears of the beacon's first blocks only after the screen has gone
		long deadline = System.currentTimeMillis() + 5000;
		// Only sleeps, without idling the main looper, so the main thread has not yet run the
		// app's handling of the first blocks when the screen is left.
		while ((sBeacon.firmwareReceived == null || sBeacon.firmwareReceived.size() == 0) && System.currentTimeMillis() < deadline) {
			Thread.sleep(1);
		}
		// Kept for an identity check later; the test takes a different stream object as a sign
		// that the transfer started again.
		ByteArrayOutputStream transfer = sBeacon.firmwareReceived;
		activity.getFragmentManager().popBackStackImmediate();
		// Leaving the details screen must end the connection. until keeps pumping the looper while
		// it waits.
		until("disconnected", () -> !BeaconManagerSingleton.getSingleton(activity).isConnected());
		idle();
		assertTrue(activity.findViewById(R.id.beaconList).isShown());
		// The update's progress dialog must not be left showing over the list.
		assertFalse("no progress left", ShadowDialog.getLatestDialog().isShowing());
		assertTrue("not started again", transfer == sBeacon.firmwareReceived);
	}
}
