package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Changes the beacon's password: [07, AES(current key, new key)] -> [87, 00 ok | 01 failed]. The new
 * key is derived from the password as the helper's connectWithPassword derives it; an empty
 * password restores the default key. Once changed it is the connection's key.
 */
public class Password extends Command {

    private byte[] newKey;

    public Password(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        byte[] encryptedKey = EncryptUtilis.encrypt(beaconConfigurationThread.getKey(), newKey);
        sendRequest(ByteBuffer.allocate(17).put((byte) 0x07).put(encryptedKey).array(), gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);
        boolean changed = isReply(value, 0x07) && value[1] == 0x00;

        if (changed) {
            beaconConfigurationThread.setKey(newKey);
        }

        Intent returningCommand = replyIntent(BroadcastIntentType.PASSWORD_CHANGE, 0x07, value, true);
        returningCommand.putExtra(RETURNING_COMMAND_CORRECT, changed);
        broadcast(returningCommand);
    }

    public void setPassword(String password) {
        if (password.isEmpty()) {
            newKey = EncryptUtilis.DEFAULT_KEY;
        } else {
            newKey = EncryptUtilis.generateKey(password.toCharArray(), new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0});
        }
    }
}
