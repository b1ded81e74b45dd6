/*
 * Builds the details screen for the currently selected beacon and runs its connection life cycle.
 * onCreateView adds one child card fragment for each beacon type the shared BeaconManagerSingleton
 * reports, and keeps references to those cards so the configuration callbacks can send read or
 * written values into them. The connect menu item calls connectToBeacon, which registers this
 * fragment as the beacon's configuration listener and connects with the password from the general
 * card. onConnect then issues a batch of reads whose results come back through the matching onRead
 * and onFailedToRead callbacks. Connection state, the status text and the firmware update count
 * live in the singleton and are shared with the other fragments.
 */
package com.bratavio.beekstoolkit.fragments;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.constants.FragmentNames;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;
import com.crashlytics.android.Crashlytics;

import java.util.UUID;

/**
 * Callbacks arrive here only after connectToBeacon has registered this fragment on the current
 * beacon.
 */
public class BeaconDetailsFragment extends BaseFragment implements
		BeaconConfigurationListener {

	/**
	 * The card references stay null unless onCreateView added that card for one of the singleton's
	 * beacon types; the general card is always set.
	 */
	private SBeaconDetailsFragment mSBeaconDetailsFragment;
	private IBeaconDetailsFragment mIBeaconDetailsFragment;
	private EddystoneFragment mEddystoneFragment;
	private BeaconDetailsGeneralFragment mBeaconDetailsGeneralFragment;
	private BeaconManagerSingleton mSingleton;
	/**
	 * Assigned in onPrepareOptionsMenu and again on click; the connection callbacks toggle its
	 * visibility and title.
	 */
	private MenuItem itemConnect;
	/**
	 * Created lazily on the first firmware progress callback and reused for every later one.
	 */
	private ProgressDialog mProgressDialog;
	private IBeaconConfigurationFragment iBeaconConfigurationFragment;
	private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;

	/**
	 * The name is passed to the base class through setFragmentName.
	 */
	public BeaconDetailsFragment() {
		setFragmentName(FragmentNames.BEACON_DETAILS_FRAGMENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.beacon_details_fragment,
				container, false);

		mSingleton = BeaconManagerSingleton.getSingleton(getActivity()
				.getApplicationContext());

		// Without this, onPrepareOptionsMenu is never called and itemConnect is never assigned.
		setHasOptionsMenu(true);

		// All cards are swapped in one transaction; commitAllowingStateLoss avoids the exception a
		// plain commit throws after state is saved, but the change can be lost on restore.
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();

		// general data
		view.findViewById(R.id.beacon_card).setVisibility(View.VISIBLE);
		// Always added, because connectToBeacon reads the password from this card.
		mBeaconDetailsGeneralFragment = new BeaconDetailsGeneralFragment();
		ft.replace(R.id.beacon_container, mBeaconDetailsGeneralFragment);

		// sbeacon data
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
			view.findViewById(R.id.sbeacon_card).setVisibility(View.VISIBLE);
			mSBeaconDetailsFragment = new SBeaconDetailsFragment();
			ft.replace(R.id.sbeacon_container, mSBeaconDetailsFragment);
		}

		// ibeacon data
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)
				|| mSingleton.hasBeaconType(BeaconType.I_BEACON)) {
			// Shown for S_BEACON as well as I_BEACON, so a beacon reporting only S_BEACON gets the
			// general, sBeacon, iBeacon and Eddystone cards.
			view.findViewById(R.id.ibeacon_card).setVisibility(View.VISIBLE);
			mIBeaconDetailsFragment = new IBeaconDetailsFragment();
			ft.replace(R.id.ibeacon_container, mIBeaconDetailsFragment);
		}

		// Any one of the three Eddystone types, or S_BEACON, is enough to show the Eddystone card.
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)
				|| mSingleton.hasBeaconType(BeaconType.EDDYSTONE_URL_BEACON)
				|| mSingleton.hasBeaconType(BeaconType.EDDYSTONE_TLM_BEACON)
				|| mSingleton.hasBeaconType(BeaconType.EDDYSTONE_UID_BEACON)) {
			view.findViewById(R.id.eddystone_card).setVisibility(View.VISIBLE);
			mEddystoneFragment = new EddystoneFragment();
			ft.replace(R.id.eddystone_container, mEddystoneFragment);
		}

		// motion data
		if (mSingleton.hasBeaconType(BeaconType.MOTION)) {
			view.findViewById(R.id.motion_card).setVisibility(View.VISIBLE);
			// No reference is kept, because no callback here sends data to the motion card.
			ft.replace(R.id.motion_container, new MotionFragment());
		}

		ft.commitAllowingStateLoss();

		// get the beacon name
		String name = getBeaconName();

		getActivity().setTitle(name);

		return view;
	}

	/**
	 * Walks beacon, then device, then name, and falls back to "Unknown" at the first null link.
	 */
	private String getBeaconName() {
		String known = "Unknown";
		if (mSingleton.getCurrentBeacon() != null) {
			if (mSingleton.getCurrentBeacon().getDevice() != null) {
				if (mSingleton.getCurrentBeacon().getDevice().getName() != null) {
					known = mSingleton.getCurrentBeacon().getDevice()
							.getName();
				}
			}
		}
		return known;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Scanning is not offered on this screen.
		menu.findItem(R.id.action_scan).setVisible(false).setEnabled(false);

		itemConnect = menu.findItem(R.id.action_connect);

		// Connect is offered only for S_BEACON, which matches the ConfigurableBeacon casts made
		// when connecting.
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
			itemConnect.setVisible(true).setEnabled(true);
		} else {
			itemConnect.setVisible(false).setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		if (item.getItemId() == R.id.action_connect) {
			// Keeps the clicked item so later callbacks change the menu entry the user actually
			// sees.
			itemConnect = item;

			// connect or disconnect
			if (!mSingleton.isConnected()) {
				// The outcome arrives asynchronously through onConnect; a disconnect reports
				// through onDisconnect.
				connectToBeacon();
			} else {
				if (mSingleton.getCurrentBeacon() != null) {
					mSingleton.getCurrentSBeacon().disconnect();
				}
			}

			// Hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus is null when no view has focus, and hideSoftInputFromWindow needs
			// that view's window token.
			if (getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
			}

			handled = true;

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Hides the connect item until onConnect or onDisconnect brings it back, so a second attempt
	 * cannot start meanwhile. The listener is set before connect so the first callback reaches
	 * this fragment. onDisconnect also calls this to retry a firmware update.
	 */
	private void connectToBeacon() {
		itemConnect.setVisible(false).setEnabled(false);
		mSingleton.setBeaconStatus("Connecting...");

		// set beacon configuration listener
		((ConfigurableBeacon) mSingleton.getCurrentBeacon())
				.setBeaconConfigurationListener(this);
		// Empty when the general card has no password field.
		String password = mBeaconDetailsGeneralFragment.getPassword();
		((ConfigurableBeacon) mSingleton.getCurrentBeacon()).connect(
				getActivity().getApplicationContext(), password);

		// Shows the battery and temperature the beacon object already holds, before the connection
		// finishes.
		if (mSingleton.getCurrentSBeacon() != null) {
			mSBeaconDetailsFragment.setBatteryText(""
					+ mSingleton.getCurrentSBeacon().getBattery());
			mSBeaconDetailsFragment.setTemperatureText(""
					+ mSingleton.getCurrentBeacon().getTemperature());
		}
	}

	/**
	 * Both flags true takes the connected path. Connected but not authenticated shows the toast
	 * and then also runs the else-if branch, marking the beacon disconnected and resetting the
	 * update count. Neither flag set takes only that branch. Not connected but authenticated only
	 * re-enables the item.
	 */
	@Override
	public void onConnect(boolean connected, boolean authenticated) {
		itemConnect.setVisible(true).setEnabled(true);
		if (connected && !authenticated) {
			Toast.makeText(getActivity(),
					"Authentication failed... make sure you have "
							+ "the correct password...", Toast.LENGTH_LONG)
					.show();
		}
		if (connected && authenticated) {
			// Records the connection state as a Crashlytics key so it is attached to crash
			// reports.
			Crashlytics.setString("Connection","Connected and Authenticated");

			((ConfigurableBeacon) mSingleton.getCurrentBeacon()).alert(true,
					true);

			itemConnect.setTitle("Disconnect");
			mSingleton.setBeaconStatus("Connected");
			// onOptionsItemSelected reads this flag to decide whether the next click disconnects.
			mSingleton.setConnected(true);

			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readEddystoneURL();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readEddystoneUID();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readIBeaconUUID();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readIBeaconMajorMinor();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readDeviceStatus();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readTemperature();
			((ConfigurableBeacon) mSingleton.getCurrentBeacon())
					.readAdvertisementSettings();

			// A positive update count means an update is pending (onDisconnect reconnects for
			// counts 1 and 2), so the firmware update restarts on every authenticated connection.
			if (mSBeaconDetailsFragment != null) {
				mSBeaconDetailsFragment.setButtonVisibility(View.VISIBLE);
				if (mSingleton.getUpdateCount() > 0) {
					mSBeaconDetailsFragment.updateFirmware();
				}
			}

		} else if (!authenticated) {
			mSingleton.resetUpdateCount();

			itemConnect.setVisible(true).setEnabled(true);
			mSingleton.setConnected(false);
			mSingleton.setBeaconStatus("Disconnected");
			itemConnect.setTitle("Connect");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A firmware retry ends with the screen: this fragment, still the configuration listener,
		// would otherwise reconnect or update without its activity.
		mSingleton.resetUpdateCount();
		// Also closes a live connection, so the beacon is not left connected after the screen goes
		// away.
		if (mSingleton.isConnected()) {
			((ConfigurableBeacon) mSingleton.getCurrentBeacon()).disconnect();
		}
	}

	/**
	 * Dialogs close and the menu returns to "Connect" before the retry decision, because
	 * connectToBeacon hides the item again.
	 */
	@Override
	public void onDisconnect() {
		if (mSBeaconDetailsFragment != null) {
			mSBeaconDetailsFragment.dismissDialog();
		}
		itemConnect.setVisible(true).setEnabled(true);
		mSingleton.setConnected(false);
		mSingleton.setBeaconStatus("Disconnected");
		itemConnect.setTitle("Connect");
		if (mSBeaconDetailsFragment != null) {
			mSBeaconDetailsFragment.setButtonVisibility(View.GONE);
		}

		// Count 1 or 2 reconnects, and onConnect then restarts the update; count 0, or 3 and
		// above, resets to zero. For example, a count of 3 ends the retries.
		if (mSingleton.getUpdateCount() > 0
				&& mSingleton.getUpdateCount() < 3) {
			connectToBeacon();
		} else {
			mSingleton.resetUpdateCount();
		}
	}

	@Override
	public void onConnectionExist() {
	}

	@Override
	public void onReadConnectionSettings(int minInterval, int maxInterval,
			int slaveLatency, int timeout) {
		// Connection parameters are only logged, at error level.
		Log.e("ConnSettings", minInterval + "," + maxInterval + ","
				+ slaveLatency + "," + timeout);
	}

	@Override
	public void onSetConnectionSettings(int minInterval, int maxInterval,
			int slaveLatency, int timeout) {
		Toast.makeText(getActivity(), "Connection settings set successfully",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailedToReadConnectionSettings() {
	}

	@Override
	public void onFailedToSetConnectionSettings() {
		Toast.makeText(getActivity(), "Failed to set connection settings",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadTemperature(double temperature) {
		Log.e("Temperature", "Temp: " + temperature);
		Crashlytics.setString("Temperature", String.valueOf(temperature));
		// Device type and temperature are recorded as Crashlytics keys.
		Crashlytics.setString("Device Type", String.valueOf(mSingleton.getCurrentSBeacon().getDeviceType()));
	}

	@Override
	public void onFailedToReadTemperature() {
	}

	@Override
	public void onReadIBeaconUUID(UUID uuid) {
		// A null UUID is ignored rather than shown.
		if (uuid != null) {
			Crashlytics.setString("IBeacon UUID", String.valueOf(uuid));
			mIBeaconDetailsFragment.setTextUuid(uuid);
		}
	}

	@Override
	public void onSetIBeaconUUID(UUID uuid) {
		Toast.makeText(getActivity(), "UUID set successfully",
				Toast.LENGTH_SHORT).show();
		// The card stores the new UUID before its edit dialogs close.
		mIBeaconDetailsFragment.setUUID(uuid);

		mIBeaconDetailsFragment.dismissDialogs();
	}

	@Override
	public void onFailedToReadIBeaconUUID() {
	}

	@Override
	public void onFailedToSetIBeaconUUID() {
		Toast.makeText(getActivity(), "Failed to set iBeacon UUID",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadIBeaconMajorAndMinor(int major, int minor) {
		// The card may be absent, so values are shown only when it exists.
		if (mIBeaconDetailsFragment != null) {
			mIBeaconDetailsFragment.setTextMajor(major);
			mIBeaconDetailsFragment.setTextMinor(minor);
		}
		if (iBeaconConfigurationFragment != null) {
			iBeaconConfigurationFragment.dismiss();
		}
	}

	@Override
	public void onSetIBeaconMajorAndMinor(int major, int minor) {
		Toast.makeText(getActivity(),
				"Major set: " + major + ", Minor set: " + minor,
				Toast.LENGTH_SHORT).show();

		if (mIBeaconDetailsFragment != null) {
			mIBeaconDetailsFragment.setMajorAndMinor(major, minor);
		}
	}

	@Override
	public void onFailedToReadIBeaconMajorAndMinor() {
	}

	@Override
	public void onFailedToSetIBeaconMajorAndMinor() {
		Toast.makeText(getActivity(), "failed to set iBeacon major and minor",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadEddystoneUID(byte[] namespace, byte[] instance) {
		// Raw namespace and instance bytes are passed to the Eddystone card unchanged for it to
		// format.
		mEddystoneFragment.readEddystoneUID(namespace, instance);
	}

	@Override
	public void onSetEddystoneUID(byte[] namespace, byte[] instance) {
		Toast.makeText(getActivity(), "Eddystone UID set successfully",
				Toast.LENGTH_SHORT).show();
		mEddystoneFragment.setEddystoneUID(namespace, instance);
	}

	@Override
	public void onFailedToReadEddystoneUID() {
	}

	@Override
	public void onFailedToSetEddystoneUID() {
		Toast.makeText(getActivity(), "Failed to set Eddystone UID",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadEddystoneURL(String url) {
		mEddystoneFragment.readEddystoneURL(url);
	}

	@Override
	public void onSetEddystoneURL(String url) {
		Toast.makeText(getActivity(), "Eddystone URL set successfully",
				Toast.LENGTH_SHORT).show();
		mEddystoneFragment.setEddystoneURL(url);
	}

	@Override
	public void onFailedToReadEddystoneURL() {
	}

	@Override
	public void onFailedToSetEddystoneURL() {
		Toast.makeText(getActivity(), "Failed to set Eddystone URL",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Firmware revision goes to the sBeacon card; battery and temperature go to the Eddystone card
	 * as strings built with "" + value.
	 */
	@Override
	public void onReadDeviceStatus(float battery, float temperature,
			short firmwareRevision) {
		mSBeaconDetailsFragment.setFirmwareText(firmwareRevision);
		mEddystoneFragment.setBatteryText("" + battery);
		mEddystoneFragment.setTemperatureText("" + temperature);
	}

	@Override
	public void onFailedToReadDeviceStatus() {
	}

	@Override
	public void onReadFrameTypeIntervalTxPower(byte advType,
			byte txEnergyProfileValue, byte txValue,
			float advEnergyProfileValue, float advValue) {
		// Advertisement type, tx and interval values are only logged.
		Log.e("Tx Intervals", advType + " txEnergySaving:"
				+ txEnergyProfileValue + " txStandar:" + txValue
				+ " advEnergySaving:" + advEnergyProfileValue
				+ " advEnergyStandar:" + advValue);
		
		if (mAdvancedSettingBeaconConfigurationFragment != null) {
			mAdvancedSettingBeaconConfigurationFragment.dismiss();
			Toast.makeText(getActivity(),
					"Advertisement Settings were saved", 
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSetFrameTypeIntervalTxPower(byte advType,
			byte txEnergyProfileValue, byte txValue,
			float advEnergyProfileValue, float advValue) {
		Toast.makeText(getActivity(),
				"Frame type interval tx power set successfully",
				Toast.LENGTH_SHORT).show();
		// A successful write closes any open edit dialogs on all three cards.
		mSBeaconDetailsFragment.dismissDialog();
		mIBeaconDetailsFragment.dismissDialogs();
		mEddystoneFragment.dismissDialog();
	}

	@Override
	public void onFailedToReadFrameTypeIntervalTxPower() {
	}

	@Override
	public void onFailedToSetFrameTypeIntervalTxPower() {
		Toast.makeText(getActivity(),
				"Faile to set frame type interval tx power set",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSetFrameTypeConnectionRates(byte advType,
			byte connectableRateValue, byte noConnectableRateValue) {
		Toast.makeText(getActivity(),
				"Frame type connection rates set successfully",
				Toast.LENGTH_SHORT).show();
		mSBeaconDetailsFragment.dismissDialog();
		mEddystoneFragment.dismissDialog();
	}

	@Override
	public void onReadFrameTypeConnectionRates(byte advType,
			byte connectableRateValue, byte noConnectableRateValue) {
		// Rates are only logged.
		Log.e("Rates", advType + " Connectable:" + connectableRateValue
				+ " Non-connectable:" + noConnectableRateValue);
	}

	@Override
	public void onFailedToReadFrameTypeConnectionRates() {
	}

	@Override
	public void onFailedToSetFrameTypeConnectionRates() {
		Toast.makeText(getActivity(),
				"Failed to set frame type connection rates",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReadAdvertisementSettings(float disconnectInterval,
			float disconnectTimeOut, float energySavingTimeOut) {
		// Advertisement timing values are only logged.
		Log.e("Tx Intervals", " Disconnect interval:" + disconnectInterval
				+ " disconnect time out:" + disconnectTimeOut
				+ " energy time out:" + energySavingTimeOut);
	}

	@Override
	public void onSetAdvertisementSettings(float disconnectInterval,
			float disconnectTimeOut, float energySavingTimeOut) {
		Toast.makeText(getActivity(), "Advertisement settings set successfully",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailedToReadAdvertisementSettings() {
	}

	@Override
	public void onFailedToSetAdvertisementSettings() {
		Toast.makeText(getActivity(),
				"Failed to set advertisement settings", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onSetPassword(boolean success) {
		// The one flag picks the toast; no other state changes.
		if (success) {
			Toast.makeText(getActivity(), "Password Changed",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), "Password change failed",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each progress callback reconfigures and shows the same dialog. Below 100 the bar moves to
	 * the progress value truncated by the int cast, so 42.7 shows 42. At 100 or more the update is
	 * marked successful in the singleton, the beacon is alerted and the dialog closes.
	 */
	@Override
	public void onUpdateFirmware(double progress) {
		Log.e("Tag", "update " + progress);
		// A late callback can arrive after the fragment has left its activity: nothing is shown.
		if (getActivity() == null) {
			return;
		}
		mSBeaconDetailsFragment.dismissDialog();
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setMessage("Updating firmware ...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Resets the bar to zero, then the branch below sets the real value within the same call.
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		if (progress < 100) {
			mProgressDialog.setProgress((int) progress);
		} else {

			// Recorded in the singleton so the rest of the app sees the firmware update as
			// successful.
			mSingleton.setUpdatedFirmwareSuccessful();
			mSingleton.getCurrentSBeacon().alert(true, true);
			mProgressDialog.cancel();
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "firmware updated successfully",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Only closes the dialogs and reports; the reconnect for a retry happens in onDisconnect. With
	 * a count of 2 the toast reads "retyring 2/3...", and at 3 it shows the error alone.
	 */
	@Override
	public void onFailedToUpdateFirmware(int reason) {
		Log.e("Tag", "failed " + reason);
		mSBeaconDetailsFragment.dismissDialog();
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		if (mSingleton.getUpdateCount() < 3) {
			if (getActivity() != null) {
				Toast.makeText(
						getActivity(),
						"Error updating firmware: " + reason + ", retyring "
								+ mSingleton.getUpdateCount() + "/3...",
						Toast.LENGTH_LONG).show();
			}
		} else {
			if (getActivity() != null) {
				Toast.makeText(getActivity(),
						"Error updating firmware: " + reason,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onSetAccelerometerConfiguration() {
	}

	@Override
	public void onFailedToSetAccelerometerConfiguration() {
	}

}
