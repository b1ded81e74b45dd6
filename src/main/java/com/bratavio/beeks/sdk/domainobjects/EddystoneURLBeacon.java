package com.bratavio.beeks.sdk.domainobjects;

import android.os.Parcel;

import java.io.ByteArrayOutputStream;

/**
 * An Eddystone-URL frame: after the frame type and TX power, the URL as a scheme prefix byte and
 * bytes where the Eddystone expansion codes stand for common text. encodeUrl and decodeUrl are
 * also used to write the URL to a beacon.
 */
public class EddystoneURLBeacon extends Eddystone {

	private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
	private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
			".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

	public EddystoneURLBeacon(Beacon dataBeacon) {
		super(dataBeacon);
	}

	public String getURL() {
		int offset = getFrameOffset();
		// the service data's length byte stands before 16 aa fe; it counts the 16 too
		int length = getScanRecord()[offset - 4] & 0xFF;
		return decodeUrl(getScanRecord(), offset + 2, length - 5);
	}

	/** the URL from its scheme byte at offset and the encoded bytes after it, length counting both */
	public static String decodeUrl(byte[] data, int offset, int length) {
		StringBuilder url = new StringBuilder(SCHEMES[data[offset]]);
		for (int index = offset + 1; index < offset + length; index++) {
			int code = data[index] & 0xFF;
			if (code < EXPANSIONS.length) {
				url.append(EXPANSIONS[code]);
			} else {
				url.append((char) code);
			}
		}
		return url.toString();
	}

	/** the scheme byte followed by the URL's rest, with the expansion codes put in */
	public static byte[] encodeUrl(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int position = 0;
		// "http://www." is tried before "http://", as SCHEMES lists them
		for (int scheme = 0; scheme < SCHEMES.length; scheme++) {
			if (url.startsWith(SCHEMES[scheme])) {
				out.write(scheme);
				position = SCHEMES[scheme].length();
				break;
			}
		}
		while (position < url.length()) {
			int code = 0;
			while (code < EXPANSIONS.length && !url.startsWith(EXPANSIONS[code], position)) {
				code++;
			}
			if (code < EXPANSIONS.length) {
				out.write(code);
				position += EXPANSIONS[code].length();
			} else {
				out.write(url.charAt(position));
				position++;
			}
		}
		return out.toByteArray();
	}

	public static final Creator<EddystoneURLBeacon> CREATOR = new Creator<EddystoneURLBeacon>() {
		public EddystoneURLBeacon createFromParcel(Parcel in) {
			return new EddystoneURLBeacon(Beacon.CREATOR.createFromParcel(in));
		}

		public EddystoneURLBeacon[] newArray(int size) {
			return new EddystoneURLBeacon[size];
		}
	};
}
