/*
 * Reads or writes a beacon's advertisement-type settings over the IO characteristic in three
 * steps. execute sets the thread's waiting flag, builds a request starting 0x29 0x02, subscribes
 * to the write callback and writes the request. onCharacteristicWrite then subscribes to the read
 * callback and reads the same characteristic back. onCharacteristicRead checks the reply and
 * clears the waiting flag. The setters and both mode flags must be set before execute, because
 * execute reads the fields when it builds the payload.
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

import java.nio.ByteBuffer;

public class AdvRspTypes extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    /**
     * Left false, execute sends a six-byte set request; true sends only the type, asking the
     * beacon for its current values.
     */
    private boolean getRequest = false;
    /**
     * When true, the reply is consumed without sending any broadcast.
     */
    private boolean defaultRequest = false;
    private byte advertisementType;
    private byte nonConnectable;
    private byte scanResponse;
    private byte connectable;

    public AdvRspTypes(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // tell thread to wait for BLE
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] payload;

        // A get request is three bytes: the two fixed leading bytes and the type being asked
        // about.
        if (getRequest) {
            payload = new byte[]{0x29, 0x02, advertisementType};
        } else {
            payload = new byte[6];
            payload[0] = 0x29;
            payload[1] = 0x02;
            payload[2] = advertisementType;

            // The type decides how the two connection flags are corrected, and the corrected
            // values are written back into the fields, so they carry over into later calls to
            // execute. Example: type 0x07 with connectable set to 0 or -1 is sent with connectable
            // 1.
            if (advertisementType == 0x01 || advertisementType == 0x07) {
                if (connectable <= 0) {
                    connectable = 1;
                }
            } else if (advertisementType == 0x0C || advertisementType == 0x0A || advertisementType == 0x02 || advertisementType == 0x0D || advertisementType == 0x03) {
                // Both branches do the same thing: whenever connectable is 0, nonConnectable is
                // forced to 1. Example: type 0x02 with both flags 0 gives the payload 29 02 02 01
                // <scanResponse> 00.
                if (connectable == 0 && nonConnectable == 0) {
                    nonConnectable = 1;
                } else if (connectable == 0) {
                    nonConnectable = 1;
                }
            } else {
                // Any other type is always sent with connectable 0, while nonConnectable is sent
                // as set.
                connectable = 0;
            }

            // scanResponse is sent exactly as set, with no correction.
            payload[3] = nonConnectable;
            payload[4] = scanResponse;
            payload[5] = connectable;
        }

        // subscribe to operation completed callback
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        super.writeToIOCharacteristic(payload, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {

        // The reply counts as correct only if a value came back and its first byte is 0xA9, which
        // is the request opcode 0x29 with bit 7 set.
        byte[] value = super.readCharacteristicValue(bluetoothGattCharacteristic);

        boolean correct = true;

        if (value == null) {
            correct = false;
        } else if (value[0] != (byte) 0xA9) {
            correct = false;
        }

        // Outside default mode, the raw reply and the check result are broadcast on
        // broadcastActionString. In both modes the waiting flag is cleared at the end so the
        // thread can move on.
        if (!isDefaultRequest()) {

            Intent returningCommand = new Intent(broadcastActionString);

            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BroadcastIntentType.BEACON_ADV_RSP);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            // Tells the receiver whether this reply answers a write of the values or a read of
            // them.
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !getRequest);

            context.sendBroadcast(returningCommand);
        } else {
            // handle response for default settings
            if (value != null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                byteBuffer.getShort();
                byteBuffer.get();
                byteBuffer.get();
                byteBuffer.get();
                byteBuffer.get();
            }
        }

        // command has been executed
        beaconConfigurationThread.setWaitingForBleCallback(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // subscribe to read event for writing this characteristic
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

        // retrieve the value written for this characteristic
        super.readIOCharacteristic(bluetoothGatt);
    }

    public void setAdvertisementType(byte advertisementType) {
        this.advertisementType = advertisementType;
    }

    public void setNonConnectable(byte nonConnectable) {
        this.nonConnectable = nonConnectable;
    }

    public void setConnectable(byte connectable) {
        this.connectable = connectable;
    }

    public void setScanResponse(byte scanResponse) {
        this.scanResponse = scanResponse;
    }

    /**
     * If getRequest is set to true, the method will execute a get operation,
     * if set to false, it will execute a set operation.
     */
    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    public boolean isDefaultRequest() {
        return defaultRequest;
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
