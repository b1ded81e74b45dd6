package com.bratavio.standin;

import com.bratavio.beeks.sdk.helper.EncryptUtilis;

import java.io.ByteArrayOutputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for a physical beacon (a device, not rebuilt here). Its state is what it advertises
 * (StandInAdvertiser builds the scan records from it) and what it answers over GATT (StandInGatt
 * computes each reply from the request and this state). Used by the tests and the README's start
 * under Robolectric.
 */
public class BeaconStandIn {

	/** the frames a stand-in can advertise */
	public enum Frame { S_BEACON, I_BEACON, EDDYSTONE_UID, EDDYSTONE_URL, EDDYSTONE_TLM, MOTION }

	public final String address;
	public String name;
	public int rssi = -60;
	public final EnumSet<Frame> frames;

	// sBeacon
	public int sId = 1001;
	public int deviceType = 1;
	public short firmwareRevision = 363;
	/** battery voltage in mV */
	public int batteryMillivolts = 3000;
	/** temperature in °C */
	public float temperature = 21.5f;

	// iBeacon
	public UUID iBeaconUuid = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
	public int major = 1;
	public int minor = 2;
	public byte measuredPower = (byte) -59;

	// Eddystone
	public byte[] namespace = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a};
	public byte[] instance = {0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10};
	public String url = "https://www.example.com/";
	public byte eddystoneTxPower = (byte) -20;

	// Motion, in milli-g
	public short xAcceleration = 10;
	public short yAcceleration = -20;
	public short zAcceleration = 1000;

	// GATT (StandInGatt)
	/** the AES key the app must prove; starts as the factory key */
	public byte[] key = EncryptUtilis.DEFAULT_KEY.clone();
	/** when set, the stand-in does not answer a connection (the SDK's timeout) */
	public boolean silent;
	/** opcodes the beacon answers with an error, as it does an unknown one */
	public final Set<Integer> refused = new HashSet<>();
	public boolean authenticated;
	public byte[] challenge;
	public int alertLevel;
	public int linkLossAlertLevel;
	/** min interval, max interval, slave latency, supervision timeout */
	public int[] connectionSettings = {80, 160, 0, 400};
	/** per advertisement type: interval standard, tx standard, interval energy-saving, tx energy-saving
	 * (intervals in 1/1600 s), normal interleave, energy-saving interleave */
	public final Map<Integer, int[]> intervalTx = new HashMap<>();
	/** per advertisement type: non-connectable, scan response, connectable */
	public final Map<Integer, byte[]> advRspTypes = new HashMap<>();
	/** advertisement settings (0x19): the 16 bytes after the opcode, in the set's layout */
	public byte[] advSettings = {0x20, 0x03, (byte) 0x90, 0x01, 0x40, 0x1f, 0x14, 0x00,
			(byte) 0x80, (byte) 0xbb, 0x00, 0x00, 0x20, 0x03, 0x00, 0x00};
	/** enableFlags motionCfg motionThr motionDbn transCfg transThr transDbn rateCfg advCycle */
	public byte[] accelerometerConfig = new byte[9];

	// firmware update
	public int firmwareSize;
	public long firmwareCrc;
	public ByteArrayOutputStream firmwareReceived;
	/** the last image taken whole */
	public byte[] firmwareImage;
	/** when set, a bit of every stored block flips (a flash fault): the image's CRC check fails */
	public boolean corruptFirmware;

	public BeaconStandIn(String address, String name, Frame... frames) {
		this.address = address;
		this.name = name;
		this.frames = EnumSet.noneOf(Frame.class);
		for (Frame frame : frames) {
			this.frames.add(frame);
		}
	}
}
