/*
 * Runs one session from start to end and prints the SDK log along with what the server received.
 * The settings are given before the context, and initialization is awaited. After that, pulses are
 * queued and sent, and an ad activity runs for about two seconds. Finally, losing focus sends the
 * playtime and the queue.
 */
package example;

import android.app.Activity;

import com.torviria.pulseandroid.PulseExposer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import pulse.server.PulseServer;

/**
 * The game's part, run by `mvn -B -Pexample test`: calls PulseExposer in the order the game does,
 * under Robolectric with the stand-in player activity and server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PulseExample {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured log lines to standard output.
        ShadowLog.stream = System.out;
        PulseServer server = new PulseServer();
        try {
            PulseExposer pulse = new PulseExposer();
            pulse._EnableLogs();
            pulse._SetMetadata("{\"os\":\"Android 15\",\"build\":\"1.0.0\"}");
            pulse._SetDeviceId("example-device");
            pulse._SetAppIdentifier("com.example.game");
            pulse._SetUserExistBeforeSDK(false);
            pulse._SetContext(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());

            CountDownLatch initialized = new CountDownLatch(1);
            pulse._Initialize("com.example.game",
                    answer -> { System.out.println("Initialize succeeded: " + answer); initialized.countDown(); },
                    reason -> { System.out.println("Initialize failed: " + reason); initialized.countDown(); });
            // The result of the await is not checked, so after 10 s the example carries on whether
            // or not a callback came.
            initialized.await(10, TimeUnit.SECONDS);

            // With a size of 2, the third pulse exceeds the queue and all three go out as one
            // batch, as queueSendsOneBatchOnceItsSizeIsExceeded checks.
            pulse._SetPulseQueueSize(2);
            pulse._EnqueuePulse("{\"name\":\"LevelStart\"}", false);
            pulse._EnqueuePulse("{\"name\":\"LevelEnd\"}", false);
            pulse._EnqueuePulse("{\"name\":\"Purchase\"}", false);
            pulse._ImmediatePulse("{\"name\":\"AppOpen\"}");
            pulse._MMPInformationPulse("{\"adid\":\"example-adid\"}");

            // A plain Activity is not the game's class, so the tests expect it to drive the ad
            // flag; the 2 s sleep then allows about two ticks.
            ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).setup();
            Thread.sleep(2000);
            ad.pause().stop().destroy();

            pulse._OnUnityLostFocus();
            // Gives the queue send, which runs on its own thread, time to arrive before the list
            // is printed.
            Thread.sleep(1000);

            System.out.println("Session playtime: " + pulse._GetSessionPlaytime() + " s");
            System.out.println("Session count: " + pulse._GetSessionCount());
            System.out.println("The server received:");
            for (PulseServer.Request request : server.requests) {
                System.out.println("  " + request.host() + request.path() + " " + request.body().replaceAll("\\s+", " "));
            }
        } finally {
            server.stop();
        }
    }
}
