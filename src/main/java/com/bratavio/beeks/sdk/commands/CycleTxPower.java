package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Sets how one frame type interleaves and with which TX power, in standard and energy-saving mode:
 * [1A, 02, advType, normalInterleave, normalTx, esInterleave, esTx]. The reply is the frame's
 * resulting interval/TX settings, in IntervalTxPower's reply layout.
 */
public class CycleTxPower extends Command {

    private byte[] request;

    public CycleTxPower(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(request, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        broadcast(replyIntent(BroadcastIntentType.BEACON_ADV_TX_INTERVAL, 0x1A, readCharacteristicValue(bluetoothGattCharacteristic), true));
    }

    public void setCycle(byte advertisementType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) {
        this.request = new byte[]{0x1A, 0x02, advertisementType, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel};
    }
}
