/*
 * Reads or writes one frame type's advertising interval and TX power for both standard and
 * energy-saving mode. Setters store the frame type, the intervals converted to 1/1600 s units and
 * the TX levels. execute then sends either the three-byte read request or the nine-byte write
 * built from them. The reply of the base class's write and read-back is broadcast raw under the
 * same intent type CycleTxPower uses.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads ([18, 02, advType]) or writes the advertising interval and TX power of one frame type, in
 * standard and energy-saving mode: [18, 02, advType, interval standard, tx standard, interval
 * energy-saving, tx energy-saving], intervals little-endian in 1/1600 s.
 */
public class IntervalTxPower extends Command implements GetSupported {

    /**
     * Defaults to write mode; setGetRequestMode(true) switches it to a read.
     */
    private boolean getRequest = false;
    /**
     * Needed in both modes, because the read request also names the frame type.
     */
    private byte advertisementType;
    private short intervalStandard;
    private byte txStandard;
    private short intervalEnergySaving;
    private byte txEnergySaving;

    public IntervalTxPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (getRequest) {
            // A read needs only the frame type; the interval and TX fields are ignored.
            sendRequest(new byte[]{0x18, 0x02, advertisementType}, gatt);
        } else {
            // 9 bytes: three header bytes, two 2-byte intervals and two TX bytes; the
            // little-endian order affects only the putShort calls.
            ByteBuffer request = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
            request.put((byte) 0x18).put((byte) 0x02).put(advertisementType);
            request.putShort(intervalStandard).put(txStandard).putShort(intervalEnergySaving).put(txEnergySaving);
            sendRequest(request.array(), gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // SET_OPERATION is the inverse of the read mode; RETURNING_COMMAND_CORRECT is true when
        // the reply starts with 0x98.
        broadcast(replyIntent(BroadcastIntentType.BEACON_ADV_TX_INTERVAL, 0x18, readCharacteristicValue(bluetoothGattCharacteristic), !getRequest));
    }

    public void setAdvertisementType(byte advertisementType) {
        this.advertisementType = advertisementType;
    }

    /**
     * @param intervalStandard interval in standard mode, in seconds
     * @param intervalEnergySaving interval in energy-saving mode, in seconds
     */
    public void setIntervals(float intervalStandard, float intervalEnergySaving) {
        // Rounds to the nearest unit, so 0.5 s becomes 800 and 1.0 s becomes 1600. The short keeps
        // the low 16 bits, so the bytes sent read correctly as unsigned up to 65535 units, about
        // 40.96 s.
        this.intervalStandard = (short) Math.round(intervalStandard * 1600.0f);
        this.intervalEnergySaving = (short) Math.round(intervalEnergySaving * 1600.0f);
    }

    /**
     * Stored as given and written as one byte each in the write request.
     */
    public void setTxPowers(byte txStandard, byte txEnergySaving) {
        this.txStandard = txStandard;
        this.txEnergySaving = txEnergySaving;
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
