package com.bratavio.beeks.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;
import com.bratavio.beeks.sdk.util.BeaconConfigurationThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads or writes advertising intervals and transmission settings with opcode 0x19, using the same
 * write, read-back and broadcast sequence as the other commands. When defaultRequest is set, the
 * reply fills the thread's DefaultSettings instead of being broadcast.
 */
public class AdvSettings extends Command implements GetSupported, OnCharacteristicWrite, OnCharacteristicRead {

    private boolean getRequest = false;
    private boolean defaultRequest = false;
    private byte[] advertisementInterval;
    private byte[] disconnectInterval;
    private byte[] energySavingAdvertisementInterval;
    private byte[] disconnectIntervalTimeout;
    private byte[] advertisementIntervalTimeout;
    private byte[] connectedInterval;
    private byte channelAndPower;
    private byte connectedTransmissionConfiguration;
    /**
     * Disconnect interval in 1/800 s steps, used as the divisor in setDisconnectIntervalTimeout.
     * It stays 1 until setDisconnectInterval is called.
     */
    private short disconnectIntervalCalc = 1;

    public AdvSettings(BeaconConfigurationThread beaconConfigurationThread, Context context, String broadcastActionString) {
        super(beaconConfigurationThread, context, broadcastActionString);
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // tell thread to wait for BLE
        beaconConfigurationThread.setWaitingForBleCallback(true);

        byte[] payload;

        if (getRequest) {
            payload = new byte[]{0x19};
        } else {
            // A set takes the advertisement interval, energy-saving interval, connected interval
            // and both transmission bytes from DefaultSettings, replacing anything passed to their
            // setters. The disconnect interval, disconnect timeout and advertisement timeout are
            // only read here, so they must be set beforehand.
            DefaultSettings defaultSettings = beaconConfigurationThread.getDefaultSettings();

            this.setAdvertisementInterval(defaultSettings.getAdvertisementInterval());
            this.setEnergySavingAdvertisementInterval(defaultSettings.getEnergySavingAdvertisementInterval());

            this.setConnectedInterval(defaultSettings.getConnectedInterval());
            this.setChannelAndPower(defaultSettings.getTransmissionConfiguration());
            this.setConnectedTransmissionConfiguration(defaultSettings.getConnectedTransmissionConfiguration());

            // 17 bytes: the opcode, then little-endian fields in the same order the
            // default-settings reply is parsed. Only the low two bytes of
            // disconnectIntervalTimeout are sent.
            payload = new byte[]{0x19, this.advertisementInterval[0], this.advertisementInterval[1], this.disconnectInterval[0], this.disconnectInterval[1],
                    this.energySavingAdvertisementInterval[0], this.energySavingAdvertisementInterval[1], this.disconnectIntervalTimeout[0], this.disconnectIntervalTimeout[1],
                    this.advertisementIntervalTimeout[0], this.advertisementIntervalTimeout[1], this.advertisementIntervalTimeout[2], this.advertisementIntervalTimeout[3],
                    this.connectedInterval[0], this.connectedInterval[1], this.channelAndPower, this.connectedTransmissionConfiguration};
        }

        // subscribe to operation completed callback
        beaconConfigurationThread.subscribeToOnCharacteristicWriteEvent(this);

        super.writeToIOCharacteristic(payload, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        byte[] value = super.readCharacteristicValue(bluetoothGattCharacteristic);

        if (!defaultRequest) {
            boolean correct = true;

            if (value == null) {
                correct = false;
            } else if (value[0] != (byte) 0x99) {
                correct = false;
            }

            Intent returningCommand = new Intent(broadcastActionString);

            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BroadcastIntentType.ADV_SETTINGS);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            returningCommand.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !getRequest);

            context.sendBroadcast(returningCommand);

            // command has been executed
            beaconConfigurationThread.setWaitingForBleCallback(false);
        } else {
            // handle response of default settings callback: a refused or short reply leaves the
            // defaults as they were
            if (isReply(value, 0x19) && value.length >= 17) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(value);
                // Little-endian, matching the byte order the setters use for the write payload.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // discard first byte
                byteBuffer.get();
                // Reads 16 bytes after the opcode, in payload order.
                beaconConfigurationThread.getDefaultSettings().setAdvertisementInterval(byteBuffer.getShort());
                beaconConfigurationThread.getDefaultSettings().setDisconnectInterval(byteBuffer.getShort());
                beaconConfigurationThread.getDefaultSettings().setEnergySavingAdvertisementInterval(byteBuffer.getShort());
                beaconConfigurationThread.getDefaultSettings().setDisconnectIntervalTimeout(byteBuffer.getShort());
                beaconConfigurationThread.getDefaultSettings().setAdvertisementIntervalTimeout(byteBuffer.getInt());
                beaconConfigurationThread.getDefaultSettings().setConnectedInterval(byteBuffer.getShort());
                beaconConfigurationThread.getDefaultSettings().setTransmissionConfiguration(byteBuffer.get());
                beaconConfigurationThread.getDefaultSettings().setConnectedTransmissionConfiguration(byteBuffer.get());
            }

            // command has been executed
            beaconConfigurationThread.setWaitingForBleCallback(false);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        // subscribe to read event for writing this characteristic
        beaconConfigurationThread.subscribeToOnCharacteristicReadEvent(this);

        // retrieve the value written for this characteristic
        super.readIOCharacteristic(bluetoothGatt);
    }

    /**
     * Sets the advertisement interval.
     *
     * @param advertisementInterval advertisement interval
     */
    public void setAdvertisementInterval(short advertisementInterval) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(advertisementInterval);
        this.advertisementInterval = byteBuffer.array();
    }

    /**
     * Sets the disconnect interval. Range: 0.01-10 seconds (0 is kept as 0).
     *
     * @param disconnectInterval disconnect interval in seconds
     */
    public void setDisconnectInterval(float disconnectInterval) {
        // Kept so that a later setDisconnectIntervalTimeout can divide by this interval, so this
        // setter has to be called first.
        short disconnectIntervalSteps = secondsToIntervalSteps(disconnectInterval);
        this.disconnectIntervalCalc = disconnectIntervalSteps;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(disconnectIntervalSteps);
        this.disconnectInterval = byteBuffer.array();
    }

    /**
     * Sets the energy saving advertisement interval.
     *
     * @param energySavingAdvertisementInterval advertisement interval of the energy saving beacon
     */
    public void setEnergySavingAdvertisementInterval(short energySavingAdvertisementInterval) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(energySavingAdvertisementInterval);
        this.energySavingAdvertisementInterval = byteBuffer.array();
    }

    /**
     * Sets the disconnect interval timeout, stored as a number of disconnect intervals (at least 1).
     *
     * @param disconnectIntervalTimeout disconnect interval timeout in seconds
     */
    public void setDisconnectIntervalTimeout(float disconnectIntervalTimeout) {
        // Converts seconds into a count of disconnect intervals. Example: an interval of 0.5 s is
        // 400 steps, so a 10 s timeout gives 8000 / 400 = 20. With an interval of 0 the quotient
        // is infinite or NaN, and the clamp below yields 1.
        short disconnectIntervalTimeoutSteps = (short) Math.round((800.0f * disconnectIntervalTimeout / this.disconnectIntervalCalc));

        // Never less than one interval, including for zero or negative timeouts.
        if (disconnectIntervalTimeoutSteps < 1) {
            disconnectIntervalTimeoutSteps = 1;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(disconnectIntervalTimeoutSteps);
        this.disconnectIntervalTimeout = byteBuffer.array();
    }

    /**
     * Sets the advertisement interval timeout.
     *
     * @param advertisementIntervalTimeout advertisement interval timeout in seconds
     */
    public void setAdvertisementIntervalTimeout(float advertisementIntervalTimeout) {
        // 800 steps per second, stored as a 4-byte int. For example, 60 s gives 48000, which is
        // beyond the short range used by the other intervals.
        int advertisementIntervalTimeoutSteps = Math.round((800.0f * advertisementIntervalTimeout));

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(advertisementIntervalTimeoutSteps);
        this.advertisementIntervalTimeout = byteBuffer.array();
    }

    /**
     * Converts seconds to 1/800 s steps. Exactly 0 stays 0. Any other value, including a negative
     * one, is first clamped to 0.01–10 s, so results range from 8 to 8000 (0.5 s gives 400).
     */
    private short secondsToIntervalSteps(float seconds) {
        short advertisementIntervalSteps;

        // Zero is tested before clamping so that it passes through unchanged instead of becoming
        // 8.
        if (seconds == 0) {
            advertisementIntervalSteps = 0;
        } else {
            if (seconds < 0.01) {
                seconds = 0.01f;
            }

            if (seconds > 10.0) {
                seconds = 10.0f;
            }

            advertisementIntervalSteps = (short) Math.round((800.0f * seconds));
        }

        return advertisementIntervalSteps;
    }

    /**
     * Sets connected interval.
     *
     * @param connectedInterval connected interval
     */
    public void setConnectedInterval(short connectedInterval) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(connectedInterval);
        this.connectedInterval = byteBuffer.array();
    }

    /**
     * Sets power and channel properties.
     *
     * @param channelAndPower channel & power property of the beacon
     */
    public void setChannelAndPower(byte channelAndPower) {
        this.channelAndPower = channelAndPower;
    }

    /**
     * Sets the output power/ transmission configuration when the beacon is in connected mode.
     *
     * @param connectedTransmissionConfiguration output power/ transmission configuration when the beacon
     *                                           is in connected mode
     */
    public void setConnectedTransmissionConfiguration(byte connectedTransmissionConfiguration) {
        this.connectedTransmissionConfiguration = connectedTransmissionConfiguration;
    }

    /**
     * If getRequest is set to true, the method will execute a get operation,
     * if set to false, it will execute a set operation.
     */
    @Override
    public void setGetRequestMode(boolean getRequest) {
        this.getRequest = getRequest;
    }

    public void setDefaultRequest(boolean defaultRequest) {
        this.defaultRequest = defaultRequest;
    }
}
