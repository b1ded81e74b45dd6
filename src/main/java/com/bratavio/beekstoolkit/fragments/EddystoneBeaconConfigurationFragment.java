/*
 * Dialog that edits the Eddystone UID and URL of the beacon currently held by the shared manager.
 * setData must be called before the dialog is shown, because onCreateView copies those values into
 * the text fields. On confirm, the UUID text is split into a 10-byte namespace and a 6-byte
 * instance id, both values are passed to the current beacon, cast to ConfigurableBeacon, and a
 * progress dialog is shown. The progress dialog closes only when this dialog is dismissed, whether
 * by cancel or by the caller.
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

import java.nio.ByteBuffer;
import java.util.UUID;

public class EddystoneBeaconConfigurationFragment extends DialogFragment implements View.OnClickListener {

	private ProgressDialog mProgressDialog;
	private EditText       txtUUID;
	private EditText       txtURL;
	private AppCompatButton btnConfiguration;
	private AppCompatButton mCancel;
	private String         uuid;
	private String         URL;
	private BeaconManagerSingleton mSingleton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar must be removed before the dialog gets its content, which is why it is
		// done here rather than in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.eddystone_beacon_configuration_fragment, container, false);

		mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());

		// widgets
		txtUUID = (EditText) view.findViewById(R.id.txtBeaconEddystoneUUID);
		txtURL = (EditText) view.findViewById(R.id.txtBeaconEddystoneURL);
		txtUUID.setText(uuid);
		txtURL.setText(URL);

		btnConfiguration = (AppCompatButton) view.findViewById(R.id.btnIBeaconConfiguration);
		btnConfiguration.setOnClickListener(this);
		mCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
		mCancel.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfiguration) {
			// The text must be a UUID in standard form. UUID.fromString throws
			// IllegalArgumentException otherwise, which is reported and writes nothing.
			UUID uid;
			try {
				uid = UUID.fromString(txtUUID.getText().toString());
			} catch (IllegalArgumentException e) {
				Toast.makeText(getActivity(), "Invalid UUID...", Toast.LENGTH_SHORT).show();
				return;
			}

			// ByteBuffer is big-endian by default, so the 16 bytes follow the UUID text. For
			// example, 00112233-4455-6677-8899-aabbccddeeff gives the namespace 00 11 22 33 44 55
			// 66 77 88 99 and the instance id aa bb cc dd ee ff.
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.putLong(uid.getMostSignificantBits());
			byteBuffer.putLong(uid.getLeastSignificantBits());

			// Writing left the position at 16; rewinding makes the reads below start at byte 0.
			byteBuffer.rewind();

			// first 10 bytes are the namespace, last 6 the instance id
			byte[] nameSpace = new byte[10];
			byteBuffer.get(nameSpace, 0, 10);

			byte[] instanceId = new byte[6];
			byteBuffer.get(instanceId, 0, 6);

			((ConfigurableBeacon) mSingleton.getCurrentBeacon()).setEddystoneUID(nameSpace, instanceId);
			((ConfigurableBeacon) mSingleton.getCurrentBeacon()).setEddystoneUrl(txtURL.getText().toString());
			// Indeterminate; it stays open until onDismiss closes it, which happens when this
			// dialog is dismissed.
			mProgressDialog = ProgressDialog.show(getActivity(), "", "Writing EddystoneBeacon configuration...", true);
		}
		else if (v == mCancel)
		{
			this.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Null when the dialog is cancelled before anything was written.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Only stores the values; they reach the fields in onCreateView, so this must come before
	 * show.
	 */
	public void setData(String URL, String uuid)
	{
		this.URL = URL;
		this.uuid = uuid;
	}
}
