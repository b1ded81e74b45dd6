/*
 * Checks MainActivity's list screen under Robolectric. The app scans from its start and restarts
 * the scan from the menu. It lists advertising BeaconStandIn objects once each, sorted by RSSI,
 * reports Bluetooth being off, and writes uncaught exceptions to a crash log. Each test gets a
 * fresh activity after StandInHost.prepare and ends with StandInHost.finish. Advertisements are
 * delivered through StandInAdvertiser, and StandInHost.idle runs the posted work before asserting.
 */
package com.bratavio.beekstoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavio.beekstoolkit.util.UncaughtExceptionHelper;
import com.bratavio.standin.BeaconStandIn;
import com.bratavio.standin.StandInAdvertiser;
import com.bratavio.standin.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2 and 10: the app's start, its beacon list, and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class BeaconListTest {

	/**
	 * Three beacons with different frames; the list tests set their RSSI before advertising them.
	 */
	private final BeaconStandIn sBeacon = new BeaconStandIn("C0:FF:EE:00:00:01", "sTag", BeaconStandIn.Frame.S_BEACON);
	private final BeaconStandIn url = new BeaconStandIn("C0:FF:EE:00:00:02", "urlTag", BeaconStandIn.Frame.EDDYSTONE_URL);
	private final BeaconStandIn motion = new BeaconStandIn("C0:FF:EE:00:00:03", "moTag", BeaconStandIn.Frame.MOTION);
	private MainActivity activity;

	@Before
	public void start() {
		StandInHost.prepare();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void finish() {
		StandInHost.finish();
	}

	@Test
	public void opensOnTheListScanningAndTheScanActionRestartsIt() {
		assertEquals("Beacons", activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_searching).getVisibility());
		// A single scan callback shows the scan runs from the start. After the scan action there
		// is still one, so the restart does not leave the old scan registered.
		assertEquals(1, scanner().getScanCallbacks().size());

		shadowOf(activity).clickMenuItem(R.id.action_scan);
		StandInHost.idle();
		assertEquals(1, scanner().getScanCallbacks().size());
		// The URL beacon is advertised after the restart to show that the new scan delivers
		// results.
		StandInAdvertiser.advertise(url);
		StandInHost.idle();
		assertEquals("urlTag", row(0, R.id.bcnName));
	}

	@Test
	public void listsEachBeaconOnceSortedByRssi() {
		sBeacon.rssi = -70;
		url.rssi = -50;
		motion.rssi = -60;
		StandInAdvertiser.advertise(sBeacon, url, motion);
		// Each beacon is advertised twice, yet the list keeps one row per device.
		StandInAdvertiser.advertise(sBeacon, url, motion);
		StandInHost.idle();

		assertEquals(View.GONE, activity.findViewById(R.id.text_searching).getVisibility());
		assertEquals(3, list().getAdapter().getCount());
		// Rows are in descending RSSI order: -50, -60, -70.
		assertEquals("urlTag", row(0, R.id.bcnName));
		assertEquals("Eddystone URL", row(0, R.id.bcnTypes));
		// The list shows RSSI with the unit "dBM".
		assertEquals("-50 dBM", row(0, R.id.bcnRssi));
		assertEquals("C0:FF:EE:00:00:02", row(0, R.id.bcnMacAddress));
		assertEquals("Motion", row(1, R.id.bcnTypes));
		// The sBeacon's row shows only "sBeacon", even though it also sends iBeacon and Eddystone
		// frames.
		assertEquals("sBeacon", row(2, R.id.bcnTypes));

		sBeacon.rssi = -40;
		// A stronger reading moves the existing row to the top rather than adding a new one.
		StandInAdvertiser.advertise(sBeacon);
		StandInHost.idle();
		assertEquals("sTag", row(0, R.id.bcnName));
		assertEquals("-40 dBM", row(0, R.id.bcnRssi));
	}

	@Test
	public void bluetoothOffShowsTheToast() {
		// the list of an activity started and ended before hears nothing more
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(activity).clickMenuItem(R.id.action_scan);
		StandInHost.idle();
		assertEquals("Bluetooth is not enabled...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUncaughtExceptionIsAddedToTheCrashLog() throws Exception {
		// the system's handler, which the app's start replaces, still gets each exception
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof UncaughtExceptionHelper);
		File log = new File(Environment.getExternalStorageDirectory(), "rottentomato.xml");
		// Deleted first so the count covers only the two exceptions below.
		log.delete();

		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));

		String content = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// split with limit -1 keeps trailing empty parts, so the part count minus one counts every
		// marker, even one at the very end: two calls give 2.
		assertEquals(2, content.split("<new_event>", -1).length - 1);
		// The exceptions are created in this method, so its name appears in each logged stack
		// trace.
		assertTrue(content.contains("anUncaughtExceptionIsAddedToTheCrashLog"));
		// The handler set before the app's start still receives both exceptions.
		assertEquals(2, handedOn.size());
		// Clears the default handler so later tests do not inherit this one. It is not reached if
		// an assertion above fails.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.beaconList);
	}

	private String row(int position, int id) {
		// Each row view is built fresh from the adapter, so it reflects the data at the time of
		// the call.
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric's shadow of the adapter's LE scanner, which holds the registered scan callbacks.
	 */
	private static org.robolectric.shadows.ShadowBluetoothLeScanner scanner() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
	}
}
