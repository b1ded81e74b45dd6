package com.bratavio.beeks.sdk.constants;

/**
 * Distance class of a beacon, estimated from its RSSI and its measured power.
 */
public enum Range {
	IMMEDIATE, // closer than half a metre
	NEAR, // up to three metres
	FAR, // further away
	UNKNOWN
}
