/*
 * Lists nearby beacons sorted by signal strength and hands the tapped one to the host through
 * mInterface. onCreateView registers this fragment with the shared beacon manager, adds scan rules
 * for six beacon types and attaches an adapter that is kept across view rebuilds; onResume then
 * starts the scan. Manager callbacks never touch the adapter directly: they post the work to the
 * UI thread, and only while an activity is attached. A beacon reported by onBeaconFound is added
 * once and subscribed to, so its later RSSI changes re-sort the list. onDestroy removes the
 * manager registration.
 */
package com.bratavio.beekstoolkit.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.interfaces.BeaconListener;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beekstoolkit.AnalyticsApplication;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.constants.FragmentNames;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import java.util.Comparator;

public class BeaconListFragment extends BaseFragment
		implements BeaconListener, OnBeaconChangeListener {

	private ListView                mListView;
	private TextView                mSearching;
	private BeaconManagerSingleton mSingleton;
	/**
	 * Survives view recreation, since onCreateView only builds it when null, so beacons found
	 * earlier are still listed when the view is rebuilt.
	 */
	private BeaconListAdapter       mAdapter;

	/**
	 * Handles taps on the list itself; getView also sets a click listener on each row, and both
	 * paths end in openBeaconDetails with the row's position.
	 */
	private AdapterView.OnItemClickListener mAdapterClickedHandler = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, final View view, int position, long id) {
			openBeaconDetails(position);
		}
	};

	public BeaconListFragment() {
		// Gives the base class the name it keeps for this screen.
		setFragmentName(FragmentNames.BEACON_LIST_FRAGMENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.beacon_list_fragment, container, false);

		// The cast requires the app's Application class to be AnalyticsApplication; the tracker it
		// returns is stored in the inherited mTracker.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();

		mTracker = application.getDefaultTracker();

		// Without this, onPrepareOptionsMenu is not called for this fragment.
		this.setHasOptionsMenu(true);
		getActivity().setTitle("Beacons");

		mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());
		mSingleton.getManager().addBeaconListener(this);

		// The rules are added here, before onResume calls startScan, so the first scan already
		// covers these six types.
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.MOTION);
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_URL_BEACON);
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_TLM_BEACON);
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.EDDYSTONE_UID_BEACON);
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.S_BEACON);
		mSingleton.getManager().addRuleToIncludeScanByType(BeaconType.I_BEACON);

		mListView  = (ListView) view.findViewById(R.id.beaconList);
		mSearching = (TextView) view.findViewById(R.id.text_searching);

		if (mAdapter == null) {
			mAdapter = new BeaconListAdapter(getActivity());
		}
		// Re-sorts entries kept from an earlier view so the rebuilt list starts in RSSI order.
		mAdapter.sort(Beacon.RssiComparator);
		mAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(mAdapterClickedHandler);

		// The "searching" label stays visible while the list is empty; onBeaconFound hides it when
		// the first beacon arrives.
		if(!mAdapter.isEmpty()) {
			mSearching.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Runs on every resume, so returning to this screen restarts scanning.
		startScan();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the manager outlives this fragment: it must not keep reporting to it (a fragment kept
		// on the back stack may be destroyed without ever having had a view)
		if (mSingleton != null) {
			mSingleton.getManager().removeBeaconListener(this);
		}
	}

	public void startScan()
	{
		mSingleton.getManager().startScan();
	}

	public void stopScan()
	{
		mSingleton.getManager().stopScan();
	}

	@Override
	public void onRssiChanged(Beacon beacon, int rssi)
	{
		// Returns null once the fragment is detached; the change is then not shown, and the next
		// sort picks it up.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.sort(Beacon.RssiComparator);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onRangeChanged(Beacon beacon, Range range)
	{
		// we do not use this...
	}

	@Override
	public void onBeaconExit(Beacon beacon)
	{
		// we do not use this...
	}

	@Override
	public void onBeaconEnter(Beacon beacon)
	{
	}

	@Override
	public void onBeaconFound(final Beacon beacon)
	{
		// if this is a new beacon add it to the adapter..
		if (mAdapter.getPosition(beacon) == -1)
		{
			// Subscribing makes this fragment's onRssiChanged fire for this beacon, which keeps
			// the list order current.
			beacon.addOnBeaconChangeListener(this);
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Adapter changes are made on the UI thread because the manager may call
						// from another thread.
						mAdapter.add(beacon);
						mAdapter.sort(Beacon.RssiComparator);
						mAdapter.notifyDataSetChanged();
						mSearching.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void bluetoothIsNotEnabled() {
		// With no activity attached, nothing is shown.
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast is posted to the UI thread like the list updates.
					Toast.makeText(activity,"Bluetooth is not enabled...",Toast.LENGTH_LONG).show();

				}
			});
		}
	}

	private void openBeaconDetails(int position) {
		// The position indexes the adapter in its current sorted order, so the beacon passed on is
		// the one shown in the tapped row.
		mInterface.onBeaconSelectedFromList(mAdapter.getItem(position));
	}

	private class BeaconListAdapter extends ArrayAdapter<Beacon>
	{
		public BeaconListAdapter(Context context) {
			super(context, R.layout.beacon_list_container);
		}

		public View getView(final int position, View vRow, ViewGroup parent) {
			// This fresh holder is only used when a new row is inflated; a recycled row supplies
			// its own through the tag.
			ViewHolder vHolder = new ViewHolder();

			View view = vRow;
			// A row is inflated only when none is recycled; its four text views are looked up once
			// and cached as the tag.
			if (view == null)
			{
				view = getActivity().getLayoutInflater().inflate(R.layout.beacon_list_container, parent, false);
				vHolder.pTextName = (TextView) view.findViewById(R.id.bcnName);
				vHolder.pTextTypes = (TextView) view.findViewById(R.id.bcnTypes);
				vHolder.pTextRssi = (TextView) view.findViewById(R.id.bcnRssi);
				vHolder.pTextMacAddress = (TextView) view.findViewById(R.id.bcnMacAddress);
				view.setTag(vHolder);
			}
			else {
				vHolder = (ViewHolder) view.getTag();
			}
			final Beacon beacon = getItem(position);

			// BEACON NAME
			if (beacon.getDevice() != null && beacon.getDevice().getName() != null){
				vHolder.pTextName.setText(beacon.getDevice().getName());
			}
			else if (beacon.getDevice() != null) {
				vHolder.pTextName.setText(beacon.getDevice().toString());
			}

			// BEACON TYPE
			final String beaconType = BeaconManagerSingleton.convertBeaconTypeToString(beacon.getBeaconType());
			vHolder.pTextTypes.setText(beaconType);
			// TODO multiple beacon types show all the types not just the first one...

			// BEACON RSSI
			vHolder.pTextRssi.setText(beacon.getRssi() + " dBM");

			// BEACON MAC ADDRESS
			vHolder.pTextMacAddress.setText(beacon.getDevice().getAddress());

			// CLICK LISTENER
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openBeaconDetails(position);
				}
			});
			return view;
		}

		@Override
		public void sort(Comparator<? super Beacon> comparator) {
			super.sort(Beacon.RssiComparator);
		}

		/**
		 * Holds the four text views of one row so getView does not look them up again when the row
		 * is reused.
		 */
		public class ViewHolder {
			private TextView pTextName;
			private TextView pTextTypes;
			private TextView pTextRssi;
			private TextView pTextMacAddress;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// On this screen the scan action is shown and enabled, the connect action hidden and
		// disabled.
		menu.findItem(R.id.action_scan).setVisible(true).setEnabled(true);
		menu.findItem(R.id.action_connect).setVisible(false).setEnabled(false);
	}
}
