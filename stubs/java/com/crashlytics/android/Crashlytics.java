// Stand-in for Crashlytics, an outside library that no registry here serves. It has only the
// member the app calls, and setString keeps nothing.
package com.crashlytics.android;

public class Crashlytics {

	public static void setString(String key, String value) {
	}
}
