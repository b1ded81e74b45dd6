package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * One operation on the connected beacon, run by the configuration thread. A command writes its
 * request to the IO characteristic, reads it back in the write callback, and in the read callback
 * broadcasts the reply (its first byte the request's opcode | 0x80) and frees the thread.
 * sendRequest, the read-back below, replyIntent and broadcast are that sequence for the commands that
 * need nothing more.
 */
public abstract class Command implements OnCharacteristicWrite, OnCharacteristicRead {

    public static final String INTENT_TYPE = "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE";
    public static final String RETURNING_COMMAND_CORRECT = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT";
    public static final String RETURNING_VALUE = "com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE";
    public static final String SET_OPERATION = "com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION";

    protected BeaconConfigurationThread beaconConfigurationThread;
    protected Context context;
    protected String broadcastActionString;

    public Command(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        this.beaconConfigurationThread = beaconConfigurationThread;
        this.context = context;
        this.broadcastActionString = broadcastActionString;
    }

    public abstract void execute(BluetoothGatt gatt);

    protected void writeToIOCharacteristic(byte[] payload, BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = beaconConfigurationThread.getIOCharacteristic();
        characteristic.setValue(payload);
        gatt.writeCharacteristic(characteristic);
    }

    protected void readIOCharacteristic(BluetoothGatt gatt) {
        gatt.readCharacteristic(beaconConfigurationThread.getIOCharacteristic());
    }

    protected byte[] readCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        return characteristic.getValue();
    }

    /**
     * Holds the thread, subscribes to the write callback and writes the request.
     */
    protected void sendRequest(byte[] request, BluetoothGatt gatt) {
        // tell thread to wait for BLE
        beaconConfigurationThread.setWaitingForBleCallback(true);

        // subscribe to operation completed callback
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        writeToIOCharacteristic(request, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // subscribe to read event for writing this characteristic
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

        // retrieve the value written for this characteristic
        readIOCharacteristic(bluetoothGatt);
    }

    /**
     * @return true when the reply answers the request with this opcode
     */
    protected static boolean isReply(byte[] value, int opcode) {
        return value != null && value[0] == (byte) (opcode | 0x80);
    }

    /**
     * The broadcast of the reply to the request with this opcode, as the helper's receiver reads it.
     */
    protected Intent replyIntent(BroadcastIntentType intentType, int opcode, byte[] value, boolean setOperation) {
        Intent returningCommand = new Intent(broadcastActionString);
        returningCommand.putExtra(INTENT_TYPE, intentType);
        returningCommand.putExtra(RETURNING_COMMAND_CORRECT, isReply(value, opcode));
        returningCommand.putExtra(RETURNING_VALUE, value);
        // SET_OPERATION is true for a write and false for a read of the current values.
        returningCommand.putExtra(SET_OPERATION, setOperation);
        return returningCommand;
    }

    /**
     * Sends the broadcast and frees the thread.
     */
    protected void broadcast(Intent returningCommand) {
        context.sendBroadcast(returningCommand);

        // command has been executed
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }
}
