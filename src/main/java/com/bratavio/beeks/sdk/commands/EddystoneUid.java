/*
 * Reads or writes the beacon's Eddystone UID. The caller picks the mode with setGetRequestMode
 * and, for a write, supplies the UID with setUid before execute. The reply from the base class's
 * write and read-back is broadcast raw, checked against opcode 0x12.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Reads ([12]) or writes ([12, namespace 10 bytes, instance 6 bytes]) the beacon's Eddystone UID;
 * the reply carries the 16 bytes after its opcode.
 */
public class EddystoneUid extends Command implements GetSupported {

    /**
     * Defaults to write mode, so a read needs setGetRequestMode(true) first.
     */
    private boolean getRequest = false;
    private byte[] uid;

    public EddystoneUid(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (getRequest) {
            sendRequest(new byte[]{0x12}, gatt);
        } else {
            // 17 bytes: the opcode plus the 16 UID bytes. A uid longer than 16 bytes throws
            // BufferOverflowException, and a shorter one leaves zero bytes at the end.
            sendRequest(ByteBuffer.allocate(17).put((byte) 0x12).put(uid).array(), gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // SET_OPERATION is the inverse of the read mode, so a read reports false and a write true.
        broadcast(replyIntent(BroadcastIntentType.BEACON_ADV_EDDYSTONE_UID, 0x12, readCharacteristicValue(bluetoothGattCharacteristic), !getRequest));
    }

    /**
     * @param uid namespace (10 bytes) followed by instance (6 bytes)
     */
    public void setUid(byte[] uid) {
        this.uid = uid;
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
