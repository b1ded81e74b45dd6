/*
 * A dialog for editing a beacon's advertising settings: transmit power and advertising rate for
 * day and night, chosen from spinners, plus optional connection rates for some frame types. The
 * caller sets a frame type with setData before the view is created. A value of -1 shows an
 * Eddystone spinner that picks the type when saving. On save, spinner positions index into the
 * fixed tables below and the values are written to the current beacon from BeaconManagerSingleton.
 * A progress dialog is then shown, and it is closed when this dialog is dismissed.
 */
package com.bratavio.beekstoolkit.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

public class AdvancedSettingBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener{

	private Spinner cmbDayRates,cmbDayTx,cmbNightRates,cmbNightTx,cmbEddystoneBeacons;
	private AppCompatButton mSave,mCancel;
	/**
	 * Indexed by the position in the day and night transmit spinners, so its order must match
	 * those spinners' entries.
	 */
	private byte[] txPowers = new byte[] { (byte)0xCE, (byte)0xD8,(byte)0xEC,(byte)0xF0,(byte)0xF4,(byte)0xF8,(byte)0xFC,(byte)0x00,(byte)0x04,(byte)0x05};
	/**
	 * Indexed by the position in the rate spinners; onClick passes 1/entry, so index 1 (10) gives
	 * 0.1f and index 11 (0.9) gives about 1.11f.
	 */
	private double[] advRates = new double[]{0.0,10,9,8,7,6,5,4,3,2,1,0.9,0.8,0.7,0.6,0.5,0.4,0.3,0.2};
	/**
	 * Indexed by the Eddystone spinner position; onClick copies the chosen entry into advType when
	 * advType is -1.
	 */
	private byte[] advEddystones = new byte[]{0x0a,0x0c,0x0d,0x03};
	private ProgressDialog mProgressDialog;
	/**
	 * Read by onCreateView and onClick; it stays 0 unless setData is called first.
	 */
	private byte advType;
	private EditText txtConnetableRate,txtNonConnectableRate;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window.requestFeature only works before content is set, so it is called right after the
		// dialog is created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.advanced_beacon_configuration_fragment, container,
				false);

		cmbDayRates = (Spinner) view.findViewById(R.id.spinnerDayRate);
		cmbDayTx = (Spinner) view.findViewById(R.id.spinnerDayTx);
		cmbNightRates = (Spinner) view.findViewById(R.id.spinnerNightRate);
		cmbNightTx = (Spinner) view.findViewById(R.id.spinnerNightTx);
		cmbEddystoneBeacons = (Spinner)view.findViewById(R.id.spinnerEddystoneBeacons);
		txtConnetableRate = (EditText)view.findViewById(R.id.txtConnectableRate);
		txtNonConnectableRate = (EditText)view.findViewById(R.id.txtNonConnectableRate);
		
		cmbEddystoneBeacons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Position 2 selects advEddystones[2] (0x0d), the only entry that none of the
				// connection-rate branches in onClick handle, so its rate fields are hidden.
				if(position == 2){
					LinearLayout lnrConnetionRates = (LinearLayout)getView().findViewById(R.id.connection_rates_container);
					lnrConnetionRates.setVisibility(View.GONE);
				}else{
					LinearLayout lnrConnetionRates = (LinearLayout)getView().findViewById(R.id.connection_rates_container);
					lnrConnetionRates.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
		
		mSave = (AppCompatButton) view
				.findViewById(R.id.btnSaveAdvancedConfiguration);
		mSave.setOnClickListener(this);

		mCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
		mCancel.setOnClickListener(this);
		
		// -1 marks an Eddystone beacon whose frame type is chosen from the spinner
		if(advType == -1){
			LinearLayout	lnrEddystones = (LinearLayout) view.findViewById(R.id.container_eddystones);
			lnrEddystones.setVisibility(View.VISIBLE);
		}else{
			// Any other type hides both the connection-rate fields and the Eddystone spinner.
			LinearLayout lnrConnetionRates = (LinearLayout)view.findViewById(R.id.connection_rates_container);
			lnrConnetionRates.setVisibility(View.GONE);
			LinearLayout	lnrEddystones = (LinearLayout) view.findViewById(R.id.container_eddystones);
			lnrEddystones.setVisibility(View.GONE);
		}
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == mSave) {
			
			if(advType == -1){
				// The -1 marker is replaced by the chosen frame type before anything is written.
				int indexSelected = cmbEddystoneBeacons.getSelectedItemPosition();
				advType = advEddystones[indexSelected];
			}
			
			SBeacon beacon = (SBeacon) BeaconManagerSingleton.getSingleton(
					getActivity()).getCurrentBeacon();
			int indexNightTx = cmbNightTx.getSelectedItemPosition();
			int indexDayTx = cmbDayTx.getSelectedItemPosition();
			int indexNightRate = cmbNightRates.getSelectedItemPosition();
			int indexDayRate = cmbDayRates.getSelectedItemPosition();

			// Night values come before day values in this call.
			beacon.setFrameTypeIntervalTxPower(advType,
					txPowers[indexNightTx], txPowers[indexDayTx],
					(float) (1 / advRates[indexNightRate]),
					(float) (1 / advRates[indexDayRate]));
			
			// Connection rates are written only when both fields are filled. Byte.valueOf throws
			// NumberFormatException for text outside -128..127, e.g. "200": that is reported and
			// no rate is written.
			try {
				if(!txtConnetableRate.getText().toString().isEmpty() && !txtNonConnectableRate.getText().toString().isEmpty()){
					
					// The three branches make the same call; for any other advType no connection
					// rates are written.
					if(advType == 12){
						beacon.setFrameTypeConnectionRates(advType,Byte.valueOf(txtConnetableRate.getText().toString()), Byte.valueOf(txtNonConnectableRate.getText().toString()));
					}else if(advType == 10){
						beacon.setFrameTypeConnectionRates(advType,Byte.valueOf(txtConnetableRate.getText().toString()), Byte.valueOf(txtNonConnectableRate.getText().toString()));
					}else if(advType == 3){
						beacon.setFrameTypeConnectionRates(advType,Byte.valueOf(txtConnetableRate.getText().toString()), Byte.valueOf(txtNonConnectableRate.getText().toString()));
					}
					
				}
			} catch (NumberFormatException e) {
				Toast.makeText(getActivity(), "Connection rates must be numbers up to 127...", Toast.LENGTH_SHORT).show();
				// Returning skips the progress dialog and keeps this dialog open for correction;
				// the interval and transmit power were already written above.
				return;
			}
			// Nothing in this class closes it except onDismiss.
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					"Writing advanced configuration...", true);

		} else {
			// Any click other than mSave (the cancel button) closes the dialog.
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Null when save never reached the progress step.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Call before the dialog is shown; pass -1 to let the user pick an Eddystone frame type.
	 */
	public void setData(byte advType) {
		this.advType = advType;
	}
}
