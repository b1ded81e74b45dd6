/*
 * Connects an app to a bound beacon-configuration service. Public methods pass reads, writes,
 * connection requests, alerts and firmware images to the service binder. Replies come back as
 * broadcasts, and one receiver decodes them into listener callbacks. start must run first: it
 * binds the service, and the binder is stored and the receiver registered only once the binding
 * arrives, so calls made before then do nothing and raise no error. The listener, the last
 * connected device and a few status flags live in one shared instance. Each reply carries a type,
 * a set-or-read flag, a success flag and usually a byte payload, which is parsed at fixed offsets
 * for each type.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;
import com.bratavio.beeks.sdk.parameters.AccelerometerParameters;
import com.bratavio.beeks.sdk.parameters.IntervalTxPowerParameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Shared through a static field. Each instance owns its own receiver and service connection, but
 * the listener field holds only one listener, so callbacks go to whichever listener was set last.
 */
public class BeaconConfigurationHelper {
    /**
     * Created on first use by start or getInstance, whichever runs first, and reused afterwards.
     */
    private static BeaconConfigurationHelper mBeaconConfigurationHelper;
    /**
     * Set by start before bindService, so it is already set when onServiceConnected registers the
     * receiver with it.
     */
    private Context mContext;
    /**
     * Null until the first connect or connectWithPassword call; each later call replaces it, so
     * only the latest device is remembered.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Every forwarding method
     * checks it and does nothing while it is null.
     */
    private IBeaconConfigurationService mIBeaconConfigurationService;
    /**
     * Null is allowed. Every callback site checks it first, so replies that arrive with no
     * listener set are dropped.
     */
    private BeaconConfigurationListener mBeaconConfigurationListener;
    private BluetoothManager mBluetoothManager;

    /**
     * Follows the binding state through the connection callbacks; within this class only the
     * getter reads it.
     */
    private boolean serviceConnected = false;
    /**
     * Stops registerReceiver from adding the same receiver again after a rebind. Nothing in this
     * class resets it.
     */
    private boolean registeredReceivers = false;
    /**
     * The intent action the receiver's filter matches. A broadcast sent with any other action is
     * not delivered to the receiver.
     */
    private String key = "key";

    /**
     * Changed only through its setter. The receiver reads a separate AUTHENTICATED extra rather
     * than this field.
     */
    private boolean authenticated = false;
    public static final String TAG = BeaconConfigurationHelper.class.getSimpleName();

    /**
     * Set only through the public setter. The receiver clears it when it handles
     * GATT_CONNECTION_LOST_ERROR.
     */
    private boolean firmwareUpdating = false;

    /**
     * Binding callbacks for the service bound in start. Android calls them on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // asInterface returns the local object when the binder is in the same process and a
            // proxy otherwise, so the same calls work in both cases.
            mIBeaconConfigurationService = IBeaconConfigurationService.Stub.asInterface(service);
            // Registration waits until a service that sends replies is bound. mContext was already
            // set by start, which registration needs.
            registerReceiver();

            // The flag is set last, after the binder and the receiver are both ready.
            setServiceConnected(true);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            setServiceConnected(false);
            // With the binder cleared, every forwarding method does nothing until the system
            // rebinds. registeredReceivers stays true, so the receiver keeps listening meanwhile.
            mIBeaconConfigurationService = null;
        }
    };


    /**
     * Decodes every reply broadcast. The INTENT_TYPE extra selects the case, and SET_OPERATION
     * chooses between the set and read callbacks. RETURNING_COMMAND_CORRECT defaults to true in
     * most cases, so a reply without it counts as a success. Each parsing case catches its own
     * exceptions, for example from a payload too short for its reads, and turns them into that
     * case's failure callback.
     */
    private BroadcastReceiver programmerSdkBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a type skip the switch but still reach the disconnect check after
            // it.
            if (intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE") != null) {

                // When the flag is missing it reads as false, so the reply is reported through the
                // read callbacks.
                boolean setOperation = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);

                switch ((BroadcastIntentType) intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE")) {

                    // The ADV_RSP payload is read big-endian, ByteBuffer's default: two skipped
                    // bytes, the type, the non-connectable rate, one skipped byte, then the
                    // connectable rate, six bytes in all. For bytes 00 00 02 05 00 07 the type is
                    // 2, non-connectable 5 and connectable 7.
                    case BEACON_ADV_RSP:
                        // Three paths lead to the same failure callbacks: a false success flag, a
                        // missing payload, or an exception while parsing.
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.getShort();
                                    byte advertisementType = byteBuffer.get();
                                    byte nonConnectable = byteBuffer.get();
                                    byteBuffer.get();
                                    byte connectable = byteBuffer.get();
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            // The callback takes connectable before
                                            // non-connectable, the reverse of the payload order.
                                            mBeaconConfigurationListener.onSetFrameTypeConnectionRates(advertisementType, connectable, nonConnectable);
                                        } else {
                                            mBeaconConfigurationListener.onReadFrameTypeConnectionRates(advertisementType, connectable, nonConnectable);
                                        }
                                        // Returning here skips the disconnect check after the
                                        // switch. With no listener set, control falls through to
                                        // break and that check runs.
                                        return;
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            // Reached on any exception while reading, including
                            // BufferUnderflowException from a payload shorter than six bytes.
                            if (mBeaconConfigurationListener != null) {
                                if (setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetFrameTypeConnectionRates();
                                } else {
                                    mBeaconConfigurationListener.onFailedToReadFrameTypeConnectionRates();
                                }
                            }
                        }
                        break;

                    // This payload is little-endian: two skipped bytes and the type, then for the
                    // standard mode and then the energy-saving mode a 16-bit interval followed by
                    // a tx byte, eight bytes in all.
                    case BEACON_ADV_TX_INTERVAL:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.getShort();
                                    byte advertisementType = byteBuffer.get();
                                    short advInterval = byteBuffer.getShort();
                                    // The raw interval is divided by 1600 to give the reported
                                    // float. Bytes 40 06 read little-endian are 1600, which gives
                                    // 1.0; a raw 800 gives 0.5.
                                    float advRateStandard = advInterval / 1600.0f;
                                    byte txStandardMode = byteBuffer.get();

                                    // The local is reused for the energy-saving interval; the
                                    // standard rate was already computed from its earlier value.
                                    advInterval = byteBuffer.getShort();
                                    float advRateEnergySaving = advInterval / 1600.0f;
                                    byte txEnergySavingMode = byteBuffer.get();

                                    if(mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            // The callback lists energy-saving values before
                                            // standard ones, the reverse of the payload order.
                                            mBeaconConfigurationListener.onSetFrameTypeIntervalTxPower(advertisementType, txEnergySavingMode, txStandardMode, advRateEnergySaving, advRateStandard);
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadFrameTypeIntervalTxPower(advertisementType, txEnergySavingMode, txStandardMode, advRateEnergySaving, advRateStandard);
                                        }
                                        // As in the ADV_RSP case, this returns only when a
                                        // listener exists.
                                        return;
                                    }

                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                        }
                                    }
                                }
                            } else {

                                {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetFrameTypeIntervalTxPower();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadFrameTypeIntervalTxPower();
                                }
                            }
                        }
                        break;

                    // The whole payload becomes the URL string through the platform default
                    // charset, with no leading bytes skipped.
                    case BEACON_ADV_EDDYSTONE_URL:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    if(mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onSetEddystoneURL(new String(returningValue));
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadEddystoneURL(new String(returningValue));
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if(setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                    }
                                    else {
                                        mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetEddystoneURL();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadEddystoneURL();
                                }
                            }
                        }
                        break;

                    // Fresh arrays are made for each reply, so arrays a listener keeps are never
                    // overwritten by later replies.
                    case BEACON_ADV_EDDYSTONE_UID:
                        try {
                            byte[] namespace = new byte[10];
                            byte[] instanceID = new byte[6];

                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    // A 26-byte payload holds the namespace at offset 8 and the
                                    // instance at offset 18. Any other length is read from offsets
                                    // 1 and 11, which needs at least 17 bytes; a shorter payload
                                    // makes arraycopy throw, and the catch reports failure. Bytes
                                    // past the 10 and 6 copied are ignored.
                                    if(returningValue.length == 26) {
                                        System.arraycopy(returningValue, 8, namespace, 0, 10);
                                        System.arraycopy(returningValue, 18, instanceID, 0, 6);
                                    }
                                    else {
                                        System.arraycopy(returningValue, 1, namespace, 0, 10);
                                        System.arraycopy(returningValue, 11, instanceID, 0, 6);
                                    }


                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onSetEddystoneUID(namespace, instanceID);
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadEddystoneUID(namespace, instanceID);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetEddystoneUID();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadEddystoneUID();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if(setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetEddystoneUID();
                                    }
                                    else {
                                        mBeaconConfigurationListener.onFailedToReadEddystoneUID();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetEddystoneUID();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadEddystoneUID();
                                }
                            }
                        }
                        break;

                    // This payload is read big-endian: two skipped bytes, then two 16-bit values,
                    // so at least six bytes are needed.
                    case BEACON_ADV_MAJOR_MINOR:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.getShort();

                                    // Masking with 0xFFFF gives 0 to 65535. Bytes FF FF, read as
                                    // the short -1, become 65535, and 00 05 stays 5.
                                    int major = byteBuffer.getShort() & 0xFFFF;
                                    int minor = byteBuffer.getShort() & 0xFFFF;

                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onSetIBeaconMajorAndMinor(major, minor);
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadIBeaconMajorAndMinor(major, minor);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if(setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                    }
                                    else {
                                        mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetIBeaconMajorAndMinor();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadIBeaconMajorAndMinor();
                                }
                            }
                        }
                        break;

                    // Read big-endian: two skipped bytes, then the high 64 bits and the low 64
                    // bits, 18 bytes at least. This is the same layout setIBeaconUUID builds,
                    // after the two-byte prefix.
                    case BEACON_ADV_UUID:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.getShort();

                                    long mostSigID = byteBuffer.getLong();
                                    long leastSigID = byteBuffer.getLong();
                                    UUID uuid = new UUID(mostSigID, leastSigID);

                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onSetIBeaconUUID(uuid);
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadIBeaconUUID(uuid);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if(setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                    }
                                    else {
                                        mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetIBeaconUUID();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadIBeaconUUID();
                                }
                            }
                        }
                        break;

                    // Only set operations produce a callback here. A read reply produces only the
                    // hex log line, and only when a payload is present.
                    case ACCEL_CONFIG:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    if (mBeaconConfigurationListener != null && setOperation)
                                        mBeaconConfigurationListener.onSetAccelerometerConfiguration();
                                    // Logs the payload as hex with ",0x" between bytes, after any
                                    // callback has run.
                                    Log.e("Accel", EncryptUtilis.b2hexString(returningValue, 0, returningValue.length, ",0x"));
                                } else {
                                    if (mBeaconConfigurationListener != null && setOperation)
                                        mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                }
                            } else {
                                if (mBeaconConfigurationListener != null && setOperation)
                                    mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (mBeaconConfigurationListener != null && setOperation)
                                mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                        }
                        break;

                    // Handled exactly like ACCEL_CONFIG and reported through the same
                    // accelerometer callbacks.
                    case MOTION_CONFIGURATION:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    if (mBeaconConfigurationListener != null && setOperation)
                                        mBeaconConfigurationListener.onSetAccelerometerConfiguration();
                                    Log.e("Accel", EncryptUtilis.b2hexString(returningValue, 0, returningValue.length, ",0x"));
                                } else {
                                    if (mBeaconConfigurationListener != null && setOperation)
                                        mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                                }
                            } else {
                                if (mBeaconConfigurationListener != null && setOperation)
                                    mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (mBeaconConfigurationListener != null && setOperation)
                                mBeaconConfigurationListener.onFailedToSetAccelerometerConfiguration();
                        }
                        break;

                    // This payload is little-endian: one skipped byte and one skipped short, the
                    // disconnect interval, another skipped short, the timeout count, then a 32-bit
                    // energy-saving value, fifteen bytes in all.
                    case ADV_SETTINGS:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    byteBuffer.get();
                                    byteBuffer.getShort();

                                    short disconnectAdvInterval = byteBuffer.getShort();
                                    // The raw value is divided by 800: a raw 800 gives 1.0 and a
                                    // raw 1600 gives 2.0.
                                    float disconnectInterval = disconnectAdvInterval / 800.0f;

                                    byteBuffer.getShort();
                                    short disconnectTimeout = byteBuffer.getShort();
                                    // Both shorts are promoted to int and multiplied before the
                                    // division, so the reported timeout grows with the interval.
                                    // An interval of 800 and a count of 10 give 8000 / 800 = 10.0.
                                    float disconnectTimeOut = (disconnectAdvInterval * disconnectTimeout) / 800.0f;

                                    int energySavingTimeout = byteBuffer.getInt();
                                    // The 32-bit raw value is scaled the same way: 8000 gives
                                    // 10.0.
                                    float energySavingTimeOut = energySavingTimeout / 800.0f;

                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onSetAdvertisementSettings(disconnectInterval, disconnectTimeOut, energySavingTimeOut);
                                        }
                                        else {
                                            mBeaconConfigurationListener.onReadAdvertisementSettings(disconnectInterval, disconnectTimeOut, energySavingTimeOut);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if(setOperation) {
                                            mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                        }
                                        else {
                                            mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                        }

                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if(setOperation) {
                                        mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                    }
                                    else {
                                        mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                    }
                                }
                            }
                        } catch (Exception ex) {

                            if (mBeaconConfigurationListener != null) {
                                if(setOperation) {
                                    mBeaconConfigurationListener.onFailedToSetAdvertisementSettings();
                                }
                                else {
                                    mBeaconConfigurationListener.onFailedToReadAdvertisementSettings();
                                }
                            }
                        }
                        break;

                    // Only the success flag is reported; here it defaults to false, unlike the
                    // parsing cases. The set flag is ignored and no payload is read.
                    case PASSWORD_CHANGE:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onSetPassword(intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false));
                        }
                        break;

                    case CONNECTION_ALREADY_EXISTS:
                        if (mBeaconConfigurationListener != null) {
                            // Reported as it arrives; unlike the timeout and authentication cases,
                            // no disconnect follows.
                            mBeaconConfigurationListener.onConnectionExist();
                        }
                        break;
                    // Reports not connected and not authenticated, then asks the service to
                    // disconnect the device stored by the last connect call.
                    case CONNECTION_TIMEOUT:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(false, false);
                        }
                        disconnect(mBluetoothDevice);
                        break;
                    // Connected and authenticated; the link is left open.
                    case CONNECTION_IS_READY:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(true, true);
                        }

                        break;
                    // Connected but not authenticated. The link to the stored device is then torn
                    // down.
                    case AUTHENTICATION_FAILED:
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onConnect(true, false);
                        }
                        disconnect(mBluetoothDevice);
                        break;
                    // A present payload makes the reply a success, but the four reported values
                    // come from separate int extras, each -1 when missing. The payload bytes are
                    // never parsed.
                    case CON_SETTINGS:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    int smallestAcceptableInterval = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL", -1);
                                    int highestAcceptableInterval = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL", -1);
                                    int connectionLatency = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY", -1);
                                    int connectionLostTimeout = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT", -1);
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onReadConnectionSettings(smallestAcceptableInterval, highestAcceptableInterval, connectionLatency, connectionLostTimeout);
                                        } else {
                                            mBeaconConfigurationListener.onSetConnectionSettings(smallestAcceptableInterval, highestAcceptableInterval, connectionLatency, connectionLostTimeout);
                                        }
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        if (!setOperation) {
                                            mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                        } else {
                                            mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                        }
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    if (!setOperation) {
                                        mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                    } else {
                                        mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (mBeaconConfigurationListener != null) {
                                if (!setOperation) {
                                    mBeaconConfigurationListener.onFailedToReadConnectionSettings();
                                } else {
                                    mBeaconConfigurationListener.onFailedToSetConnectionSettings();
                                }
                            }
                        }
                        break;
                    // STATUS is read-only, so the set flag is ignored. All reads are absolute and
                    // little-endian, so the buffer position is irrelevant. They use bytes 1 to 3
                    // and 17 to 18, so the payload needs at least 19 bytes, or the catch reports
                    // failure.
                    case STATUS:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // Byte 1 is multiplied by 10 and added to 2600, and the result
                                    // is scaled by 0.001: a byte of 40 gives 3000, reported as
                                    // 3.0.
                                    float batteryVoltage = (2600 + ( 10 * byteBuffer.get(1)));       // Battery voltage
                                    batteryVoltage *= 0.001f;

                                    // The signed 16-bit value at offsets 2 and 3 is multiplied by
                                    // 0.25. Bytes 64 00 are 100, giving 25.0; bytes 9C FF are
                                    // -100, giving -25.0.
                                    float temperature =  byteBuffer.getShort(2) * 0.25f;             // Temperature
                                    // A raw short taken from offsets 17 and 18 and passed on
                                    // unscaled.
                                    short firmwareRevision =  byteBuffer.getShort(17);                // Firmware revision

                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onReadDeviceStatus(batteryVoltage, temperature, firmwareRevision);
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                                }
                            }
                        } catch (Exception ex) {
                            if (mBeaconConfigurationListener != null) {
                                mBeaconConfigurationListener.onFailedToReadDeviceStatus();
                            }
                        }
                        break;
                    // Decodes temperature the same way STATUS does, so a four-byte payload is
                    // enough.
                    case TEMPERATURE:
                        try {
                            boolean dataAvailable = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true);
                            if (dataAvailable) {
                                byte[] returningValue = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (returningValue != null) {
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(returningValue);
                                    // little-endian, as the status reply's temperature
                                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // Bytes 28 00 at offsets 2 and 3 are 40, giving 10.0.
                                    float temperature =  byteBuffer.getShort( 2 ) * 0.25f;             // Temperature

                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onReadTemperature(temperature);
                                    }
                                } else {
                                    if (mBeaconConfigurationListener != null) {
                                        mBeaconConfigurationListener.onFailedToReadTemperature();
                                    }
                                }
                            } else {
                                if (mBeaconConfigurationListener != null) {
                                    mBeaconConfigurationListener.onFailedToReadTemperature();
                                }
                            }
                        } catch (Exception ex) {
                            if (mBeaconConfigurationListener != null) {
                                mBeaconConfigurationListener.onFailedToReadTemperature();
                            }
                        }
                        break;
                    // Both GATT disconnection types report onDisconnect; only this one logs when
                    // no listener is set.
                    case DISCONNECTED_FROM_GATT_SERVER:
                        Log.e(TAG, "-> Disconnecting");
                        if(mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onDisconnect();
                        }
                        else {
                            Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
                        }
                        break;
                    case GATT_CONNECTION_LOST:
                        Log.e(TAG, "-> Disconnecting");
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onDisconnect();
                        }
                        break;
                    // The AUTHENTICATED extra, false when missing, decides whether a failed
                    // connect is reported before onDisconnect. An authenticated link gets
                    // onDisconnect only. The firmware-updating flag is cleared in both cases.
                    case GATT_CONNECTION_LOST_ERROR:
                        if (mBeaconConfigurationListener != null) {
                            boolean connected = intent.getBooleanExtra("AUTHENTICATED", false);
                            if (!connected) {
                                Log.e(TAG, "-> Connecting");
                                mBeaconConfigurationListener.onConnect(true, false);
                            }
                        } else {
                            Log.e(TAG, "Cannot notify onConnect BeaconConfigurationListener is not registered");
                        }
                        Log.e(TAG, "-> Disconnecting");
                        if (mBeaconConfigurationListener != null) {
                            mBeaconConfigurationListener.onDisconnect();
                        } else {
                            Log.e(TAG, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
                        }
                        // Goes through getInstance, which returns this receiver's owner whenever
                        // that owner was created by start or getInstance.
                        getInstance().setFirmwareUpdating(false);
                        break;
                    case FIRMWARE_UPDATE_PROGRESS:
                        if (mBeaconConfigurationListener != null) {
                            // Progress comes from a double extra and is 0 when the extra is
                            // missing.
                            mBeaconConfigurationListener.onUpdateFirmware(intent.getDoubleExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", 0));
                        }
                        break;
                    case FIRMWARE_UPDATE_DONE:
                        if (mBeaconConfigurationListener != null) {
                            // Completion is reported through the same progress callback as the
                            // value 100.0.
                            mBeaconConfigurationListener.onUpdateFirmware(100.0);
                        }
                        break;
                    case FIRMWARE_UPDATE_FAILS:
                        if (mBeaconConfigurationListener != null) {
                            // The error code comes from an int extra; 12289 is used when the extra
                            // is absent.
                            mBeaconConfigurationListener.onFailedToUpdateFirmware(intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", 12289));
                        }
                        break;
                    default:
                        break;
                }
            }

            // Handle disconnect
            try {
                // After the switch, any intent holding a BroadcastIntentType under this key also
                // reports onDisconnect. When the key holds an int, as CON_SETTINGS replies read
                // it, the cast throws and the catch ignores it.
                BroadcastIntentType broadcastIntentType = (BroadcastIntentType) intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT");
                if (broadcastIntentType != null) {
                    Log.e(TAG, "-> Disconnecting");
                    if (mBeaconConfigurationListener != null) {
                        mBeaconConfigurationListener.onDisconnect();
                    }
                }
            } catch (Exception ex) {

            }
        }
    };

    /**
     * Must run before any other method has an effect. It reuses the shared instance, refreshes its
     * context and calls bindService again on each call. Replies are heard only after
     * onServiceConnected registers the receiver.
     */
    public static void start(Context context) {
        if (mBeaconConfigurationHelper == null) {
            mBeaconConfigurationHelper = new BeaconConfigurationHelper();
        }

        // the application's context, which the helper may hold and stay bound and registered with
        mBeaconConfigurationHelper.mContext = context.getApplicationContext();
        Intent beaconConfigurationServiceIntent = new Intent(mBeaconConfigurationHelper.mContext, BeaconConfigurationService.class);
        // BIND_AUTO_CREATE has the system create the service if it is not running; the binder then
        // arrives asynchronously through mConnection.
        mBeaconConfigurationHelper.mContext.bindService(beaconConfigurationServiceIntent, mBeaconConfigurationHelper.mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * If start has not run, this creates an instance with no context or binder, and its methods do
     * nothing until start binds.
     */
    public static BeaconConfigurationHelper getInstance() {
        if (mBeaconConfigurationHelper == null) {
            mBeaconConfigurationHelper = new BeaconConfigurationHelper();
        }

        return mBeaconConfigurationHelper;
    }

    /**
     * Replaces any earlier listener, and null silences every callback. Set it before connect, or
     * replies such as CONNECTION_IS_READY that arrive first are dropped.
     */
    public void setBeaconConfigurationListener(BeaconConfigurationListener beaconConfigurationListener) {
        mBeaconConfigurationListener = beaconConfigurationListener;
    }

    /**
     * Returns at once. The outcome reaches the caller only as an onConnect or onConnectionExist
     * callback from the receiver. A RemoteException is printed and otherwise ignored.
     */
    public void connect(BluetoothDevice beacon, String beaconType, int timeout) {
        // the device that a timeout or a refused key disconnects
        mBluetoothDevice = beacon;
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.connectWithEncryptionUsingDefaultKey(beacon, beaconType, timeout);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty password falls back to the default-key connect. Otherwise a key is derived
     * from the password characters through EncryptUtilis.generateKey and passed to the service.
     * The catch covers any Exception, so if key derivation fails the error is printed and no
     * connect is attempted.
     */
    public void connectWithPassword(BluetoothDevice beacon, String beaconType, String password, int timeout) {
        mBluetoothDevice = beacon;
        if(password == null || password.isEmpty()) {
            connect(beacon, beaconType, timeout);
        }
        else {
            if(mIBeaconConfigurationService != null) {
                try {

                    byte[] encryptionKey = EncryptUtilis.generateKey(password.toCharArray(), new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
                    mIBeaconConfigurationService.connectWithEncryption(beacon, beaconType, timeout, encryptionKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The password string goes to the service as is. Its outcome can reach the caller only through
     * onSetPassword in the receiver's PASSWORD_CHANGE case.
     */
    public void setPassword(BluetoothDevice bluetoothDevice, String password) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setPassword(bluetoothDevice, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The whole image is passed in one call. Progress, completion and failure reach the listener
     * through the FIRMWARE_UPDATE cases. firmwareUpdating is not changed here.
     */
    public void updateFirmware(BluetoothDevice bluetoothDevice, byte[] fileBytes) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.updateFirmware(bluetoothDevice, fileBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a two-bit level: the buzzer adds 2 and the LED sets bit 0, so both give 3, the LED
     * alone 1 and the buzzer alone 2. Unlike alert, a level of 0 is still sent when both are
     * false. Note the argument order is buzzer then LED, the reverse of alert.
     */
    public void enableConnectionLossAlertSpeaker(BluetoothDevice beacon, boolean alertWithBuzzer, boolean alertWithLED) {
        byte alertLevel = 0;
        if(alertWithBuzzer) {
            alertLevel = 2;
        }

        if(alertWithLED) {
            alertLevel = (byte) (alertLevel | 0x01);
        }

        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setAlertForLinkLoss(beacon, alertLevel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same mapping through an else-if chain, so both flags give 3. A level of 0 is not
     * sent at all, so calling with both false does nothing.
     */
    public void alert(BluetoothDevice beacon, boolean alertWithLED, boolean alertWithBuzzer) {
        byte alertLevel = 0;
        if(alertWithBuzzer && alertWithLED) {
            alertLevel = 3;
        }
        else if(alertWithBuzzer) {
            alertLevel = 2;
        }
        else if(alertWithLED) {
            alertLevel = (byte) (alertLevel | 0x01);
        }

        if(alertLevel != 0) {
            if(mIBeaconConfigurationService != null) {
                try {
                    mIBeaconConfigurationService.setAlert(beacon, alertLevel);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only sends the request; the values arrive later through the receiver's CON_SETTINGS case.
     */
    public void readConnectionSettings(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getConnectionSettings(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void readBatteryPercentage(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getBatteryPercentage(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the TEMPERATURE case, which reports through onReadTemperature.
     */
    public void readTemperature(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getTemperature(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Packs the UUID as 16 big-endian bytes, high 64 bits first. UUID
     * 00112233-4455-6677-8899-aabbccddeeff becomes bytes 00 11 22 … ee ff in that order. A null
     * uuid throws NullPointerException, which the RemoteException catch does not take.
     */
    public void setIBeaconUUID(BluetoothDevice beacon, UUID uuid) {
        if(mIBeaconConfigurationService != null) {
            try {
                ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
                buf.putLong(uuid.getMostSignificantBits());
                buf.putLong(uuid.getLeastSignificantBits());
                mIBeaconConfigurationService.setIBeaconUuid(beacon, buf.array());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the BEACON_ADV_UUID case into a UUID.
     */
    public void readIBeaconUUID(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getIBeaconUUID(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both values are passed as ints with no range check here. A read-back masks each value to 0
     * to 65535.
     */
    public void setIBeaconMajorMinor(BluetoothDevice bluetoothDevice, int major, int minor) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setMajorMinor(bluetoothDevice, major, minor);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void readIBeaconMajorMinor(BluetoothDevice bluetoothDevice) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getMajorMinor(bluetoothDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Namespace bytes come first and instance bytes follow in a 16-byte buffer. Together they must
     * not exceed 16 bytes: a longer pair throws BufferOverflowException, which reaches the caller
     * because only RemoteException is caught. A shorter pair leaves zero bytes at the end.
     */
    public void setEddystoneUID(BluetoothDevice beacon, byte[] namespace, byte[] instanceID) {
        if(mIBeaconConfigurationService != null) {
            try {
                ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
                buf.put(namespace);
                buf.put(instanceID);
                mIBeaconConfigurationService.setEddystoneBeaconUID(beacon, buf.array());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the BEACON_ADV_EDDYSTONE_UID case, whose offsets depend on the
     * payload length.
     */
    public void readEddystoneUID(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getEddystoneBeaconUID(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL string goes to the service unchanged.
     */
    public void setEddystoneURL(BluetoothDevice beacon, String URL) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setEddystoneBeaconURL(beacon, URL);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void readEddystoneURL(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getEddystoneBeaconURL(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the STATUS case into battery voltage, temperature and firmware
     * revision.
     */
    public void readDeviceStatus(BluetoothDevice bluetoothDevice) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getStatus(bluetoothDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All five bytes are passed through unchanged, in the same order.
     */
    public void setCycleTxPower(BluetoothDevice bluetoothDevice, byte advType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setCycleTxPower(bluetoothDevice, advType, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The float intervals go to the service as given. In read replies the receiver divides the raw
     * interval by 1600, and energy-saving values come before standard ones, as in these arguments.
     */
    public void setIntervalTxPower(BluetoothDevice bluetoothDevice, byte txEnergySaving, byte txStandard, float advIntervalEnergySaving, float advIntervalStandard, byte advertisementType) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setIntervalTxPower(bluetoothDevice, txEnergySaving, txStandard, advIntervalEnergySaving, advIntervalStandard, advertisementType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The advertisement type selects which entry is read; the reply's type comes back in the first
     * callback argument.
     */
    public void readIntervalTxPower(BluetoothDevice bluetoothDevice, byte advertisementType) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.readIntervalTxPower(bluetoothDevice, advertisementType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nine accelerometer bytes are forwarded in order. Only set replies of type ACCEL_CONFIG or
     * MOTION_CONFIGURATION produce accelerometer callbacks.
     */
    public void setAccelConfig(BluetoothDevice bluetoothDevice, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setAccelConfig(bluetoothDevice, enableFlags, motionCfg, motionThr, motionDbn, transCfg, transThr, transDbn, rateCfg, advCycle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens both parameter objects into one call, interval and tx fields first, then the
     * accelerometer fields. Both objects must be non-null: a NullPointerException from a getter is
     * not caught, since only RemoteException is.
     */
    public void configureAccelerometer(BluetoothDevice bluetoothDevice, IntervalTxPowerParameters intervalTxPowerParameters, AccelerometerParameters accelerometerParameters) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.configureAccelerometer(
                        bluetoothDevice,
                        intervalTxPowerParameters.getTxEnergySaving(),
                        intervalTxPowerParameters.getTxStandard(),
                        intervalTxPowerParameters.getAdvRateEnergySaving(),
                        intervalTxPowerParameters.getAdvRateStandard(),
                        intervalTxPowerParameters.getAdvertisementType(),
                        accelerometerParameters.getEnableFlags(),
                        accelerometerParameters.getMotionCfg(),
                        accelerometerParameters.getMotionThr(),
                        accelerometerParameters.getMotionDbn(),
                        accelerometerParameters.getTransCfg(),
                        accelerometerParameters.getTransThr(),
                        accelerometerParameters.getTransDbn(),
                        accelerometerParameters.getRateCfg(),
                        accelerometerParameters.getAdvCycle()
                );
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller supplies the advertisement type. The scan-response byte is always 0, and any
     * Exception is caught.
     */
    public void setConnectionRates(byte advertisementType, BluetoothDevice bluetoothDevice, byte nonconnectable, byte connectable) {
        if(mIBeaconConfigurationService != null) {
            byte scanResponse = 0;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(bluetoothDevice, advertisementType, nonconnectable, connectable, scanResponse);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as setConnectionRates with the advertisement type fixed at 10.
     */
    public void setEddystoneURLBeaconConnectionRates(BluetoothDevice bluetoothDevice, byte nonconnectable, byte connectable) {
        if(mIBeaconConfigurationService != null) {
            byte advertisementType = 10;
            byte scanResponse = 0;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(bluetoothDevice, advertisementType, nonconnectable, connectable, scanResponse);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as setConnectionRates with the advertisement type fixed at 12.
     */
    public void setEddystoneUIDBeaconConnectionRates(BluetoothDevice bluetoothDevice, byte nonconnectable, byte connectable) {
        if(mIBeaconConfigurationService != null) {
            byte advertisementType = 12;
            byte scanResponse = 0;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(bluetoothDevice, advertisementType, nonconnectable, connectable, scanResponse);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as setConnectionRates with the advertisement type fixed at 2.
     */
    public void setIBeaconConnectionRates(BluetoothDevice bluetoothDevice, byte nonconnectable, byte connectable) {
        if(mIBeaconConfigurationService != null) {
            byte advertisementType = 2;
            byte scanResponse = 0;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(bluetoothDevice, advertisementType, nonconnectable, connectable, scanResponse);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as setConnectionRates with the advertisement type fixed at 1.
     */
    public void setSBeaconConnectionRates(BluetoothDevice bluetoothDevice, byte nonconnectable, byte connectable) {
        if(mIBeaconConfigurationService != null) {
            byte advertisementType = 1;
            byte scanResponse = 0;
            try {
                mIBeaconConfigurationService.setAdvRspTypes(bluetoothDevice, advertisementType, nonconnectable, connectable, scanResponse);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the BEACON_ADV_RSP case, which reads the type back from the payload.
     */
    public void readConnectionRates(BluetoothDevice beacon, byte advertisementType) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.getAdvRspTypes(beacon, advertisementType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply is decoded in the ADV_SETTINGS case, which divides the raw values by 800.
     */
    public void readAdvertisementSettings(BluetoothDevice bluetoothDevice) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.readAdvertisementSettings(bluetoothDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three floats go to the service as given; the read path reports raw values divided by
     * 800.
     */
    public void setAdvertisementSettings(BluetoothDevice bluetoothDevice, float disconnectInterval, float disconnectTimeOut, float energySavingTimeOut) {
        if(mIBeaconConfigurationService != null) {
            try {
                mIBeaconConfigurationService.setAdvertisementSettings(bluetoothDevice, disconnectInterval, disconnectTimeOut, energySavingTimeOut);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Also called by the receiver on a connection timeout or failed authentication. Nothing
     * happens without a binder. onDisconnect comes only later, from a disconnection broadcast.
     */
    public void disconnect(BluetoothDevice beacon) {
        if (mIBeaconConfigurationService != null) {
            try {
                Log.e("Helper", "Disconnecting");
                mIBeaconConfigurationService.disconnect(beacon);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike most methods, this is synchronous and returns the service's answer directly. It
     * returns 255 when unbound or when the remote call fails.
     */
    public int getDeviceType(BluetoothDevice beacon) {
        if(mIBeaconConfigurationService != null) {
            try {
                return mIBeaconConfigurationService.getDeviceType(beacon);
            } catch (RemoteException e) {
            }
        }

        return 255;
    }

    /**
     * Synchronous. Returns null when unbound or when the remote call fails, so callers must handle
     * null.
     */
    public DefaultSettings getDefaultSettings() {
        if(mIBeaconConfigurationService != null) {
            try {
                return mIBeaconConfigurationService.getDefaultSettings();
            } catch (RemoteException e) {
            }
        }

        return null;
    }

    //-----------------------------------------------------------------------------
    // registerReceiver
    //-----------------------------------------------------------------------------
    private void registerReceiver() {
        // registered once, as each further registration would hear every broadcast again
        if (registeredReceivers) {
            return;
        }
        registeredReceivers = true;
        // The filter matches only the action held in key; a broadcast with another action is not
        // delivered.
        IntentFilter programmerSdkIntentFilter = new IntentFilter(key);
        // From API 33 on, the exported flag is passed explicitly; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out. Earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(programmerSdkBroadcastReceiver, programmerSdkIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(programmerSdkBroadcastReceiver, programmerSdkIntentFilter);
        }
    }


    /**
     * A debug helper that logs every extra. Byte arrays are logged twice: once through
     * Arrays.toString and once through their default toString.
     */
    private void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                // This local shadows the key field inside the loop.
                String key = it.next();

                if (bundle.get(key) instanceof byte[]) {
                    Log.e("Byte[]", "[" + key + "=" + Arrays.toString((byte[]) bundle.get(key)) + "]");
                }

                Log.e("Data", "[" + key + "=" + bundle.get(key) + "]");
            }
        }
    }


    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * Public, so callers can overwrite the value the connection callbacks keep.
     */
    public void setServiceConnected(boolean serviceConnected) {
        this.serviceConnected = serviceConnected;
    }

    /**
     * Stored only for callers; nothing else in this class uses it.
     */
    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        this.mBluetoothManager = bluetoothManager;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    public void setFirmwareUpdating(boolean firmwareUpdating) {
        this.firmwareUpdating = firmwareUpdating;
    }
}
