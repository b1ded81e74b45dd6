package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Reads ([10, 00]) or writes ([10, 01, uuid]) the UUID the beacon advertises in its iBeacon frame;
 * the reply repeats the sub-command and carries the UUID, 16 bytes big-endian.
 */
public class IBeaconUuid extends Command implements GetSupported {

    private boolean getRequest = false;
    private byte[] uuid;

    public IBeaconUuid(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (getRequest) {
            sendRequest(new byte[]{0x10, 0x00}, gatt);
        } else {
            sendRequest(ByteBuffer.allocate(18).put((byte) 0x10).put((byte) 0x01).put(uuid).array(), gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        broadcast(replyIntent(BroadcastIntentType.BEACON_ADV_UUID, 0x10, readCharacteristicValue(bluetoothGattCharacteristic), !getRequest));
    }

    /**
     * @param uuid the UUID's 16 bytes, most significant first
     */
    public void setUuid(byte[] uuid) {
        this.uuid = uuid;
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
