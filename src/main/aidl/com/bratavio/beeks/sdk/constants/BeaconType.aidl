package com.bratavio.beeks.sdk.constants;

parcelable BeaconType;
