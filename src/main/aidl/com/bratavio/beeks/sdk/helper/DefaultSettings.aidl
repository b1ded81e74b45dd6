package com.bratavio.beeks.sdk.helper;

parcelable DefaultSettings;
