package com.reporting.remote;

import android.util.Log;

/**
 * Stand-in for a remote logging service that no reachable registry serves:
 * the message goes to the local log only.
 */
public class RemoteLog {
    public static void log(String message) {
        Log.i("RemoteLog", message);
    }
}
