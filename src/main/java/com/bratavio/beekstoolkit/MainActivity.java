package com.bratavio.beekstoolkit;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beekstoolkit.constants.FragmentNames;
import com.bratavio.beekstoolkit.fragments.BaseFragment;
import com.bratavio.beekstoolkit.fragments.BeaconDetailsFragment;
import com.bratavio.beekstoolkit.fragments.BeaconListFragment;
import com.bratavio.beekstoolkit.fragments.IBeaconConfigurationFragment;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;
import com.bratavio.beekstoolkit.util.UncaughtExceptionHelper;

/**
 * The launcher activity. It hosts the app's (framework) fragments in fragment_container, each
 * under its FragmentNames tag, and opens on the beacon list.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.FragmentInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHelper(this));
		BeaconConfigurationHelper.start(getApplicationContext());
		// scanning and connecting need the user's consent on a device since Android 6
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 0);
		}

		setContentView(R.layout.activity_main);
		// After a restore the fragment manager brings the shown fragment back by itself.
		if (savedInstanceState == null) {
			swapFragment(FragmentNames.BEACON_LIST_FRAGMENT, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Scan restarts the list's scan. Connect is left to BeaconDetailsFragment.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_scan) {
			Fragment list = getFragmentManager().findFragmentByTag(FragmentNames.BEACON_LIST_FRAGMENT.name());
			if (list instanceof BeaconListFragment) {
				((BeaconListFragment) list).stopScan();
				((BeaconListFragment) list).startScan();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void swapFragment(FragmentNames fragmentTag, boolean addToBackStack) {
		Fragment fragment = getFragment(fragmentTag);
		if (fragment == null) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment, fragmentTag.name());
		if (addToBackStack) {
			ft.addToBackStack(fragmentTag.name());
		}
		ft.commit();
	}

	@Override
	public void onBeaconSelectedFromList(Beacon beacon) {
		BeaconManagerSingleton.getSingleton(getApplicationContext()).setCurrentBeacon(beacon);
		swapFragment(FragmentNames.BEACON_DETAILS_FRAGMENT, true);
	}

	/**
	 * The list is kept and reused, so it keeps its beacons; the other screens are made anew.
	 * There is no splash screen: it gives null.
	 */
	@Override
	public Fragment getFragment(FragmentNames fragmentTag) {
		switch (fragmentTag) {
			case BEACON_LIST_FRAGMENT:
				Fragment list = getFragmentManager().findFragmentByTag(fragmentTag.name());
				return list != null ? list : new BeaconListFragment();
			case BEACON_DETAILS_FRAGMENT:
				return new BeaconDetailsFragment();
			case IBEACON_CONFIGURATION_FRAGMENT:
				return new IBeaconConfigurationFragment();
			default:
				return null;
		}
	}
}
