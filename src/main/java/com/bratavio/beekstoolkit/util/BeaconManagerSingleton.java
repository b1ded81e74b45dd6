/*
 * Holds one process-wide beacon session: a beacon manager built on first request, the chosen
 * beacon, a status text, a connected flag and a count of firmware update attempts. Callers pick a
 * beacon with setCurrentBeacon; the typed getters and hasBeaconType then inspect it, and each
 * typed getter returns null when the stored beacon has another type. Status and connection changes
 * go to every registered listener in registration order, and registering returns the last value
 * set. updateFirmware reads an image from the app assets, chosen by the sBeacon's device type, and
 * passes its bytes to that beacon.
 */
package com.bratavio.beekstoolkit.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.domainobjects.Beacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneTLMBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneUIDBeacon;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.domainobjects.IBeacon;
import com.bratavio.beeks.sdk.domainobjects.MotionBeacon;
import com.bratavio.beeks.sdk.domainobjects.SBeacon;
import com.bratavio.beeks.sdk.util.BeaconManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BeaconManagerSingleton {

    // singleton instance
    private static BeaconManagerSingleton mSingleton = null;

    // beaconManger instance
    private static BeaconManager mManager;

    public interface StatusListener {
        void statusChanged(String status);
    }

    public interface ConnectedListener {
        void connectionChanged(boolean connected);
    }

    /**
     * Listeners are only ever added, never removed, so each one keeps getting calls for the life
     * of the instance.
     */
    private List<StatusListener> mStatusListeners = new ArrayList<StatusListener>();
    private List<ConnectedListener> mConnectedListener = new ArrayList<ConnectedListener>();

    private String mStatus;
    private Beacon mCurrentBeacon;
    private boolean mConnected;

    /**
     * Goes up by one on each updateFirmware call and back to zero on an IOException there, on
     * setUpdatedFirmwareSuccessful or on resetUpdateCount; two calls with no reset in between give
     * 2.
     */
    private int mUpdateCount = 0;

    private BeaconManagerSingleton() {

    }

    /**
     * The context passed on the first call builds the manager; contexts passed on later calls are
     * ignored.
     */
    public static BeaconManagerSingleton getSingleton(Context context) {
        if (mSingleton == null) {
            mSingleton = new BeaconManagerSingleton();
            mManager = new BeaconManager(context);
        }
        return mSingleton;
    }

    public BeaconManager getManager() {
        return mManager;
    }

    public Beacon getCurrentBeacon() {
        return mCurrentBeacon;
    }

    /**
     * A beacon must have been set before this or any sibling typed getter is called, since each
     * reads its type.
     */
    public MotionBeacon getCurrentMotionBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.MOTION ? (MotionBeacon) mCurrentBeacon : null;
    }

    public SBeacon getCurrentSBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.S_BEACON ? (SBeacon) mCurrentBeacon : null;
    }

    public IBeacon getCurrentIBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.I_BEACON ? (IBeacon) mCurrentBeacon : null;
    }

    public EddystoneURLBeacon getCurrentEddystoneUrlBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.EDDYSTONE_URL_BEACON ? (EddystoneURLBeacon) mCurrentBeacon : null;
    }

    public EddystoneUIDBeacon getCurrentEddystoneUIDBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.EDDYSTONE_UID_BEACON ? (EddystoneUIDBeacon) mCurrentBeacon : null;
    }

    public EddystoneTLMBeacon getCurrentEddystoneTLMBeacon() {
        return mCurrentBeacon.getBeaconType() == BeaconType.EDDYSTONE_TLM_BEACON ? (EddystoneTLMBeacon) mCurrentBeacon : null;
    }

    public boolean hasBeaconType(BeaconType beaconType) {
        return (mSingleton.getCurrentBeacon().getBeaconType() == beaconType);
    }

    public void setCurrentBeacon(Beacon beacon) {
        this.mCurrentBeacon = beacon;
    }

    public void setBeaconStatus(String status) {
        mStatus = status;
        for (StatusListener cListener : mStatusListeners) {
            cListener.statusChanged(status);
        }
    }

    /**
     * Returns the status last set, which is null until setBeaconStatus is first called, so a new
     * listener can show the current state without waiting for a change.
     */
    public String addStatusListener(StatusListener cListener) {
        mStatusListeners.add(cListener);
        return mStatus;
    }

    /**
     * Returns the current flag, false until setConnected is first called.
     */
    public boolean addConnectedListener(ConnectedListener cListener) {
        mConnectedListener.add(cListener);
        return mConnected;
    }

    public void setConnected(boolean flag) {
        mConnected = flag;
        for (ConnectedListener cListener : mConnectedListener) {
            cListener.connectionChanged(flag);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns true once the try block finishes, whether or not an image was sent; only an
     * IOException while opening or reading the asset gives false.
     */
    public boolean updateFirmware(Activity activity) {
        boolean flag = false;
        mUpdateCount++;
        byte[] data = null;
        try {
            String filename = "";
            Log.e("Detail", "Device type:" + getCurrentSBeacon().getDeviceType());
            // pick the firmware image bundled in assets for this device type
            switch (getCurrentSBeacon().getDeviceType()) {
                case 255:
                    filename = "bleTag_enc_363.bin";
                    break;

                case 1:
                    filename = "bleTag_enc_363.bin";
                    break;

                case 2:
                    filename = "bleTag27_enc_363.bin";
                    break;

                case 34:
                    filename = "bleTag_cc_27_nl_enc_371.bin";
                    break;

                case 35:
                    filename = "bleTag_cc_27_nl_enc_371.bin";
                    break;
            }

            if (!filename.isEmpty()) {
                InputStream is = activity.getAssets().open(filename);
                // The array is sized from available(), and a single read fills it.
                int size = is.available();
                data = new byte[size];
                is.read(data);
                is.close();
                getCurrentSBeacon().updateFirmware(data);
            }
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
            mUpdateCount = 0;
        }
        return flag;
    }

    public void setUpdatedFirmwareSuccessful() {
        mUpdateCount = 0;
    }

    public int getUpdateCount() {
        return mUpdateCount;
    }

    public void resetUpdateCount() {
        mUpdateCount = 0;
    }

    /**
     * A null or unlisted type yields "unknown"; for example CONFIGURABLE_BEACON gives
     * "configurable" and MOTION gives "Motion".
     */
    public static String convertBeaconTypeToString(BeaconType beaconType) {
        String type = "unknown";
        if (beaconType != null) {
            switch (beaconType) {
                case S_BEACON:
                    type = "sBeacon";
                    break;
                case I_BEACON:
                    type = "iBeacon";
                    break;
                case CONFIGURABLE_BEACON:
                    type = "configurable";
                    break;
                case EDDYSTONE_UID_BEACON:
                    type = "Eddystone UID";
                    break;
                case EDDYSTONE:
                    type = "Eddystone";
                    break;
                case EDDYSTONE_TLM_BEACON:
                    type = "Eddystone TLM";
                    break;
                case EDDYSTONE_URL_BEACON:
                    type = "Eddystone URL";
                    break;
                case MOTION:
                    type = "Motion";
                    break;
                default:
                    type = "unknown";
                    break;
            }
        } else {
            type = "unknown";
        }
        return type;
    }
}
