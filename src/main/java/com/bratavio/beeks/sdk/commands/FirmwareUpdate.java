/*
 * Drives a whole firmware transfer as one command, with a small state machine advanced inside the
 * read callback. execute computes the image's CRC32, marks the helper as updating and sends the
 * start request. Each accepted reply then triggers the next block or, once offset reaches the
 * image length, the end request. The opcode field records which request is in flight, so each
 * reply is checked against it. The helper's updating flag is cleared both on failure and on
 * completion.
 */
package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.util.BeaconConfigurationHelper;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Sends a firmware image: [70, size, CRC32] starts it, [71, offset, up to 15 bytes] carries each
 * block (FIRMWARE_UPDATE_PROGRESS after each), [72] ends it (FIRMWARE_UPDATE_DONE). Every reply is
 * [opcode | 0x80, status]; a status other than 00 broadcasts FIRMWARE_UPDATE_FAILS with it as the
 * reason and disconnects. Numbers are little-endian.
 */
public class FirmwareUpdate extends Command {

    /**
     * Largest data chunk per block request: 1 opcode byte, 4 offset bytes and 15 data bytes make a
     * 20-byte request.
     */
    private static final int BLOCK_SIZE = 15;

    private byte[] image;
    private int offset;
    /**
     * Opcode of the request in flight; replies are checked against it, and request() writes it as
     * the first byte.
     */
    private int opcode;

    public FirmwareUpdate(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        BeaconConfigurationHelper.getInstance().setFirmwareUpdating(true);

        CRC32 crc = new CRC32();
        crc.update(image);

        offset = 0;
        opcode = 0x70;
        // 9 bytes: the opcode, then the image length and the CRC32 cut to an int, both
        // little-endian.
        sendRequest(request(9).putInt(image.length).putInt((int) crc.getValue()).array(), gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = readCharacteristicValue(bluetoothGattCharacteristic);

        // A reply with the wrong opcode or any non-zero status aborts the transfer; the status
        // byte is broadcast unsigned as the reason.
        if (!isReply(value, opcode) || value[1] != 0x00) {
            BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);

            Intent failed = new Intent(broadcastActionString);
            failed.putExtra(INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_FAILS);
            failed.putExtra(RETURNING_VALUE, value[1] & 0xFF);
            broadcast(failed);

            beaconConfigurationThread.disconnect();
            return;
        }

        // The end request was acknowledged, so the transfer is complete and no further request is
        // sent.
        if (opcode == 0x72) {
            BeaconConfigurationHelper.getInstance().setFirmwareUpdating(false);

            Intent done = new Intent(broadcastActionString);
            done.putExtra(INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_DONE);
            broadcast(done);
            return;
        }

        if (opcode == 0x71) {
            // Advances past the block just acknowledged; with a 40-byte image the offsets go 0,
            // 15, 30, 40.
            offset += Math.min(BLOCK_SIZE, image.length - offset);
        }

        // 100 % is only reported once the beacon has accepted the whole image (FIRMWARE_UPDATE_DONE)
        if (opcode == 0x71 && offset < image.length) {

            Intent progress = new Intent(broadcastActionString);
            progress.putExtra(INTENT_TYPE, BroadcastIntentType.FIRMWARE_UPDATE_PROGRESS);
            // Sent with context.sendBroadcast rather than broadcast(), so the thread stays held
            // for the next request; at offset 30 of 40 the value is 75.0.
            progress.putExtra(RETURNING_VALUE, offset * 100.0 / image.length);
            context.sendBroadcast(progress);
        }

        // A zero-length image skips the blocks and goes straight to the end request after the
        // start reply.
        if (offset < image.length) {
            int length = Math.min(BLOCK_SIZE, image.length - offset);
            opcode = 0x71;
            // At offset 30 of a 40-byte image the block is 10 bytes, so the request is 15 bytes.
            sendRequest(request(5 + length).putInt(offset).put(image, offset, length).array(), bluetoothGatt);
        } else {
            opcode = 0x72;
            sendRequest(request(1).array(), bluetoothGatt);
        }
    }

    /**
     * @return a little-endian buffer of this size holding the current opcode
     */
    private ByteBuffer request(int size) {
        // Relies on opcode being set before the call, which is why execute and the read callback
        // assign it first.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) opcode);
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
