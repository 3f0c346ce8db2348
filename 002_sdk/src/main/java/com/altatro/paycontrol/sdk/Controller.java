package com.altatro.paycontrol.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Corrects the SDK clock: reads the network time once per sync and stores its offset from the
 * device clock in {@link TimeCorrectionPrefs}. The listener hears every step on the main looper.
 */
class Controller {

    public interface TimeSyncListener {
        void onStarted();

        void onDone(TimeSyncResult result);
    }

    public enum TimeSyncResult {
        CANCELLED_BY_USER,
        ERROR_CONNECTIVITY_ISSUE,
        TIME_CORRECTED,
        TIME_ALREADY_CORRECT
    }

    private final TimeCorrectionPrefs timeCorrection;
    private final NetworkTimeClient networkTimeClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TimeSyncListener listener;

    public Controller(TimeCorrectionPrefs timeCorrection, NetworkTimeClient networkTimeClient) {
        this.timeCorrection = timeCorrection;
        this.networkTimeClient = networkTimeClient;
    }

    /**
     * Attaches the listener and starts one sync.
     */
    public void setListener(TimeSyncListener listener) {
        this.listener = listener;
        sync();
    }

    private void sync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStarted();
            }
        });
        // A daemon thread, so a slow or hanging server never keeps the process alive.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                TimeSyncResult result;
                try {
                    long networkTime = networkTimeClient.fetchNetworkTime();
                    int offset = (int) Math.round((networkTime - System.currentTimeMillis()) / 1000.0);
                    if (offset != timeCorrection.getTimeCorrectionSeconds()) {
                        timeCorrection.setTimeCorrectionSeconds(offset);
                        result = TimeSyncResult.TIME_CORRECTED;
                    } else {
                        result = TimeSyncResult.TIME_ALREADY_CORRECT;
                    }
                } catch (Exception e) {
                    DebugLog.errorLog("Controller", "Time sync failed: " + e);
                    result = TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
                }
                final TimeSyncResult done = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onDone(done);
                    }
                });
            }
        }, "PayControl-TimeSync");
        worker.setDaemon(true);
        worker.start();
    }
}
