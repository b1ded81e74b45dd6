package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Reads the beacon's status (opcode 0x03): battery, temperature, sId, firmware revision and device
 * type. A default request ends the connection's setup: it keeps the device type in the thread and
 * broadcasts CONNECTION_IS_READY instead of the status.
 */
public class Status extends Command {

    private boolean defaultRequest = false;

    public Status(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(new byte[]{0x03}, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);

        if (!defaultRequest) {
            broadcast(replyIntent(BroadcastIntentType.STATUS, 0x03, value, false));
        } else {
            if (isReply(value, 0x03)) {
                beaconConfigurationThread.setDeviceType(value[19] & 0xFF);
            }

            Intent connectionReady = new Intent(broadcastActionString);
            connectionReady.putExtra(INTENT_TYPE, BroadcastIntentType.CONNECTION_IS_READY);
            broadcast(connectionReady);
        }
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
