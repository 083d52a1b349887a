/*
 * Buffers pulse strings in a static list and sends them as one batched payload. run starts a timer
 * that ticks every 3 seconds and dispatches when the queue holds more than batchSize items or the
 * tick counter passes timerThreshold. SendQueuedData dispatches on demand. Every queue and timer
 * change happens under one lock, and Enqueue alone never sends anything.
 */
package com.torviria.pulseandroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class QueueService {
    public static int batchSize  = 3;
    public static float timerThreshold = 15.0f;// a.k.a. force flush.

    private static final List<String> queue = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong queueTimer = new AtomicLong(0);
    private static final AtomicReference<Timer> currentTimer = new AtomicReference<>(null);
    private static final Object lock = new Object();

    public static void SendQueuedData() {
        DispatchQueue();
    }

    public static void run() {
        synchronized (lock) {
            // Cancels any earlier timer, so calling run again restarts the schedule and the
            // counter instead of adding a second timer.
            Timer existingTimer = currentTimer.get();
            if (existingTimer != null) {
                existingTimer.cancel();
            }
            queueTimer.set(0);

            Timer timer = new Timer();
            currentTimer.set(timer);

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // A task from a replaced timer exits here, so only the newest timer can
                        // dispatch.
                        if (currentTimer.get() != timer) return;

                        // The counter also grows while the queue is empty, so after a long idle
                        // spell the next item is sent on the next tick. With the threshold at 15,
                        // ticks at 0 to 15 seconds bring it to 18, which passes the threshold at
                        // the 15-second tick.
                        queueTimer.addAndGet(3); // One tick every 3 seconds

                        if (queue.isEmpty()) {
                            return;
                        } else if (queue.size() > batchSize) {
                            DispatchQueue();
                            return;
                        } else if (queueTimer.get() > timerThreshold) {
                            DispatchQueue();
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    public static void Enqueue(String data) {
        synchronized (lock) {
            queue.add(data);
        }
    }

    private static void DispatchQueue() {
        synchronized (lock) {
            if (queue.isEmpty()) {
                return;
            }

            // The items are copied and cleared under the lock, so anything enqueued afterwards
            // goes into the next batch.
            String[] queuedDataCopy = queue.toArray(new String[queue.size()]);
            queue.clear();
            queueTimer.set(0);

            // The send runs on a new thread, so the lock is released without waiting for the
            // network.
            PulsePayload payload = PulsePayload.Create().WithData(queuedDataCopy);

            // Dispatch the payload to the network
            new Thread(() -> NetworkService.transmitPulse(payload)).start();
        }
    }
}
