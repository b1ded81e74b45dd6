/*
 * Sends an alert command to the beacon and reports whether the beacon accepted it. execute marks
 * the thread as waiting, subscribes to the write callback and writes the two-byte request [0x01,
 * alertLevel] to the IO characteristic. onCharacteristicWrite then requests a read of the same
 * characteristic, and onCharacteristicRead broadcasts the reply and releases the thread.
 * setAlertLevel should be called before execute; otherwise the level sent is 0.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

public class Alert extends Command implements OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Sent as given; no range check is applied.
     */
    private byte alertLevel;

    public Alert(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // tell thread to wait for BLE
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] payload;

        // The level travels unchanged as the second byte, so level 2 gives 01 02.
        payload = new byte[]{0x01, alertLevel};

        // subscribe to operation completed callback
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        super.writeToIOCharacteristic(payload, gatt);
    }

    /**
     * @param alertLevel level of the alert
     */
    public void setAlertLevel(byte alertLevel) {
        this.alertLevel = alertLevel;
    }

    /**
     * The read subscription is registered before the read is issued, so the reply reaches
     * onCharacteristicRead.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // subscribe to read event for writing this characteristic
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

        // retrieve the value written for this characteristic
        super.readIOCharacteristic(bluetoothGatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

        byte[] value = super.readCharacteristicValue(bluetoothGattCharacteristic);

        // The reply counts as correct only if a value came back and its first byte is 0x81, which
        // is the opcode 0x01 with bit 7 set.
        boolean correct = true;

        if (value == null) {
            correct = false;
        } else if (value[0] != (byte) 0x81) {
            correct = false;
        }

        // No SET_OPERATION extra is added, since this command has no get mode.
        Intent returningCommand = new Intent(broadcastActionString);

        returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BroadcastIntentType.ALERT);
        returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
        returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);

        // The broadcast goes out before the waiting flag is cleared, so the thread resumes only
        // after the result has been published.
        context.sendBroadcast(returningCommand);

        // command has been executed
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
