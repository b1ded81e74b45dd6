/*
 * Reads or writes the URL of the beacon's Eddystone URL frame, converting between text and the
 * compressed form through EddystoneURLBeacon. In write mode execute encodes the stored URL and
 * prefixes the opcode; in read mode it sends the opcode alone. Whenever the reply answers opcode
 * 0x13, the read callback replaces the raw reply in RETURNING_VALUE with the decoded text's bytes.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;

/**
 * Reads ([13]) or writes ([13, scheme byte, encoded bytes]) the URL of the beacon's Eddystone URL
 * frame. The broadcast carries the decoded URL text's bytes.
 */
public class EddystoneUrl extends Command implements GetSupported {

    private boolean getRequest = false;
    private String url;

    public EddystoneUrl(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        if (getRequest) {
            sendRequest(new byte[]{0x13}, gatt);
        } else {
            // Encoding happens at execute time, not in setUrl, so setUrl must have run before a
            // write executes.
            byte[] encodedUrl = EddystoneURLBeacon.encodeUrl(url);
            // Sized to the encoded length plus the opcode byte, so a 5-byte encoding gives a
            // 6-byte request.
            sendRequest(ByteBuffer.allocate(1 + encodedUrl.length).put((byte) 0x13).put(encodedUrl).array(), gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);
        Intent returningCommand = replyIntent(BroadcastIntentType.BEACON_ADV_EDDYSTONE_URL, 0x13, value, !getRequest);

        if (isReply(value, 0x13)) {
            // Decodes from just after the opcode to the end of the reply. Putting the same key
            // again overwrites the raw bytes that replyIntent stored. getBytes uses the platform's
            // default charset.
            returningCommand.putExtra(RETURNING_VALUE, EddystoneURLBeacon.decodeUrl(value, 1, value.length - 1).getBytes());
        }

        broadcast(returningCommand);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }
}
