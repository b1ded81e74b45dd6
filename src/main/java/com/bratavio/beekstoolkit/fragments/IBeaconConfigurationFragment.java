/*
 * Dialog that edits the iBeacon UUID, major and minor of the beacon currently held by the shared
 * manager. setData, called before the dialog is shown, supplies the starting values (a random UUID
 * when none is given), and onCreateView copies them into the fields. On confirm, all three texts
 * are parsed first; only when every one parses are they written to the current beacon, cast to
 * ConfigurableBeacon, and a progress dialog is shown. That progress dialog closes when this dialog
 * is dismissed.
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
import android.widget.EditText;
import android.widget.Toast;

import com.bratavio.beeks.sdk.domainobjects.ConfigurableBeacon;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import java.util.UUID;

public class IBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener {
	private ProgressDialog mProgressDialog;

	private EditText txtUUID;
	private EditText txtMajor;
	private EditText txtMinor;
	private AppCompatButton btnConfiguration;
	private AppCompatButton btnCancel;

	private String  uuid;
	private int     minor;
	private int     major;
	private BeaconManagerSingleton mSingleton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar must be removed before the dialog gets its content.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ibeacon_configuration_fragment, container, false);

		mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

		// widgets
		txtUUID = (EditText) view.findViewById(R.id.txtBeaconUUID);
		txtMajor = (EditText) view.findViewById(R.id.txtBeaconMajor);
		txtMinor = (EditText) view.findViewById(R.id.txtBeaconMinor);
		btnConfiguration = (AppCompatButton) view.findViewById(R.id.btnIBeaconConfiguration);
		btnConfiguration.setOnClickListener(this);
		btnCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		txtUUID.setText(uuid);
		// Major and minor start at 0 when setData was never called.
		txtMajor.setText(String.valueOf(major));
		txtMinor.setText(String.valueOf(minor));

		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfiguration) {
			// The cast runs before any parsing, so it must succeed even when the input turns out
			// invalid.
			ConfigurableBeacon beacon = ((ConfigurableBeacon) mSingleton.getCurrentBeacon());
			// UUID.fromString throws IllegalArgumentException and Integer.parseInt throws
			// NumberFormatException (an IllegalArgumentException) on malformed or empty text. All
			// three are parsed before anything is set, so such text is reported and writes nothing.
			UUID beaconUuid;
			int beaconMajor;
			int beaconMinor;
			try {
				beaconUuid = UUID.fromString(txtUUID.getText().toString());
				beaconMajor = Integer.parseInt(txtMajor.getText().toString());
				beaconMinor = Integer.parseInt(txtMinor.getText().toString());
			} catch (IllegalArgumentException e) {
				Toast.makeText(getActivity(), "Invalid UUID, major or minor...", Toast.LENGTH_SHORT).show();
				return;
			}
			// The UUID is set before major and minor; both calls happen only after all three
			// values parsed.
			beacon.setIBeaconUUID(beaconUuid);
			beacon.setIBeaconMajorMinor(beaconMajor, beaconMinor);
			// Indeterminate; it stays until onDismiss closes it along with this dialog.
			mProgressDialog = ProgressDialog.show(getActivity(), "", "Writing IBeacon configuration...", true);
		}
		else if (v == btnCancel) {
			this.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Null when nothing was written before the dialog closed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Only stores the values, which onCreateView reads, so it must be called before show. For
	 * example, setData(null, 1, 2) fills a random UUID, "1" and "2".
	 */
	public void setData(String uuid, int major, int minor)
	{
		// no UUID given: fall back to a random one
		this.uuid = uuid == null || uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;

		this.major = major;
		this.minor = minor;
	}


}
