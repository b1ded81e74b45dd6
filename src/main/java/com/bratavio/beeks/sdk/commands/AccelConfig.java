/*
 * Sends one accelerometer configuration write and broadcasts the beacon's reply. setConfiguration
 * must run before execute, because execute writes the stored request through the base class's
 * write and read-back sequence. The read callback then broadcasts the reply under the current
 * intent type, checked against opcode 0x1B.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

/**
 * Writes the accelerometer configuration: [1B, enableFlags, motionCfg, motionThr, motionDbn,
 * transCfg, transThr, transDbn, rateCfg, advCycle]. It is broadcast as ACCEL_CONFIG, or as the
 * intent type set here (MOTION_CONFIGURATION when configureAccelerometer runs it).
 */
public class AccelConfig extends Command {

    /**
     * Stays null until setConfiguration builds the ten-byte request.
     */
    private byte[] request;
    /**
     * Can be changed by setIntentType before the reply arrives, which changes the INTENT_TYPE the
     * reply is broadcast under.
     */
    private BroadcastIntentType intentType = BroadcastIntentType.ACCEL_CONFIG;

    public AccelConfig(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(request, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // SET_OPERATION is always true here, since this command only writes;
        // RETURNING_COMMAND_CORRECT is true when the reply starts with 0x9B (0x1B | 0x80).
        broadcast(replyIntent(intentType, 0x1B, readCharacteristicValue(bluetoothGattCharacteristic), true));
    }

    public void setConfiguration(byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
        this.request = new byte[]{0x1B, enableFlags, motionCfg, motionThr, motionDbn, transCfg, transThr, transDbn, rateCfg, advCycle};
    }

    public void setIntentType(BroadcastIntentType intentType) {
        this.intentType = intentType;
    }
}
