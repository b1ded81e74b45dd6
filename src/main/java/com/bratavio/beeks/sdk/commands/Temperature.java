/*
 * Requests the beacon's temperature with a single opcode byte and broadcasts the raw reply once
 * the base class has read it back.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Reads the beacon's temperature (opcode 0x04; the reply holds it as an int16 in 0.25 °C units,
 * little-endian at bytes 2..3).
 */
public class Temperature extends Command {

    public Temperature(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(new byte[]{0x04}, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // The reply is not decoded here. RETURNING_VALUE carries the raw bytes,
        // RETURNING_COMMAND_CORRECT shows whether the first byte is 0x84, and SET_OPERATION is
        // false.
        broadcast(replyIntent(BroadcastIntentType.TEMPERATURE, 0x04, readCharacteristicValue(bluetoothGattCharacteristic), false));
    }
}
