package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Proves the connection's key, the first command of a connection: asks for a challenge ([05] ->
 * [85, 16 random bytes]), then sends it encrypted with the key ([06, AES(key, challenge)] -> [86,
 * 00 accepted | 01 refused]). Accepted, the thread runs the connection's setup reads (the last
 * reports the connection ready); refused, the queue is dropped and AUTHENTICATION_FAILED broadcast.
 */
public class Authentication extends Command {

    private boolean proving = false;

    public Authentication(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        proving = false;
        sendRequest(new byte[]{0x05}, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);

        if (!proving && isReply(value, 0x05)) {
            proving = true;
            byte[] challenge = Arrays.copyOfRange(value, 1, 17);
            byte[] proof = EncryptUtilis.encrypt(beaconConfigurationThread.getKey(), challenge);
            sendRequest(ByteBuffer.allocate(17).put((byte) 0x06).put(proof).array(), bluetoothGatt);
            return;
        }

        boolean accepted = proving && isReply(value, 0x06) && value[1] == 0x00;

        beaconConfigurationThread.cancelConnectionTimeout();
        beaconConfigurationThread.setAuthenticated(accepted);

        if (accepted) {
            // command has been executed
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            beaconConfigurationThread.clearCommands();

            Intent authenticationFailed = new Intent(broadcastActionString);
            authenticationFailed.putExtra(INTENT_TYPE, BroadcastIntentType.AUTHENTICATION_FAILED);
            broadcast(authenticationFailed);
        }
    }
}
