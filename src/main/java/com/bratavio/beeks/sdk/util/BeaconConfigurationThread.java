/*
 * Owns one GATT connection at a time and runs beacon commands over it one after another. connect
 * starts the GATT connection and a timeout timer. The GATT callback stores the connection,
 * discovers services, finds the IO characteristic and queues the setup commands. The run loop then
 * executes queued commands in FIFO order and pauses while a command waits for its BLE callback.
 * Write and read callbacks reach only the one command currently subscribed. disconnect and a lost
 * link both go through closeConnection, which resets the per-connection state and empties the
 * queue.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.commands.AdvSettings;
import com.bratavio.beeks.sdk.commands.Authentication;
import com.bratavio.beeks.sdk.commands.Command;
import com.bratavio.beeks.sdk.commands.Status;
import com.bratavio.beeks.sdk.constants.BroadcastIntentType;
import com.bratavio.beeks.sdk.helper.DefaultSettings;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicRead;
import com.bratavio.beeks.sdk.interfaces.OnCharacteristicWrite;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The configuration connection's worker. It connects to the beacon over GATT, finds the IO
 * characteristic and queues the connection's setup (Authentication, then the default
 * advertisement settings and the status, whose read reports the connection ready). It runs the
 * queued commands one at a time, the next once the current one has called
 * setWaitingForBleCallback(false), and hands each GATT write or read callback to the command that
 * subscribed to it. Connection events (timeout, disconnect, link loss) are broadcast from here.
 */
public class BeaconConfigurationThread extends Thread {

    /**
     * onServicesDiscovered looks these two UUIDs up; commands reach the resulting characteristic
     * through getIOCharacteristic.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0b1e0001-c0de-4e7a-9f2d-31a7b3c0ffee");
    public static final UUID IO_CHARACTERISTIC_UUID = UUID.fromString("0b1e0002-c0de-4e7a-9f2d-31a7b3c0ffee");

    private final Context context;
    private final String broadcastActionString;

    /**
     * An unbounded FIFO queue: addCommand never blocks, and commands run in the order they were
     * added until clearCommands empties the queue.
     */
    private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<Command>();
    /**
     * True while the current command awaits its GATT callback; the run loop takes nothing new
     * until the command sets it false or clearCommands resets it.
     */
    private volatile boolean waitingForBleCallback = false;
    /**
     * One subscriber for each callback kind: a new subscription replaces the previous one, and
     * clearCommands nulls both.
     */
    private volatile OnCharacteristicWrite onCharacteristicWrite;
    private volatile OnCharacteristicRead onCharacteristicRead;

    /**
     * Null while no connection exists; connect sets device, and closeConnection nulls it along
     * with bluetoothGatt and ioCharacteristic.
     */
    private volatile BluetoothDevice device;
    private volatile BluetoothGatt bluetoothGatt;
    private volatile BluetoothGattCharacteristic ioCharacteristic;
    private volatile byte[] key;
    private volatile boolean authenticated = false;
    /**
     * Not volatile; it is touched only inside the synchronized connect and
     * cancelConnectionTimeout.
     */
    private Timer connectionTimer;

    private final DefaultSettings defaultSettings = new DefaultSettings();
    /**
     * 255 means unknown; deviceTypeAddress ties the type to the device it was read from, so a
     * query for any other device gets 255.
     */
    private volatile int deviceType = 255;
    private volatile String deviceTypeAddress;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The gatt is stored here as well as in connect, so the field is set whichever of the
            // two runs first; service discovery then leads to onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == bluetoothGatt) {
                // a disconnect asked for has already dropped bluetoothGatt: this one is a lost link
                boolean wasAuthenticated = authenticated;
                closeConnection();
                gatt.close();

                Intent connectionLost = new Intent(broadcastActionString);
                // wasAuthenticated was captured before closeConnection reset the flag: a link lost
                // after authentication gives GATT_CONNECTION_LOST, and one lost before it gives
                // GATT_CONNECTION_LOST_ERROR with AUTHENTICATED false.
                if (wasAuthenticated) {
                    connectionLost.putExtra(Command.INTENT_TYPE, BroadcastIntentType.GATT_CONNECTION_LOST);
                } else {
                    connectionLost.putExtra(Command.INTENT_TYPE, BroadcastIntentType.GATT_CONNECTION_LOST_ERROR);
                    connectionLost.putExtra("AUTHENTICATED", false);
                }
                context.sendBroadcast(connectionLost);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Setting this field lets the run loop start taking commands. The discovery status is
            // not checked here.
            ioCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(IO_CHARACTERISTIC_UUID);

            // Authentication is queued first, so it runs before the two default reads that follow,
            // both marked with setDefaultRequest(true).
            addCommand(new Authentication(BeaconConfigurationThread.this, context, broadcastActionString));

            AdvSettings advSettings = new AdvSettings(BeaconConfigurationThread.this, context, broadcastActionString);
            advSettings.setGetRequestMode(true);
            advSettings.setDefaultRequest(true);
            addCommand(advSettings);

            Status deviceStatus = new Status(BeaconConfigurationThread.this, context, broadcastActionString);
            deviceStatus.setDefaultRequest(true);
            addCommand(deviceStatus);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A callback with no subscriber is dropped. The subscriber runs on the Bluetooth
            // callback thread, not on this thread.
            if (onCharacteristicWrite != null) {
                onCharacteristicWrite.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (onCharacteristicRead != null) {
                onCharacteristicRead.onCharacteristicRead(gatt, characteristic, status);
            }
        }
    };

    public BeaconConfigurationThread(Context context, String broadcastActionString) {
        this.context = context;
        this.broadcastActionString = broadcastActionString;
        // A daemon thread, so this endless loop never keeps the process's JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                // commands run once the IO characteristic is found, one at a time
                if (waitingForBleCallback || ioCharacteristic == null) {
                    Thread.sleep(10);
                    continue;
                }

                // Polling with a 10 ms timeout instead of blocking lets the loop re-check the
                // waiting flag, the characteristic and the interrupt status; execute runs on this
                // thread.
                Command command = commands.poll(10, TimeUnit.MILLISECONDS);
                if (command != null) {
                    // bluetoothGatt is read at execution time, so the command gets the connection
                    // current at that moment.
                    command.execute(bluetoothGatt);
                }
            }
        } catch (InterruptedException e) {
            // service destroyed
        }
    }

    /**
     * Connects to the beacon and proves the key; CONNECTION_TIMEOUT is broadcast if the key is
     * neither accepted nor refused within timeout milliseconds.
     */
    public synchronized void connect(BluetoothDevice device, byte[] key, int timeout) {
        // For the same address with a live gatt, only CONNECTION_ALREADY_EXISTS is broadcast, with
        // no new timer or GATT connection; a different device goes on to a new connection.
        if (bluetoothGatt != null && this.device != null && this.device.getAddress().equals(device.getAddress())) {
            broadcast(BroadcastIntentType.CONNECTION_ALREADY_EXISTS);
            return;
        }

        this.device = device;
        this.key = key;
        // Starts false for the new connection; only setAuthenticated makes it true.
        authenticated = false;

        // A daemon timer that fires once after timeout ms unless cancelConnectionTimeout cancels
        // it first; for example, timeout 10000 broadcasts CONNECTION_TIMEOUT ten seconds after
        // this call.
        connectionTimer = new Timer(true);
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                broadcast(BroadcastIntentType.CONNECTION_TIMEOUT);
            }
        }, timeout);

        // autoConnect false asks for a direct LE connection, and its events arrive on
        // bluetoothGattCallback.
        BluetoothGatt gatt = device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        // If closeConnection ran on the callback thread while connectGatt was returning, device no
        // longer matches, so this gatt is not stored in the field.
        if (this.device == device) {
            bluetoothGatt = gatt;
        }
    }

    /**
     * Drops the queue and the connection and broadcasts DISCONNECTED_FROM_GATT_SERVER.
     */
    public synchronized void disconnect() {
        // Copied before closeConnection nulls the field. With bluetoothGatt null, the
        // STATE_DISCONNECTED callback that follows fails the gatt == bluetoothGatt test, so no
        // connection-lost broadcast is sent.
        BluetoothGatt gatt = bluetoothGatt;
        closeConnection();

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // Sent only when there was a gatt, so a disconnect without a connection broadcasts
            // nothing.
            broadcast(BroadcastIntentType.DISCONNECTED_FROM_GATT_SERVER);
        }
    }

    /**
     * Resets all per-connection state, including the queue; both disconnect and the lost-link
     * callback call it.
     */
    private void closeConnection() {
        cancelConnectionTimeout();
        clearCommands();
        bluetoothGatt = null;
        ioCharacteristic = null;
        device = null;
        authenticated = false;
    }

    private void broadcast(BroadcastIntentType intentType) {
        Intent intent = new Intent(broadcastActionString);
        intent.putExtra(Command.INTENT_TYPE, intentType);
        context.sendBroadcast(intent);
    }

    /**
     * Can be called from any thread, including the GATT callback thread in onServicesDiscovered.
     */
    public void addCommand(Command command) {
        commands.add(command);
    }

    /**
     * Drops the queued commands and frees the thread.
     */
    public void clearCommands() {
        // Unsubscribing and resetting waitingForBleCallback as well means a command still waiting
        // for its callback no longer blocks the loop, and a late callback finds no subscriber.
        commands.clear();
        onCharacteristicWrite = null;
        onCharacteristicRead = null;
        waitingForBleCallback = false;
    }

    public synchronized void cancelConnectionTimeout() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }

    /**
     * While this is true the run loop takes no new command; the running command sets it false to
     * release the next one.
     */
    public void setWaitingForBleCallback(boolean waitingForBleCallback) {
        this.waitingForBleCallback = waitingForBleCallback;
    }

    public void subscribeToOnCharacteristicWriteEvent(OnCharacteristicWrite onCharacteristicWrite) {
        this.onCharacteristicWrite = onCharacteristicWrite;
    }

    public void subscribeToOnCharacteristicReadEvent(OnCharacteristicRead onCharacteristicRead) {
        this.onCharacteristicRead = onCharacteristicRead;
    }

    /**
     * Null before service discovery and after closeConnection.
     */
    public BluetoothGattCharacteristic getIOCharacteristic() {
        return ioCharacteristic;
    }

    public DefaultSettings getDefaultSettings() {
        return defaultSettings;
    }

    /** the key the connection proves, and the current key a password change encrypts with */
    public byte[] getKey() {
        return key;
    }

    /**
     * Replaces the key held for this connection; the next connect overwrites it with that
     * connection's key.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * @return the device type the connection's status read found for this device, 255 if unknown
     */
    public int getDeviceType(BluetoothDevice device) {
        // Example: after a status read on device A sets type 3, A gets 3 and any other address
        // gets 255, even after A disconnects.
        return device.getAddress().equals(deviceTypeAddress) ? deviceType : 255;
    }

    /** keeps the connected device's type */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        // Reads the connected device's address, so this must be called while a connection exists;
        // with device null it throws NullPointerException.
        this.deviceTypeAddress = device.getAddress();
    }
}
