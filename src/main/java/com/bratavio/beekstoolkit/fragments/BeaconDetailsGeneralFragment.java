/*
 * Shows the general card for the current beacon: name, type list and RSSI, plus a connection
 * status and a password field for S_BEACON types. It registers with the shared singleton as a
 * status listener to receive status strings, and with the current beacon as a change listener to
 * refresh the RSSI. The parent details fragment reads getPassword when connecting, and pressing
 * done in the password field writes the password to the beacon.
 */
package com.bratavio.beekstoolkit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import java.util.Map;
import java.util.Set;

public class BeaconDetailsGeneralFragment extends BaseFragment implements
		TextView.OnEditorActionListener, OnBeaconChangeListener,
		BeaconManagerSingleton.StatusListener {

	private BeaconManagerSingleton mSingleton;
	private TextView mTextBeaconStatus;
	private EditText mEditTextPassword;
	private TextView mTextBeaconName;
	private TextView mTextBeaconRSSI;
	private TextView mTextBeaconType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.beacon_details_general_fragment,
				container, false);

		mSingleton = BeaconManagerSingleton.getSingleton(getActivity()
				.getApplicationContext());

		// set header
		((TextView) view.findViewById(R.id.header)).setText("Beacon General Information");

		// name, type and rssi text views are going to be visible all the time
		mTextBeaconName = addTextView(view, inflater, "NAME");
		mTextBeaconType = addTextView(view, inflater, "TYPE");
		mTextBeaconRSSI = addTextView(view, inflater, "RSSI");

		// configurable beacons also get a status text and a password edit text
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
			// Only S_BEACON gets these views; otherwise they stay null, which statusChanged and
			// getPassword check for.
			mTextBeaconStatus = addTextView(view, inflater, "STATUS");
			mEditTextPassword = addEditTextView(view, inflater, "PASSWORD");
			mEditTextPassword.setOnEditorActionListener(this);
		}

		// set status text
		String status = mSingleton.addStatusListener(this);
		// addStatusListener returns the current status or null, and a non-null value is shown at
		// once instead of waiting for the next change.
		if (status != null) {
			statusChanged(status);
		}

		// Registers for RSSI updates on the current beacon; onRssiChanged refreshes the RSSI text.
		mSingleton.getCurrentBeacon().addOnBeaconChangeListener(this);
		// get the data set by the manager and display it
		displayGeneralBeaconData();

		return view;
	}

	private void displayGeneralBeaconData() {
		if (mSingleton.getCurrentBeacon() != null) {
			mTextBeaconName.setText(mSingleton.getCurrentBeacon().getDevice()
					.getName());
			mTextBeaconRSSI.setText(mSingleton.getCurrentBeacon().getRssi()
					+ " dBm");
			// a connection still up keeps its status
			if (!mSingleton.isConnected()) {
				mSingleton.setBeaconStatus("Disconnected");
			}
			mTextBeaconType.setText(BeaconManagerSingleton
					.convertBeaconTypeToString(mSingleton.getCurrentBeacon()
							.getBeaconType()));

			if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
				// Each associated type is appended after the primary one, so a primary type with
				// two associations shows three names separated by ", ".
				Set<Map.Entry<BeaconType, Beacon>> entrySet = mSingleton
						.getCurrentBeacon().getAssociations().entrySet();
				for (Map.Entry<BeaconType, Beacon> entry : entrySet) {
					mTextBeaconType.setText(mTextBeaconType.getText() + ", "
							+ BeaconManagerSingleton
									.convertBeaconTypeToString(entry.getKey()));
				}

			}
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

		boolean result;

		// Accepts the IME done action or an Enter key-down; anything else returns false so the
		// default editor handling still runs.
		if (!(actionId == EditorInfo.IME_ACTION_DONE || (event != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
				.getAction() == KeyEvent.ACTION_DOWN))) {
			result = false;
		} else {

			// update password in the sbeacon
			if (mEditTextPassword != null) {
				((ConfigurableBeacon) mSingleton.getCurrentBeacon())
						.setPassword(mEditTextPassword.getText().toString());
			}

			// Hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), 0);

			result = true;

		}

		return result;

	}

	@Override
	public void onRssiChanged(final Beacon beacon, int rssi) {
		if (getActivity() != null) {
			// View changes are posted to the UI thread, and skipped once the fragment has no
			// activity. The text is read from beacon.getRssi() rather than from the rssi argument.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mTextBeaconRSSI.setText(beacon.getRssi() + " dBm");
				}
			});
		}
	}

	@Override
	public void onRangeChanged(Beacon beacon, Range range) {
	}

	@Override
	public void onBeaconExit(Beacon beacon) {
	}

	@Override
	public void onBeaconEnter(Beacon beacon) {
	}

	@Override
	public void statusChanged(String status) {
		if (mTextBeaconStatus != null) {
			mTextBeaconStatus.setText(status);
		}
	}

	/**
	 * Returns "" when there is no password field (non-S_BEACON types) or its text is null;
	 * connectToBeacon in the details fragment connects with this value.
	 */
	public String getPassword() {
		if (mEditTextPassword != null) {
			Editable text = mEditTextPassword.getText();
			if (text != null) {
				return text.toString();
			}
		}
		return "";
	}
}
