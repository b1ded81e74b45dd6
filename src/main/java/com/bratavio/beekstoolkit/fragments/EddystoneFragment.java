/*
 * Shows the current beacon's Eddystone data: UID, URL and telemetry (temperature and battery).
 * onCreateView checks the beacon types in the shared manager to choose which containers are
 * visible and fills them, and registers for connection changes, which toggle the configuration
 * buttons. The buttons open the UID/URL dialog, filled from the text on screen, or the advanced
 * settings dialog. The public setters update the view after a read or write, and two of them
 * dismiss the dialogs opened here, which is why those dialogs are kept in fields.
 */
package com.bratavio.beekstoolkit.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EddystoneFragment extends BaseFragment
		implements View.OnClickListener, BeaconManagerSingleton.ConnectedListener {

	private TextView mTextBeaconEddystoneUUID;
	private TextView mTextBeaconEddystoneURI;
	private TextView mTextBeaconEddystoneTemperature;
	private TextView mTextBeaconEddystoneBatteryVoltage;

	private LinearLayout mButtonLayout;

	private BeaconManagerSingleton mSingleton;

	private LinearLayout mTLMContainer;
	private LinearLayout mURLContainer;
	private LinearLayout mUUIDContainer;

	/**
	 * Kept so setEddystoneURL and dismissDialog can close the dialog opened from onClick; null
	 * until then.
	 */
	private EddystoneBeaconConfigurationFragment mEddystoneBeaconConfigurationFragment;
	private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.eddystone_fragment, container, false);
		mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

		mTLMContainer = (LinearLayout) view.findViewById(R.id.containerTLMBeacon);
		mURLContainer = (LinearLayout) view.findViewById(R.id.containerURLBeacon);
		mUUIDContainer = (LinearLayout) view.findViewById(R.id.containerUUIDBeacon);

		mTextBeaconEddystoneUUID = (TextView) view.findViewById(R.id.txtBeaconEddystoneUUID);
		mTextBeaconEddystoneURI = (TextView) view.findViewById(R.id.txtBeaconEddystoneURI);
		mTextBeaconEddystoneTemperature = (TextView) view.findViewById(R.id.txtBeaconEddystoneTemperature);
		mTextBeaconEddystoneBatteryVoltage = (TextView) view.findViewById(R.id.txtBeaconEddystoneBatteryVoltage);

		mButtonLayout = (LinearLayout) view.findViewById(R.id.container_eddystonebeacon_buttons);
		// The call returns the current connection state, which is applied at once so the buttons
		// are right before any change is reported.
		boolean connected = mSingleton.addConnectedListener(this);
		connectionChanged(connected);

		// an s-beacon shows all the eddystone containers
		if (mSingleton.hasBeaconType(BeaconType.S_BEACON)) {
			mURLContainer.setVisibility(View.VISIBLE);
			mUUIDContainer.setVisibility(View.VISIBLE);
			mTLMContainer.setVisibility(View.VISIBLE);
		}

		// URL BEACON
		if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_URL_BEACON)) {
			mTextBeaconEddystoneURI.setText(mSingleton.getCurrentEddystoneUrlBeacon().getURL());
			mURLContainer.setVisibility(View.VISIBLE);
		}

		// UID BEACON
		if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_UID_BEACON)) {
			mTextBeaconEddystoneUUID.setText(mSingleton.getCurrentEddystoneUIDBeacon().getUID());

			Log.d("Name Space:", EncryptUtilis.b2hexString(
					mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace(),
					0,
					mSingleton.getCurrentEddystoneUIDBeacon().getNameSpace().length,":"
			));

			Log.d("Instance Id:", EncryptUtilis.b2hexString(
					mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId(),
					0,
					mSingleton.getCurrentEddystoneUIDBeacon().getInstanceId().length,":"
			));

			mUUIDContainer.setVisibility(View.VISIBLE);
		}

		// TLM BEACON
		if (mSingleton.hasBeaconType(BeaconType.EDDYSTONE_TLM_BEACON) ||
				mSingleton.hasBeaconType(BeaconType.S_BEACON)) {

			// Without telemetry data the two text views keep their layout text, but the container
			// is still shown.
			if (mSingleton.getCurrentEddystoneTLMBeacon() != null)
			{
				mTextBeaconEddystoneTemperature.setText(mSingleton.getCurrentEddystoneTLMBeacon().getTemperature()+"");
				mTextBeaconEddystoneBatteryVoltage.setText(mSingleton.getCurrentEddystoneTLMBeacon().getBattery()+"");
			}

			mTLMContainer.setVisibility(View.VISIBLE);
			// Runs after the connectionChanged call above, so for a TLM or S-beacon the buttons
			// start hidden even when connected, until the next connection change shows them.
			mButtonLayout.setVisibility(View.GONE);
		}

		AppCompatButton btnConfiguration = (AppCompatButton) view.findViewById(R.id.btnWriteEddystoneBeaconConfiguration);
		btnConfiguration.setOnClickListener(this);

		AppCompatButton btnAdvancedConfiguration = (AppCompatButton) view.findViewById(R.id.btnWriteEddystoneBeaconAdvancedConfiguration);
		btnAdvancedConfiguration.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnWriteEddystoneBeaconConfiguration:
				mEddystoneBeaconConfigurationFragment = new EddystoneBeaconConfigurationFragment();
				// Passes the displayed URL and UID in setData's order, URL first, so the dialog
				// opens with the current values.
				mEddystoneBeaconConfigurationFragment.setData(mTextBeaconEddystoneURI.getText().toString(), mTextBeaconEddystoneUUID.getText().toString());
				mEddystoneBeaconConfigurationFragment.show(getFragmentManager(), "eddystoneBeacon");
				break;

			case R.id.btnWriteEddystoneBeaconAdvancedConfiguration:

				mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
				mAdvancedSettingBeaconConfigurationFragment.setData((byte) -1);
				mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "eddystoneconfiguration");
				break;

			default:
				break;
		}
	}

	/**
	 * Rebuilds the UID as one UUID: the 10-byte namespace and 6-byte instance id fill 16 bytes,
	 * read back as two big-endian longs. For example, namespace 00 11 22 33 44 55 66 77 88 99 and
	 * instance aa bb cc dd ee ff give 00112233-4455-6677-8899-aabbccddeeff. More than 16 bytes in
	 * total throws BufferOverflowException; fewer leave the trailing bytes zero.
	 */
	public void readEddystoneUID(byte[] nameSpace, byte[] instanceId) {

		Log.d("Name Space:", EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ":"));
		Log.d("Instace Id:", EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ":"));

		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
		byteBuffer.put(nameSpace);
		byteBuffer.put(instanceId);

		byteBuffer.rewind();
		long high = byteBuffer.getLong();
		long low = byteBuffer.getLong();

		UUID uuid = new UUID(high, low);

		mUUIDContainer.setVisibility(View.VISIBLE);

		mTextBeaconEddystoneUUID.setText(uuid.toString());
	}

	public void readEddystoneURL(String URL) {
		mURLContainer.setVisibility(View.VISIBLE);
		mTextBeaconEddystoneURI.setText(URL);
	}

	/**
	 * Builds the UUID exactly as readEddystoneUID does; unlike setEddystoneURL it leaves the
	 * configuration dialog open.
	 */
	public void setEddystoneUID(byte[] nameSpace, byte[] instanceId) {

		Log.d("Name Space:", EncryptUtilis.b2hexString(nameSpace, 0, nameSpace.length, ":"));
		Log.d("Instace Id:", EncryptUtilis.b2hexString(instanceId, 0, instanceId.length, ":"));

		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
		byteBuffer.put(nameSpace);
		byteBuffer.put(instanceId);

		byteBuffer.rewind();
		long high = byteBuffer.getLong();
		long low = byteBuffer.getLong();

		UUID uuid = new UUID(high, low);

		mUUIDContainer.setVisibility(View.VISIBLE);

		mTextBeaconEddystoneUUID.setText(uuid.toString());
	}

	public void setEddystoneURL(String URL) {

		mURLContainer.setVisibility(View.VISIBLE);
		mTextBeaconEddystoneURI.setText(URL);

		// Null if the configuration dialog was never opened from this fragment.
		if (mEddystoneBeaconConfigurationFragment != null) {
			mEddystoneBeaconConfigurationFragment.dismiss();
		}
	}

	@Override
	public void
	connectionChanged(final boolean connection)
	{
		if (connection) {
			// The buttons are shown only while connected.
			mButtonLayout.setVisibility(View.VISIBLE);
		}
		else {
			mButtonLayout.setVisibility(View.GONE);
		}
	}

	public void setBatteryText(String string)
	{
		// Null before onCreateView has run; the value is then dropped.
		if(mTextBeaconEddystoneBatteryVoltage != null)
		{
			// For example, "3.1" is shown as "3.1 V".
			mTextBeaconEddystoneBatteryVoltage.setText((string + " V"));
		}
	}

	public void setTemperatureText(String string)
	{
		if(mTextBeaconEddystoneTemperature != null)
		{
			mTextBeaconEddystoneTemperature.setText(string + " °C");
		}
	}

	public void dismissDialog() {
		// Closes the advanced settings dialog if one was opened from onClick.
		if (mAdvancedSettingBeaconConfigurationFragment != null) {
			mAdvancedSettingBeaconConfigurationFragment.dismiss();
		}
	}

}
