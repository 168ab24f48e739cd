package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no reachable registry serves.
 * It reports nothing; it only lets the app hand a kit to {@link io.fabric.sdk.android.Fabric}.
 */
public class Crashlytics {
}
