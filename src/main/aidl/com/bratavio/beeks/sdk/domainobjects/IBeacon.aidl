package com.bratavio.beeks.sdk.domainobjects;

parcelable IBeacon;
