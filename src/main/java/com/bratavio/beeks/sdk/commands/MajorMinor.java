/*
 * Reads or writes the major and minor values of the beacon's iBeacon frame. The mode comes from
 * setGetRequestMode, and the values from setMajor and setMinor before execute. The read-back reply
 * is broadcast raw, with the opcode check on 0x11.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Reads ([11, 00]) or writes ([11, 01, major, minor], big-endian 16-bit values) the major and minor
 * of the beacon's iBeacon frame.
 */
public class MajorMinor extends Command implements GetSupported {

    /**
     * Defaults to write mode, so a read needs setGetRequestMode(true) first.
     */
    private boolean getRequest = false;
    private int major;
    private int minor;

    public MajorMinor(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (getRequest) {
            sendRequest(new byte[]{0x11, 0x00}, gatt);
        } else {
            // 6 bytes, big-endian as ByteBuffer's default. Each int is cut to its low 16 bits, so
            // 65535 goes out as FF FF and 70000 as 11 70.
            sendRequest(ByteBuffer.allocate(6).put((byte) 0x11).put((byte) 0x01).putShort((short) major).putShort((short) minor).array(), gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // SET_OPERATION is false for a read and true for a write.
        broadcast(replyIntent(BroadcastIntentType.BEACON_ADV_MAJOR_MINOR, 0x11, readCharacteristicValue(bluetoothGattCharacteristic), !getRequest));
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
