/*
 * Reads the beacon's four connection parameters and broadcasts them. execute writes the single
 * opcode byte, and the base class reads the reply back. onCharacteristicRead then builds the
 * standard reply broadcast. Only when the reply answers opcode 0x08 does it add four unsigned
 * values decoded from the payload.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the connection settings (opcode 0x08): minimum and maximum connection interval, slave
 * latency and supervision timeout, little-endian 16-bit values, broadcast as the int extras the
 * helper reads.
 */
public class ConnectionSettings extends Command {

    public ConnectionSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        sendRequest(new byte[]{0x08}, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);
        // SET_OPERATION is false because this only reads current values; the raw reply still goes
        // in RETURNING_VALUE.
        Intent returningCommand = replyIntent(BroadcastIntentType.CON_SETTINGS, 0x08, value, false);

        // If the opcode check fails, the broadcast goes out without the four int extras, and
        // RETURNING_COMMAND_CORRECT is false.
        if (isReply(value, 0x08)) {
            // Views bytes 1 to 8, the four 16-bit fields after the opcode; the getShort calls
            // below read them in this fixed order.
            ByteBuffer byteBuffer = ByteBuffer.wrap(value, 1, 8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Masking with 0xFFFF turns the signed short into 0..65535, so bytes 0x34 0x12 read as
            // 0x1234 = 4660 and 0xFF 0xFF gives 65535 instead of -1.
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL", byteBuffer.getShort() & 0xFFFF);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL", byteBuffer.getShort() & 0xFFFF);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY", byteBuffer.getShort() & 0xFFFF);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT", byteBuffer.getShort() & 0xFFFF);
        }

        broadcast(returningCommand);
    }
}
