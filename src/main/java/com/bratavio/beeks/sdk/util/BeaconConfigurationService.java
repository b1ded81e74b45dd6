/*
 * Bridges the IBeaconConfigurationService binder to a single BeaconConfigurationThread, which the
 * service creates in onCreate and stops in onDestroy. Connect and disconnect calls go straight to
 * the thread. Each set or get call builds one command object, fills it with the call's arguments
 * and appends it to the thread's queue, where commands run in call order. Read requests use the
 * same command classes switched to get-request mode. Only getDeviceType and getDefaultSettings
 * return a value directly; every other call reports back later through broadcasts.
 */
package com.bratavio.beeks.sdk.util;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.commands.AccelConfig;
import com.bratavio.beeks.sdk.commands.AdvRspTypes;
import com.bratavio.beeks.sdk.commands.AdvSettings;
import com.bratavio.beeks.sdk.commands.Alert;
import com.bratavio.beeks.sdk.commands.ConnectionSettings;
import com.bratavio.beeks.sdk.commands.CycleTxPower;
import com.bratavio.beeks.sdk.commands.EddystoneUid;
import com.bratavio.beeks.sdk.commands.EddystoneUrl;
import com.bratavio.beeks.sdk.commands.FirmwareUpdate;
import com.bratavio.beeks.sdk.commands.IBeaconUuid;
import com.bratavio.beeks.sdk.commands.IntervalTxPower;
import com.bratavio.beeks.sdk.commands.LinkLossAlert;
import com.bratavio.beeks.sdk.commands.MajorMinor;
import com.bratavio.beeks.sdk.commands.Password;
import com.bratavio.beeks.sdk.commands.Status;
import com.bratavio.beeks.sdk.commands.Temperature;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.helper.EncryptUtilis;

/**
 * The service BeaconConfigurationHelper binds. Each binder call becomes a connection request or a
 * command queued on the BeaconConfigurationThread; the results come back as broadcasts with the
 * action the helper's receiver is registered for.
 */
public class BeaconConfigurationService extends Service {

    /** the action BeaconConfigurationHelper registers its receiver for */
    public static final String BROADCAST_ACTION = "key";

    /**
     * Created in onCreate, which Android runs before onBind, so every binder method below finds a
     * started thread. It is shared by all clients of the binder and holds one GATT connection at a
     * time.
     */
    private BeaconConfigurationThread beaconConfigurationThread;

    /**
     * Calls arrive on binder threads and return after queueing work or reading state the thread
     * already holds, so no call here waits for a GATT callback.
     */
    private final IBeaconConfigurationService.Stub binder = new IBeaconConfigurationService.Stub() {

        @Override
        public void connectWithEncryptionUsingDefaultKey(BluetoothDevice beacon, String beaconType, int timeout) {
            // beaconType is not used; the connection proves EncryptUtilis.DEFAULT_KEY, and timeout
            // is in milliseconds, as the thread's timer schedules it.
            beaconConfigurationThread.connect(beacon, EncryptUtilis.DEFAULT_KEY, timeout);
        }

        @Override
        public void connectWithEncryption(BluetoothDevice beacon, String beaconType, int timeout, byte[] encryptionKey) {
            // The thread keeps this key as its current one (getKey) until setKey replaces it or
            // the next connect overwrites it.
            beaconConfigurationThread.connect(beacon, encryptionKey, timeout);
        }

        @Override
        public void disconnect(BluetoothDevice beacon) {
            // The beacon argument is ignored: the thread drops whatever connection it holds and
            // clears its queue, and it broadcasts DISCONNECTED_FROM_GATT_SERVER only if a
            // connection existed.
            beaconConfigurationThread.disconnect();
        }

        @Override
        public void setPassword(BluetoothDevice beacon, String password) {
            // Like every command below, it gets the thread to run on, this service as the context
            // to broadcast from, and BROADCAST_ACTION. It waits in the queue behind earlier
            // commands and runs only once the IO characteristic is found and the previous command
            // has released the thread.
            Password command = new Password(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setPassword(password);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void updateFirmware(BluetoothDevice beacon, byte[] fileBytes) {
            FirmwareUpdate command = new FirmwareUpdate(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // The image bytes are handed to the command as received; no length or content check is
            // made here.
            command.setImage(fileBytes);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setAlert(BluetoothDevice beacon, byte alertLevel) {
            Alert command = new Alert(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAlertLevel(alertLevel);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setAlertForLinkLoss(BluetoothDevice beacon, byte alertLevel) {
            LinkLossAlert command = new LinkLossAlert(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAlertLevel(alertLevel);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getConnectionSettings(BluetoothDevice beacon) {
            // This call only reads; its result arrives later as a broadcast, not as a return
            // value.
            beaconConfigurationThread.addCommand(new ConnectionSettings(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION));
        }

        /** the battery is part of the status: it reaches the listener as the status does */
        @Override
        public void getBatteryPercentage(BluetoothDevice beacon) {
            getStatus(beacon);
        }

        @Override
        public void getTemperature(BluetoothDevice beacon) {
            beaconConfigurationThread.addCommand(new Temperature(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION));
        }

        @Override
        public void getStatus(BluetoothDevice beacon) {
            // The thread also queues a Status command on its own after service discovery, as the
            // connection's default status read.
            beaconConfigurationThread.addCommand(new Status(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION));
        }

        @Override
        public int getDeviceType(BluetoothDevice beacon) {
            // Answered at once from the thread's cache rather than through a queued command: it is
            // 255 unless a status read on a connection to this same address set a type.
            return beaconConfigurationThread.getDeviceType(beacon);
        }

        @Override
        public void setIBeaconUuid(BluetoothDevice beacon, byte[] uuid) {
            IBeaconUuid command = new IBeaconUuid(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // The uuid bytes go to the command unchanged, with no length check here.
            command.setUuid(uuid);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getIBeaconUUID(BluetoothDevice beacon) {
            IBeaconUuid command = new IBeaconUuid(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // Get-request mode turns the setter command into a read of the current value, which
            // comes back as a broadcast; every get and read method here follows this pattern.
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setMajorMinor(BluetoothDevice beacon, int major, int minor) {
            MajorMinor command = new MajorMinor(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // Both values are passed as ints with no range check here.
            command.setMajor(major);
            command.setMinor(minor);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getMajorMinor(BluetoothDevice beacon) {
            MajorMinor command = new MajorMinor(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setEddystoneBeaconUID(BluetoothDevice beacon, byte[] uid) {
            EddystoneUid command = new EddystoneUid(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setUid(uid);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getEddystoneBeaconUID(BluetoothDevice beacon) {
            EddystoneUid command = new EddystoneUid(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setEddystoneBeaconURL(BluetoothDevice beacon, String url) {
            EddystoneUrl command = new EddystoneUrl(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // The URL string is passed unchanged, without validation here.
            command.setUrl(url);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getEddystoneBeaconURL(BluetoothDevice beacon) {
            EddystoneUrl command = new EddystoneUrl(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setCycleTxPower(BluetoothDevice beacon, byte advType, byte normalInterleave, byte normalTransmitPowerLevel, byte energySavingInterleave, byte energySavingTransmitPowerLevel) {
            CycleTxPower command = new CycleTxPower(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setCycle(advType, normalInterleave, normalTransmitPowerLevel, energySavingInterleave, energySavingTransmitPowerLevel);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setIntervalTxPower(BluetoothDevice beacon, byte txEnergySaving, byte txStandard, float advIntervalEnergySaving, float advIntervalStandard, byte advertisementType) {
            IntervalTxPower command = new IntervalTxPower(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAdvertisementType(advertisementType);
            // setIntervals and setTxPowers take the standard value first, the reverse of this
            // method's parameter order; for example, advIntervalEnergySaving 5.0 with
            // advIntervalStandard 1.0 becomes setIntervals(1.0, 5.0).
            command.setIntervals(advIntervalStandard, advIntervalEnergySaving);
            command.setTxPowers(txStandard, txEnergySaving);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void readIntervalTxPower(BluetoothDevice beacon, byte advertisementType) {
            // Reads the settings of the given advertisement type only, so reading several types
            // takes one call per type.
            IntervalTxPower command = new IntervalTxPower(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAdvertisementType(advertisementType);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setAccelConfig(BluetoothDevice beacon, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
            AccelConfig command = new AccelConfig(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // The nine bytes follow AccelerometerParameters' order and are not validated here.
            command.setConfiguration(enableFlags, motionCfg, motionThr, motionDbn, transCfg, transThr, transDbn, rateCfg, advCycle);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void configureAccelerometer(BluetoothDevice beacon, byte txEnergySaving, byte txStandard, float advRateEnergySaving, float advRateStandard, byte advertisementType, byte enableFlags, byte motionCfg, byte motionThr, byte motionDbn, byte transCfg, byte transThr, byte transDbn, byte rateCfg, byte advCycle) {
            // Queued before the AccelConfig command below, so in the FIFO queue the interval and
            // TX power change runs first.
            setIntervalTxPower(beacon, txEnergySaving, txStandard, advRateEnergySaving, advRateStandard, advertisementType);

            AccelConfig command = new AccelConfig(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setConfiguration(enableFlags, motionCfg, motionThr, motionDbn, transCfg, transThr, transDbn, rateCfg, advCycle);
            // Unlike setAccelConfig, this sets the command's intent type to MOTION_CONFIGURATION,
            // which marks the accelerometer half of this combined call.
            command.setIntentType(BroadcastIntentType.MOTION_CONFIGURATION);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setAdvRspTypes(BluetoothDevice beacon, byte advertisementType, byte nonConnectable, byte connectable, byte scanResponse) {
            AdvRspTypes command = new AdvRspTypes(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAdvertisementType(advertisementType);
            command.setNonConnectable(nonConnectable);
            command.setConnectable(connectable);
            command.setScanResponse(scanResponse);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void getAdvRspTypes(BluetoothDevice beacon, byte advertisementType) {
            AdvRspTypes command = new AdvRspTypes(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setAdvertisementType(advertisementType);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void readAdvertisementSettings(BluetoothDevice beacon) {
            // Reads the same settings the thread reads after connecting, but without
            // setDefaultRequest, unlike the thread's own setup read.
            AdvSettings command = new AdvSettings(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            command.setGetRequestMode(true);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public void setAdvertisementSettings(BluetoothDevice beacon, float disconnectInterval, float disconnectTimeOut, float energySavingTimeOut) {
            AdvSettings command = new AdvSettings(beaconConfigurationThread, BeaconConfigurationService.this, BROADCAST_ACTION);
            // the timeout is counted in disconnect intervals, so the interval goes first
            command.setDisconnectInterval(disconnectInterval);
            command.setDisconnectIntervalTimeout(disconnectTimeOut);
            command.setAdvertisementIntervalTimeout(energySavingTimeOut);
            beaconConfigurationThread.addCommand(command);
        }

        @Override
        public DefaultSettings getDefaultSettings() {
            // Returns the thread's single DefaultSettings instance, which is created with the
            // thread; nothing is read from the beacon here.
            return beaconConfigurationThread.getDefaultSettings();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread broadcasts connection events with the same action the commands use, so one
        // receiver hears both.
        beaconConfigurationThread = new BeaconConfigurationThread(this, BROADCAST_ACTION);
        // Started at once; its loop idles until a connection's IO characteristic is found.
        beaconConfigurationThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub, so all clients share one thread, one connection and one
        // command queue.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Disconnect comes first so that the GATT connection is closed and the queue emptied; the
        // interrupt then ends the run loop in its sleep or poll.
        beaconConfigurationThread.disconnect();
        beaconConfigurationThread.interrupt();
        super.onDestroy();
    }
}
