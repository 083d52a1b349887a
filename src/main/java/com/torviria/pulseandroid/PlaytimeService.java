/*
 * startSession raises the stored session count, sets playtime back to zero and replaces any
 * running timer with a new one whose one-second task does the counting. The two online flags are
 * set from other threads and gate each tick. sendPlaytime posts the current playtime, the stored
 * count and the metadata, and it is called both from the tick and by outside callers.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Counts the session's playtime, one second a tick while the Unity activity or an ad activity is
 * online, and sends it every playtimeSendInterval seconds of counted playtime.
 */
public class PlaytimeService {
    private static volatile boolean unityActivityOnline = false;
    private static volatile boolean adActivityOnline = false;
    /**
     * A value of 0 or less stops the timer from sending; sendPlaytime still works when called
     * directly.
     */
    private static volatile int playtimeSendInterval = 60;

    private static final AtomicInteger sessionPlaytime = new AtomicInteger(0);
    private static final AtomicReference<Timer> currentTimer = new AtomicReference<>(null);

    public static void setUnityActivityOnline(boolean value) {
        unityActivityOnline = value;
    }

    public static void setAdActivityOnline(boolean value) {
        adActivityOnline = value;
    }

    public static void setPlaytimeSendInterval(int value) {
        playtimeSendInterval = value;
    }

    public static int getSessionPlaytime() {
        return sessionPlaytime.get();
    }

    public static int getSessionCount() {
        return StorageService.getInt("pulse.sessionCount", 0);
    }

    /**
     * Starts a new session: counts it and restarts the playtime from zero.
     */
    static void startSession() {
        StorageService.setInt("pulse.sessionCount", getSessionCount() + 1);
        sessionPlaytime.set(0);

        Timer timer = new Timer();
        // Swapped atomically so that only the newest timer keeps counting; the previous timer is
        // cancelled after the swap.
        Timer existingTimer = currentTimer.getAndSet(timer);
        if (existingTimer != null) {
            existingTimer.cancel();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick while both activities are offline neither counts nor sends, so playtime
                // measures only seconds spent online.
                if (!unityActivityOnline && !adActivityOnline) return;

                int playtime = sessionPlaytime.incrementAndGet();
                // With an interval of 60, sends happen at playtime 60, 120 and 180. The send runs
                // on the timer's thread, so the next tick waits until it returns.
                if (playtimeSendInterval > 0 && playtime % playtimeSendInterval == 0) {
                    sendPlaytime();
                }
            }
        }, 1000, 1000);
    }

    public static void sendPlaytime() {
        String body = JsonNodeFactory.instance.objectNode()
                .put("sessionPlaytime", getSessionPlaytime())
                .put("sessionCount", getSessionCount())
                .put("metadata", Metadata.value)
                .toString();
        NetworkService.send(URLService.getPlaytimeURL(), body);
    }
}
