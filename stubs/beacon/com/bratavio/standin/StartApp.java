package com.bratavio.standin;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavio.beekstoolkit.MainActivity;
import com.bratavio.beekstoolkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not a test; `mvn -B -Pstart test` runs it, `mvn -B test` leaves it out):
 * starts the app from its launcher activity under Robolectric, with stand-in beacons of each type
 * advertising nearby, and prints what the list screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		StandInHost.prepare();
		BeaconStandIn[] nearby = {
				new BeaconStandIn("C0:FF:EE:00:00:01", "sBeacon", BeaconStandIn.Frame.S_BEACON),
				new BeaconStandIn("C0:FF:EE:00:00:02", "iBeacon", BeaconStandIn.Frame.I_BEACON),
				new BeaconStandIn("C0:FF:EE:00:00:03", "UID", BeaconStandIn.Frame.EDDYSTONE_UID),
				new BeaconStandIn("C0:FF:EE:00:00:04", "URL", BeaconStandIn.Frame.EDDYSTONE_URL),
				new BeaconStandIn("C0:FF:EE:00:00:05", "TLM", BeaconStandIn.Frame.EDDYSTONE_TLM),
				new BeaconStandIn("C0:FF:EE:00:00:06", "Motion", BeaconStandIn.Frame.MOTION)};
		for (int i = 0; i < nearby.length; i++) {
			nearby[i].rssi = -45 - 7 * i;
			StandInGatt.install(nearby[i]);
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandInAdvertiser.advertise(nearby);
		StandInHost.idle();

		ListView list = (ListView) activity.findViewById(R.id.beaconList);
		TextView searching = (TextView) activity.findViewById(R.id.text_searching);
		StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
		if (searching.getVisibility() == View.VISIBLE) {
			screen.append(searching.getText()).append('\n');
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			screen.append(String.format("%-10s %-14s %-9s %s%n", text(row, R.id.bcnName), text(row, R.id.bcnTypes),
					text(row, R.id.bcnRssi), text(row, R.id.bcnMacAddress)));
		}
		System.out.println(screen);
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
