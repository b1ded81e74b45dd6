/*
 * Shows the current iBeacon's UUID, major and minor, and opens dialogs to write its configuration.
 * onCreateView builds three rows and fills them from the singleton's current iBeacon if there is
 * one. It also registers the fragment as a connection listener, so connectionChanged shows the
 * button row only while connected. The public setters refresh the displayed values later, and
 * onClick reads those displayed values back to seed the write dialog, so the user edits what is on
 * screen. dismissDialogs closes the dialogs this fragment last opened.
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

import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

import java.util.UUID;

public class IBeaconDetailsFragment extends BaseFragment implements View.OnClickListener, BeaconManagerSingleton.ConnectedListener {
    private TextView mTextBeaconUUID;
    private TextView mTextBeaconMajor;
    private TextView mTextBeaconMinor;
    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;
    private IBeaconConfigurationFragment mIBeaconConfigurationFragment;
    private AppCompatButton mButtonWriteAdvancedConfiguration;
    private AppCompatButton mButtonWriteConfiguration;
    private LinearLayout layoutButtons;
    private BeaconManagerSingleton mSingleton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_details_i_beacon_fragment,container,false);
        ((TextView)view.findViewById(R.id.header)).setText("iBeacon");
        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());
        LinearLayout beaconContainer = (LinearLayout) view.findViewById(R.id.beacon_container);
        layoutButtons = (LinearLayout) view.findViewById(R.id.container_ibeacon_buttons);
        // Starts hidden; the call to connectionChanged at the end of onCreateView sets the real
        // state.
        layoutButtons.setVisibility(View.GONE);
        mTextBeaconUUID = addTextView(beaconContainer,inflater,"UUID");
        mTextBeaconMajor = addTextView(beaconContainer,inflater,"MAJOR");
        mTextBeaconMinor = addTextView(beaconContainer,inflater,"MINOR");

        // With no current iBeacon the rows stay empty, which onClick later reads as 0 for major
        // and minor.
        if(mSingleton.getCurrentIBeacon()!=null){
            mTextBeaconUUID.setText("" + mSingleton.getCurrentIBeacon().getUuid());
            mTextBeaconMajor.setText("" + mSingleton.getCurrentIBeacon().getMajor());
            mTextBeaconMinor.setText("" + mSingleton.getCurrentIBeacon().getMinor());
        }

        mButtonWriteAdvancedConfiguration =  (AppCompatButton) view.findViewById(R.id.btnWriteIBeaconAdvancedConfiguration);
        mButtonWriteConfiguration = (AppCompatButton) view.findViewById(R.id.btnWriteIBeaconConfiguration);
        mButtonWriteAdvancedConfiguration.setOnClickListener(this);
        mButtonWriteConfiguration.setOnClickListener(this);

        // addConnectedListener returns the connection state at registration, so the buttons match
        // it at once instead of waiting for the next change.
        boolean connected = mSingleton.addConnectedListener(this);
        connectionChanged(connected);

        return view;
    }

    @Override
    public void onClick(View v){
        // Clicks while disconnected are ignored; connectionChanged also hides the button row in
        // that state.
        if(mSingleton.isConnected()) {
            if (v == mButtonWriteConfiguration) {
                // A new dialog is created on every click and its reference replaces the previous
                // one, so dismissDialogs only reaches the most recent.
                mIBeaconConfigurationFragment = new IBeaconConfigurationFragment();
                // Major and minor are parsed back from the displayed text, which holds decimal
                // integers or, before any iBeacon was shown or read, nothing: then they are 0.
                String major = mTextBeaconMajor.getText().toString();
                String minor = mTextBeaconMinor.getText().toString();
                mIBeaconConfigurationFragment.setData(mTextBeaconUUID.getText().toString(),major.isEmpty() ? 0 : Integer.parseInt(major),minor.isEmpty() ? 0 : Integer.parseInt(minor));
                mIBeaconConfigurationFragment.show(getFragmentManager(), "Ibeacon");
            } else if (v == mButtonWriteAdvancedConfiguration) {
                mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
                // This fragment passes 2 to the same dialog to which SBeaconDetailsFragment passes
                // 1.
                mAdvancedSettingBeaconConfigurationFragment.setData((byte) 2);
                mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "iconfiguration");
            }
        }
    }

    /**
     * Call only after onCreateView, since the text views are assigned there; unlike setUUID it
     * does not check uuid for null.
     */
    public void setTextUuid(UUID uuid){
        Log.e("UUID", uuid.toString());
        mTextBeaconUUID.setText(uuid.toString());
    }

    public void setTextMajor(int major){
        mTextBeaconMajor.setText(String.valueOf(major));
    }

    public void setTextMinor(int minor){
        mTextBeaconMinor.setText(String.valueOf(minor));
    }

    /**
     * Called once from onCreateView and also as the ConnectedListener callback; true shows the
     * write buttons, false removes them from the layout.
     */
    @Override
    public void connectionChanged(boolean connection) {
        int visibility = connection?View.VISIBLE:View.GONE;
        layoutButtons.setVisibility(visibility);
    }

    /**
     * A dialog that was never opened is skipped; the references are not cleared here.
     */
    public void dismissDialogs() {
        if(mAdvancedSettingBeaconConfigurationFragment!=null){
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
        }

        if(mIBeaconConfigurationFragment!=null ){
            mIBeaconConfigurationFragment.dismiss();
        }
    }

    /**
     * Null-tolerant form of setTextUuid: a null UUID leaves the shown value unchanged.
     */
    public void setUUID(UUID uuid) {
        if(uuid!=null) {
            Log.e("UUID", uuid.toString());
            mTextBeaconUUID.setText(uuid.toString());
        }
    }

    /**
     * The check on mTextBeaconMajor makes this a no-op before onCreateView has created the rows;
     * minor is assigned there together with major, so it needs no check of its own.
     */
    public void setMajorAndMinor(int major,int minor) {
        if(mTextBeaconMajor!=null) {
            mTextBeaconMajor.setText(""+major);
            mTextBeaconMinor.setText(""+minor);
        }
    }

}
