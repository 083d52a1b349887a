/*
 * Entry point the game calls. SetContext marks the game's activity as online for playtime
 * counting. Initialize stores the app identifier and then, on a new thread, posts the stored
 * device settings to the user-creation address. On success it starts the queue and a new session
 * and passes the answer to the success callback; on failure it passes the exception text to the
 * error callback.
 */
package com.torviria.pulseandroid;

import android.app.Activity;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.IOException;

public class Pulse
{
    public static void SetContext(Activity activity)
    {
        // The game supplies the context from its running activity, whose earlier lifecycle events
        // no listener saw.
        PlaytimeService.setUnityActivityOnline(true);
    }

    /**
     * Creates the user on the server off the caller's thread; only a created user starts the queue
     * and the session.
     */
    public static void Initialize(final String appIdentifier, final CSharpAction successCallback, final CSharpAction errorCallback)
    {
        StorageService.setString("pulse.appId", appIdentifier);
        new Thread(() -> {
            String body = JsonNodeFactory.instance.objectNode()
                    .put("appIdentifier", appIdentifier)
                    .put("deviceId", StorageService.getString("pulse.deviceId"))
                    .put("userExistBeforeSdk", StorageService.getBool("pulse.userExistBeforeSdk", false))
                    .put("metadata", Metadata.value)
                    .toString();
            String answer;
            try {
                answer = NetworkService.post(URLService.getDeviceCreationURL(), body);
            } catch (IOException e) {
                Logger.logError("Initialize failed: " + e.getMessage());
                // Both callbacks run on this background thread, not on the caller's thread.
                errorCallback.Invoke(e.getMessage());
                return;
            }
            QueueService.run();
            PlaytimeService.startSession();
            successCallback.Invoke(answer);
        }).start();
    }
}
