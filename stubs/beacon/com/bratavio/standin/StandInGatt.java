package com.bratavio.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.bratavio.beeks.sdk.domainobjects.EddystoneURLBeacon;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for a physical beacon's GATT side (a device, not rebuilt here), used under Robolectric
 * by the tests and the README's start. It hooks Robolectric's Bluetooth shadows: a connection to
 * the stand-in's address is accepted, the service with the IO characteristic is offered, and each
 * request written to that characteristic becomes a reply computed from the request and the
 * BeaconStandIn's state (see the GATT protocol), which the SDK reads back.
 */
public class StandInGatt {

	private static final UUID SERVICE = UUID.fromString("0b1e0001-c0de-4e7a-9f2d-31a7b3c0ffee");
	private static final UUID IO = UUID.fromString("0b1e0002-c0de-4e7a-9f2d-31a7b3c0ffee");

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Hooks the device with the stand-in's address: a GATT connection to it reaches the stand-in. */
	public static void install(final BeaconStandIn standIn) {
		shadowOf(device(standIn)).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(final BluetoothGatt gatt) {
				if (standIn.silent) {
					return;
				}
				standIn.authenticated = false;
				standIn.challenge = null;
				BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				service.addCharacteristic(new IoCharacteristic(standIn));
				shadowOf(gatt).addDiscoverableService(service);
				// the link comes up after connectGatt has returned, as on a device
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						shadowOf(gatt).notifyConnection(standIn.address);
					}
				});
			}
		});
	}

	/** Drops the link: the SDK's callback sees the connection lost. */
	public static void dropLink(BeaconStandIn standIn) {
		standIn.authenticated = false;
		for (BluetoothGatt gatt : shadowOf(device(standIn)).getBluetoothGatts()) {
			ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
			if (shadowGatt.isConnected()) {
				shadowGatt.notifyDisconnection(standIn.address);
			}
		}
	}

	private static BluetoothDevice device(BeaconStandIn standIn) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(standIn.address);
	}

	/** The IO characteristic: what is written to it becomes the reply that is read back. */
	private static class IoCharacteristic extends BluetoothGattCharacteristic {
		private final BeaconStandIn standIn;

		IoCharacteristic(BeaconStandIn standIn) {
			super(IO, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
			this.standIn = standIn;
		}

		/**
		 * Android's BluetoothGattCharacteristic.setValue stores the bytes it is given, but this
		 * one stores the reply computed from them, so a write is answered by what the next read
		 * returns. A null or empty value is stored as given.
		 */
		@Override
		public boolean setValue(byte[] value) {
			return super.setValue(value == null || value.length == 0 ? value : reply(standIn, value));
		}
	}

	private static byte[] reply(BeaconStandIn s, byte[] request) {
		int op = request[0] & 0xff;
		if (!s.authenticated && op != 0x05 && op != 0x06 || s.refused.contains(op)) {
			return error(op);
		}
		ByteBuffer in = ByteBuffer.wrap(request, 1, request.length - 1).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer out;
		switch (op) {
			case 0x01:
				s.alertLevel = request[1];
				return new byte[]{(byte) 0x81, request[1]};
			case 0x02:
				s.linkLossAlertLevel = request[1];
				return new byte[]{(byte) 0x82, request[1]};
			case 0x03:
				out = reply(op, 20);
				out.put((byte) ((s.batteryMillivolts - 2600) / 10));
				out.putShort((short) Math.round(s.temperature * 4));
				out.putInt(s.sId);
				out.position(17);
				out.putShort(s.firmwareRevision);
				out.put((byte) s.deviceType);
				return out.array();
			case 0x04:
				out = reply(op, 4);
				out.put((byte) 0);
				out.putShort((short) Math.round(s.temperature * 4));
				return out.array();
			case 0x05:
				s.challenge = new byte[16];
				RANDOM.nextBytes(s.challenge);
				return reply(op, 17).put(s.challenge).array();
			case 0x06:
				s.authenticated = s.challenge != null
						&& Arrays.equals(aes(Cipher.ENCRYPT_MODE, s.key, s.challenge), Arrays.copyOfRange(request, 1, request.length));
				s.challenge = null;
				return status(op, s.authenticated ? 0 : 1);
			case 0x07:
				if (request.length != 17) {
					return status(op, 1);
				}
				s.key = aes(Cipher.DECRYPT_MODE, s.key, Arrays.copyOfRange(request, 1, 17));
				return status(op, 0);
			case 0x08:
				out = reply(op, 9);
				for (int value : s.connectionSettings) {
					out.putShort((short) value);
				}
				return out.array();
			case 0x10:
				if (request[1] == 1) {
					ByteBuffer uuid = ByteBuffer.wrap(request, 2, 16);
					s.iBeaconUuid = new UUID(uuid.getLong(), uuid.getLong());
				}
				out = reply(op, 18).order(ByteOrder.BIG_ENDIAN).put(request[1]);
				return out.putLong(s.iBeaconUuid.getMostSignificantBits()).putLong(s.iBeaconUuid.getLeastSignificantBits()).array();
			case 0x11:
				if (request[1] == 1) {
					ByteBuffer values = ByteBuffer.wrap(request, 2, 4);
					s.major = values.getShort() & 0xffff;
					s.minor = values.getShort() & 0xffff;
				}
				out = reply(op, 6).order(ByteOrder.BIG_ENDIAN).put(request[1]);
				return out.putShort((short) s.major).putShort((short) s.minor).array();
			case 0x12:
				if (request.length == 17) {
					s.namespace = Arrays.copyOfRange(request, 1, 11);
					s.instance = Arrays.copyOfRange(request, 11, 17);
				}
				return reply(op, 17).put(s.namespace).put(s.instance).array();
			case 0x13:
				if (request.length > 1) {
					s.url = EddystoneURLBeacon.decodeUrl(request, 1, request.length - 1);
				}
				byte[] url = EddystoneURLBeacon.encodeUrl(s.url);
				return reply(op, 1 + url.length).put(url).array();
			case 0x18:
			case 0x1A:
				int advType = request[2];
				int[] settings = s.intervalTx.get(advType);
				if (settings == null) {
					settings = new int[]{1600, 0, 16000, 0, 0, 0};
					s.intervalTx.put(advType, settings);
				}
				if (op == 0x18 && request.length == 9) {
					in.position(3);
					settings[0] = in.getShort() & 0xffff;
					settings[1] = in.get();
					settings[2] = in.getShort() & 0xffff;
					settings[3] = in.get();
				} else if (op == 0x1A) {
					settings[4] = request[3];
					settings[1] = request[4];
					settings[5] = request[5];
					settings[3] = request[6];
				}
				out = reply(op, 9).put((byte) 2).put((byte) advType);
				return out.putShort((short) settings[0]).put((byte) settings[1]).putShort((short) settings[2]).put((byte) settings[3]).array();
			case 0x19:
				if (request.length == 17) {
					s.advSettings = Arrays.copyOfRange(request, 1, 17);
				}
				return reply(op, 17).put(s.advSettings).array();
			case 0x1B:
				s.accelerometerConfig = Arrays.copyOfRange(request, 1, 10);
				return reply(op, 10).put(s.accelerometerConfig).array();
			case 0x29:
				byte[] types = s.advRspTypes.get((int) request[2]);
				if (request.length == 6) {
					types = Arrays.copyOfRange(request, 3, 6);
					s.advRspTypes.put((int) request[2], types);
				} else if (types == null) {
					types = new byte[]{1, 0, 1};
				}
				return reply(op, 6).put((byte) 2).put(request[2]).put(types).array();
			case 0x70:
				s.firmwareSize = in.getInt();
				s.firmwareCrc = in.getInt() & 0xffffffffL;
				s.firmwareReceived = new ByteArrayOutputStream();
				return status(op, 0);
			case 0x71:
				if (s.firmwareReceived == null || in.getInt() != s.firmwareReceived.size()) {
					return status(op, 1);
				}
				if (s.firmwareReceived.size() + request.length - 5 > s.firmwareSize) {
					return status(op, 3);
				}
				byte[] block = Arrays.copyOfRange(request, 5, request.length);
				if (s.corruptFirmware && block.length > 0) {
					block[0] ^= 1;
				}
				s.firmwareReceived.write(block, 0, block.length);
				return status(op, 0);
			case 0x72:
				if (s.firmwareReceived == null || s.firmwareReceived.size() != s.firmwareSize) {
					return status(op, 3);
				}
				byte[] image = s.firmwareReceived.toByteArray();
				CRC32 crc = new CRC32();
				crc.update(image);
				if (crc.getValue() != s.firmwareCrc) {
					return status(op, 2);
				}
				s.firmwareImage = image;
				return status(op, 0);
			default:
				return error(op);
		}
	}

	private static ByteBuffer reply(int op, int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) (op | 0x80));
	}

	private static byte[] status(int op, int status) {
		return new byte[]{(byte) (op | 0x80), (byte) status};
	}

	private static byte[] error(int op) {
		return new byte[]{(byte) 0xFF, (byte) op};
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
