package com.prirono.android.service;

import android.util.Log;

import prirono.p.android.OctoLogMessageReceiver;

/*
 * This is a version of the StreamService which is using the logcat as
 * output for the log messages
 */
public class StreamServiceDebug extends StreamService {

    /*
     * Return a logcat logger
     */
    @Override
    protected OctoLogMessageReceiver getLogger() {
        // Replaces the no-op logger, so every service message goes to logcat at debug level.
        return logcatLogger;
    }

    private static final OctoLogMessageReceiver logcatLogger = new OctoLogMessageReceiver() {

        public void log(String logTag, String message) {
            Log.d(logTag, message);
        }
    };
}
