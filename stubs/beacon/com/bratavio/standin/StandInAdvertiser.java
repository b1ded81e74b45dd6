package com.bratavio.standin;

import static org.robolectric.shadow.api.Shadow.extract;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the beacon device STAND-IN: its advertising side. Builds the scan records a
 * BeaconStandIn sends from its state and delivers them, with its name, address and RSSI, to the
 * scan callbacks registered with Robolectric's Bluetooth LE scanner shadow. One call is one round
 * of every frame; change the stand-in's state (e.g. rssi) and call again.
 */
public class StandInAdvertiser {

	/** the sBeacon service UUID, advertised byte-reversed */
	private static final UUID S_BEACON_SERVICE = UUID.fromString("0b1e5b3a-c0de-4e7a-9f2d-31a7b3c0ffee");

	/** sends every frame of each stand-in once to the active scans */
	public static void advertise(BeaconStandIn... standIns) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothLeScanner scanner = extract(adapter.getBluetoothLeScanner());
		for (BeaconStandIn standIn : standIns) {
			BluetoothDevice device = adapter.getRemoteDevice(standIn.address);
			((ShadowBluetoothDevice) extract(device)).setName(standIn.name);
			for (byte[] record : records(standIn)) {
				ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), standIn.rssi,
						SystemClock.elapsedRealtimeNanos());
				for (ScanCallback callback : new ArrayList<ScanCallback>(scanner.getScanCallbacks())) {
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
		}
	}

	/** the records of the stand-in's frames; an sBeacon's record first, then its iBeacon and Eddystone frames */
	public static List<byte[]> records(BeaconStandIn s) {
		Set<BeaconStandIn.Frame> frames = new LinkedHashSet<BeaconStandIn.Frame>();
		if (s.frames.contains(BeaconStandIn.Frame.S_BEACON)) {
			frames.add(BeaconStandIn.Frame.S_BEACON);
			frames.add(BeaconStandIn.Frame.I_BEACON);
			frames.add(BeaconStandIn.Frame.EDDYSTONE_UID);
			frames.add(BeaconStandIn.Frame.EDDYSTONE_URL);
			frames.add(BeaconStandIn.Frame.EDDYSTONE_TLM);
		}
		frames.addAll(s.frames);
		List<byte[]> records = new ArrayList<byte[]>();
		for (BeaconStandIn.Frame frame : frames) {
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			write(r, 0x02, 0x01, 0x06);
			switch (frame) {
				case S_BEACON:
					write(r, 0x18, 0x21);
					byte[] service = uuidBytes(S_BEACON_SERVICE);
					for (int i = 15; i >= 0; i--) {
						r.write(service[i]);
					}
					int temperature = Math.round(s.temperature * 4);
					write(r, s.sId, s.sId >> 8, s.sId >> 16, s.sId >> 24, (s.batteryMillivolts - 2600) / 10,
							temperature, temperature >> 8);
					break;
				case I_BEACON:
					write(r, 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15);
					r.write(uuidBytes(s.iBeaconUuid), 0, 16);
					write(r, s.major >> 8, s.major, s.minor >> 8, s.minor, s.measuredPower);
					break;
				case EDDYSTONE_UID:
					write(r, 0x03, 0x03, 0xaa, 0xfe, 0x17, 0x16, 0xaa, 0xfe, 0x00, s.eddystoneTxPower);
					r.write(s.namespace, 0, 10);
					r.write(s.instance, 0, 6);
					write(r, 0x00, 0x00);
					break;
				case EDDYSTONE_URL:
					byte[] url = EddystoneURLBeacon.encodeUrl(s.url);
					write(r, 0x03, 0x03, 0xaa, 0xfe, 5 + url.length, 0x16, 0xaa, 0xfe, 0x10, s.eddystoneTxPower);
					r.write(url, 0, url.length);
					break;
				case EDDYSTONE_TLM:
					int tlmTemperature = Math.round(s.temperature * 256);
					write(r, 0x03, 0x03, 0xaa, 0xfe, 0x11, 0x16, 0xaa, 0xfe, 0x20, 0x00,
							s.batteryMillivolts >> 8, s.batteryMillivolts, tlmTemperature >> 8, tlmTemperature,
							0, 0, 0, 0, 0, 0, 0, 0);
					break;
				case MOTION:
					write(r, 0x0a, 0xff, 0x4d, 0x6f, 0x74, s.xAcceleration, s.xAcceleration >> 8,
							s.yAcceleration, s.yAcceleration >> 8, s.zAcceleration, s.zAcceleration >> 8);
					break;
			}
			records.add(r.toByteArray());
		}
		return records;
	}

	private static byte[] uuidBytes(UUID uuid) {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (uuid.getMostSignificantBits() >> (56 - 8 * i));
			bytes[8 + i] = (byte) (uuid.getLeastSignificantBits() >> (56 - 8 * i));
		}
		return bytes;
	}

	private static void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			out.write(b);
		}
	}
}
