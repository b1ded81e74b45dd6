/*
 * Displays the x, y and z acceleration of the singleton's current motion beacon and keeps the
 * values refreshed. onCreateView creates the three rows. Only if a motion beacon exists does it
 * subscribe to that beacon's change events and fill the rows at once. Of the listener callbacks
 * only onRssiChanged is used, as a trigger to re-read all three axes, so the display updates as
 * often as RSSI changes are reported. Enter, exit and range changes are ignored.
 */
package com.bratavio.beekstoolkit.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavio.beeks.sdk.constants.Range;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.interfaces.OnBeaconChangeListener;
import com.bratavio.beekstoolkit.R;
import com.bratavio.beekstoolkit.util.BeaconManagerSingleton;

public class MotionFragment extends BaseFragment implements OnBeaconChangeListener {

    private TextView mxAxisAcceleration;
    private TextView myAxisAcceleration;
    private TextView mzAxisAcceleration;
    private BeaconManagerSingleton mSingleton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beacon_details_general_fragment,container,false);
        ((TextView)view.findViewById(R.id.header)).setText("Motion Beacon");
        mSingleton = BeaconManagerSingleton.getSingleton(getActivity().getApplicationContext());
        LinearLayout beaconContainer = (LinearLayout) view.findViewById(R.id.beacon_container);
        mxAxisAcceleration = addTextView(beaconContainer,inflater,"xAxis");
        myAxisAcceleration = addTextView(beaconContainer,inflater,"yAxis");
        mzAxisAcceleration = addTextView(beaconContainer,inflater,"zAxis");
        // Without a current motion beacon no listener is registered, so the rows stay empty for
        // the life of this view.
        if(mSingleton.getCurrentMotionBeacon()!=null){
            mSingleton.getCurrentMotionBeacon().addOnBeaconChangeListener(this);
            updateTextViews();
        }
        return view;
    }

    private void updateTextViews(){
        // Guards against a current beacon that is gone and against a callback arriving before
        // onCreateView has created the rows.
        if(mSingleton.getCurrentMotionBeacon()!=null && mxAxisAcceleration!=null) {
            mxAxisAcceleration.setText("" + mSingleton.getCurrentMotionBeacon().getxAxisAcceleration());
            myAxisAcceleration.setText("" + mSingleton.getCurrentMotionBeacon().getyAxisAcceleration());
            mzAxisAcceleration.setText("" + mSingleton.getCurrentMotionBeacon().getzAxisAcceleration());
        }
    }

    @Override
    public void onBeaconEnter(Beacon beacon) { }

    @Override
    public void onBeaconExit(Beacon beacon) { }

    @Override
    public void onRssiChanged(Beacon beacon, int rssi) {
        updateTextViews();
    }

    @Override
    public void onRangeChanged(Beacon beacon, Range range) { }
}
