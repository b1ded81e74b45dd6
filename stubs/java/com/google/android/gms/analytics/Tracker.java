// Stand-in for Google Analytics' Tracker, an outside library that no registry here serves.
// The app only keeps a Tracker (AnalyticsApplication.getDefaultTracker), so it has no members.
package com.google.android.gms.analytics;

public class Tracker {
}
