/*
 * Shows the current SBeacon's ID, temperature, battery voltage and firmware revision, and offers
 * advanced configuration and a firmware update. onCreateView fills ID, battery and temperature
 * from the singleton's current SBeacon, so one must be set before the view is created. The
 * firmware revision, and later battery and temperature values, arrive through the public setters.
 * The firmware revision decides whether the update button is shown, and the last revision checked
 * is kept for setButtonVisibility. A firmware update opens a progress dialog that stays until
 * dismissDialog is called.
 */
package com.bratavio.beekstoolkit.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;
import com.crashlytics.android.Crashlytics;

public class SBeaconDetailsFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTextBeaconId;
    private TextView mTextBeaconTemperature;
    private TextView mTextBeaconBatteryVoltage;
    private TextView mTextBeaconFirmware;
    private BeaconManagerSingleton mSingleton;
    private AppCompatButton mButtonAdvancedConfiguration;
    private AppCompatButton mButtonUpdateFirmware;
    private AdvancedSettingBeaconConfigurationFragment mAdvancedSettingBeaconConfigurationFragment;
    private ProgressDialog mProgressDialog;
    private int mFirmware;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_details_s_beacon_fragment,container,false);
        ((TextView)view.findViewById(R.id.header)).setText("SBeacon");
        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());
        LinearLayout beaconContainer = (LinearLayout) view.findViewById(R.id.beacon_container);
        mTextBeaconId = addTextView(beaconContainer,inflater,"ID");
        mTextBeaconTemperature = addTextView(beaconContainer,inflater,"TEMPERATURE");
        mTextBeaconBatteryVoltage = addTextView(beaconContainer,inflater,"BATTERY VOLTAGE");
        mTextBeaconFirmware = addTextView(beaconContainer,inflater,"FIRMWARE REVISION");
        // The current SBeacon must be non-null here and in the two calls below; this method does
        // not check it.
        mTextBeaconId.setText(mSingleton.getCurrentSBeacon().getsId());

        mButtonAdvancedConfiguration =  (AppCompatButton) view.findViewById(R.id.btnWriteSBeaconAdvancedConfiguration);
        mButtonUpdateFirmware = (AppCompatButton) view.findViewById(R.id.update_firmware);
        mButtonAdvancedConfiguration.setOnClickListener(this);
        mButtonUpdateFirmware.setOnClickListener(this);

        setBatteryText(String.valueOf(mSingleton.getCurrentSBeacon().getBattery()));
        setTemperatureText(String.valueOf(mSingleton.getCurrentSBeacon().getTemperatureFromScanRecord()));

        return view;
    }

    public void setBatteryText(String battery){
        if(mTextBeaconBatteryVoltage!=null) {
            // The unit is appended here, so callers pass the bare number as text, e.g. "3.0" is
            // shown as "3.0 V".
            mTextBeaconBatteryVoltage.setText(battery+" V");
        }
    }

    public void setTemperatureText(String temperature){
        if(mTextBeaconTemperature!=null) {
            mTextBeaconTemperature.setText(temperature+" °C");
        }
    }

    public void setFirmwareText(int firmware){
        if(mTextBeaconFirmware!=null) {
            mTextBeaconFirmware.setText(""+firmware);
            // Records the revision as a Crashlytics custom key, so crash reports show which
            // firmware the beacon reported.
            Crashlytics.setString("Firmware Revision",String.valueOf(firmware));
            // Example: revision 370 shows the update button, while 371 or 0 hides it; this check
            // also stores the revision in mFirmware.
            int visibility = isFirmwareUpToDate(firmware)?View.GONE:View.VISIBLE;
            mButtonUpdateFirmware.setVisibility(visibility);
        }
    }

    public void setButtonVisibility(int visible){
        if(mButtonAdvancedConfiguration!=null) {
            mButtonAdvancedConfiguration.setVisibility(visible);
            // The update button follows the advanced button, except that a request to show it
            // becomes GONE when the stored revision is up to date. Before any revision was set,
            // mFirmware is 0, which counts as up to date, so the update button stays hidden.
            visible = visible==View.VISIBLE && isFirmwareUpToDate()?View.GONE:visible;
            mButtonUpdateFirmware.setVisibility(visible);
        }
    }


    private boolean isFirmwareUpToDate() {
        return isFirmwareUpToDate(mFirmware);
    }

    private boolean isFirmwareUpToDate(int firmwareRevision) {
        // Every check overwrites mFirmware, so the no-argument overload re-checks the last
        // revision passed in.
        mFirmware = firmwareRevision;
        // Revision 0 is accepted as up to date along with any revision of 371 or more.
        return firmwareRevision>=371 || firmwareRevision==0;
    }

    @Override
    public void onClick(View v){
        if(mSingleton.isConnected()) {
            if (v == mButtonAdvancedConfiguration) {
                mAdvancedSettingBeaconConfigurationFragment = new AdvancedSettingBeaconConfigurationFragment();
                mAdvancedSettingBeaconConfigurationFragment.setData((byte) 1);
                mAdvancedSettingBeaconConfigurationFragment.show(getFragmentManager(), "sconfiguration");
            } else if (v == mButtonUpdateFirmware) {
                // The singleton's update count is reset before each update the user starts from
                // this button.
                mSingleton.resetUpdateCount();
                updateFirmware();
            }
        }else if(getActivity()!=null){
            Toast.makeText(getActivity(),"Not connected to a beacon...", Toast.LENGTH_SHORT).show();
        }
    }

    public void updateFirmware(){
        // Only one progress dialog exists at a time; a repeated call reuses the one already
        // showing and calls the singleton's update again.
        if(mProgressDialog==null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Reading firmware file ...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        // Otherwise the progress dialog stays until dismissDialog is called. On failure it is
        // closed and a toast is shown.
        if(!mSingleton.updateFirmware(getActivity())) {
            dismissDialog();
            Toast.makeText(getActivity(),"failed to read the firmware file...", Toast.LENGTH_SHORT).show();
        }
    }

    public void dismissDialog(){
        if(mProgressDialog!=null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next updateFirmware create and show a new dialog.
            mProgressDialog = null;
        }

        // The advanced settings dialog is closed here too; its reference is not cleared.
        if(mAdvancedSettingBeaconConfigurationFragment!=null){
            mAdvancedSettingBeaconConfigurationFragment.dismiss();
        }
    }
}
