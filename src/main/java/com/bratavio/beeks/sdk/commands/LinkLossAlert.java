package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Sets the alert the beacon gives when the link is lost: opcode 0x02 plus a level byte, broadcast
 * as ALERT like Alert's one-shot alert.
 */
public class LinkLossAlert extends Command {

    private byte alertLevel;

    public LinkLossAlert(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(new byte[]{0x02, alertLevel}, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        broadcast(replyIntent(BroadcastIntentType.ALERT, 0x02, readCharacteristicValue(bluetoothGattCharacteristic), true));
    }

    public void setAlertLevel(byte alertLevel) {
        this.alertLevel = alertLevel;
    }
}
