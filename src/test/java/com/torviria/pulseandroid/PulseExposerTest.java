/*
 * Robolectric tests that call PulseExposer the way the game does and check what the PulseServer
 * running in this process received. setUp resets the static settings, builds a resumed
 * UnityPlayerActivity and passes it in as the context. tearDown stops the server so that the next
 * test can bind it again. Sends made on other threads are waited for with await, which polls a
 * condition. Sends that a test checks straight after a call are expected to have finished before
 * that call returns.
 */
package com.torviria.pulseandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import pulse.server.PulseServer;

/** The game's calls through PulseExposer, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PulseExposerTest {
    private PulseServer server;
    private PulseExposer exposer;
    private ActivityController<UnityPlayerActivity> unity;

    @Before
    public void setUp() throws Exception {
        server = new PulseServer();
        exposer = new PulseExposer();
        // The services are static: undo what an earlier test set.
        exposer._SetEndpointType(1);
        exposer._SetEnvironmentType(1);
        exposer._SetPulseQueueSize(3);
        exposer._SetPulseQueueTimer(15);
        exposer._SetPlaytimeSendInterval(60);
        exposer._SetMetadata(null);
        // setup() takes the activity through create, start and resume.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        exposer._SetContext(unity.get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lifecycleEventsOfUnityAndAdActivitiesDrivePlaytime() throws Exception {
        startSession();
        // Ensures at least one one-second tick has counted before the pauses.
        await(() -> exposer._GetSessionPlaytime() >= 1);

        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).setup();
        // With both the game's activity and the ad activity paused, the test expects counting to
        // stop.
        unity.pause();
        ad.pause();
        // The 200 ms wait lets a tick that was already running finish before the reading is taken;
        // the 2.2 s wait then spans two ticks that must not count.
        Thread.sleep(200);
        int paused = exposer._GetSessionPlaytime();
        Thread.sleep(2200);
        assertEquals(paused, exposer._GetSessionPlaytime());

        // Resuming only the ad activity is expected to restart counting.
        ad.resume();
        await(() -> exposer._GetSessionPlaytime() > paused);
    }

    @Test
    public void initializeSendsStoredSettingsAndAnswersSuccess() throws Exception {
        exposer._SetDeviceId("device-7");
        exposer._SetUserExistBeforeSDK(true);

        String callback = initialize();

        // The success answer is the server's createUser JSON, which contains the device id.
        assertTrue(callback, callback.startsWith("success: ") && callback.contains("device-7"));
        JsonNode user = server.users.get("device-7");
        assertEquals("com.example.game", user.get("appIdentifier").asText());
        assertTrue(user.get("userExistBeforeSdk").asBoolean());
    }

    @Test
    public void initializeWithoutDeviceIdAnswersErrorAndStartsNothing() throws Exception {
        String callback = initialize();

        // With no device id stored, the server answers 400 "deviceId is missing", post throws
        // "HTTP 400: deviceId is missing" and Initialize returns before startSession, so the
        // session count stays 0.
        assertTrue(callback, callback.startsWith("error: ") && callback.contains("deviceId is missing"));
        assertEquals(0, exposer._GetSessionCount());
    }

    @Test
    public void logsFollowEnableAndDisable() {
        exposer._EnableLogs();
        exposer._SetMetadata("logged");
        exposer._DisableLogs();
        exposer._SetMetadata("silent");

        // ShadowLog records the Log calls made under the Pulse tag.
        List<String> messages = ShadowLog.getLogsForTag("Pulse").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(messages.contains("Meta data is set to: logged"));
        assertFalse(messages.contains("Meta data is set to: silent"));
    }

    @Test
    public void queueSendsOneBatchOnceItsSizeIsExceeded() throws Exception {
        exposer._SetPulseQueueSize(2);
        startSession();
        exposer._EnqueuePulse("batch-1", false);
        exposer._EnqueuePulse("batch-2", false);
        // Two pulses fill the queue of size 2 without exceeding it, and the 15 s queue timer from
        // setUp has not run out, so 3.5 s pass with nothing sent.
        Thread.sleep(3500);
        assertTrue(received("batch-1").isEmpty());

        exposer._EnqueuePulse("batch-3", false);
        // The third pulse makes 3 greater than 2, so all three go out in one batch; the server
        // then gives each event the same payload timestamp.
        await(() -> received("batch-3").size() == 1);
        String timestamp = received("batch-3").get(0).timestamp();
        assertEquals(timestamp, received("batch-1").get(0).timestamp());
        assertEquals(timestamp, received("batch-2").get(0).timestamp());
    }

    @Test
    public void queueTimerSendsASmallerQueue() throws Exception {
        exposer._SetPulseQueueSize(10);
        exposer._SetPulseQueueTimer(1);
        // Enqueued before the session starts; the 1 s timer is expected to send this single pulse,
        // well below the size of 10.
        exposer._EnqueuePulse("timed", false);
        startSession();

        await(() -> received("timed").size() == 1);
    }

    @Test
    public void immediatePulseArrivesAtOnceWithMetadata() {
        exposer._SetMetadata("meta-1");
        // There is no await here, because the send is expected to be finished when _ImmediatePulse
        // returns; without an assertion it goes to the unsafe path.
        exposer._ImmediatePulse("now");

        PulseServer.Event event = received("now").get(0);
        assertEquals("api.pulse.example", event.host());
        assertEquals("/android/unsafePulse", event.path());
        assertEquals("meta-1", event.metadata());
    }

    @Test
    public void mmpInformationArrivesAtAdjustAddress() {
        exposer._MMPInformationPulse("{\"adid\":\"a-1\"}");

        assertTrue(server.requests.stream().anyMatch(request -> request.host().equals("lambda.pulse.example")
                && request.path().equals("/adjustInformation") && request.body().equals("{\"adid\":\"a-1\"}")));
    }

    @Test
    public void unityPauseSendsTheQueue() throws Exception {
        exposer._EnqueuePulse("paused", false);
        exposer._OnUnityPause();

        await(() -> received("paused").size() == 1);
    }

    @Test
    public void environmentAndEndpointTypesMoveTheSends() {
        // Environment 0 moves sends to the staging host. Endpoint 0 moves them to the gateway
        // host, whose paths carry the /dev/v2 prefix that the server strips before routing.
        exposer._SetEnvironmentType(0);
        exposer._ImmediatePulse("to-staging");
        exposer._SetEnvironmentType(1);
        exposer._SetEndpointType(0);
        exposer._ImmediatePulse("to-gateway");

        assertEquals("staging.api.pulse.example", received("to-staging").get(0).host());
        assertEquals("gateway.pulse.example", received("to-gateway").get(0).host());
        assertTrue(server.requests.stream().anyMatch(request -> request.path().equals("/dev/v2/android/unsafePulse")));
    }

    @Test
    public void deserializeOfNoJsonIsNull() {
        // PulseServer relies on this null to refuse bodies that are not payloads.
        assertNull(PulsePayload.deserialize("no json"));
    }

    @Test
    public void lostFocusSendsPlaytimeAndTheQueue() throws Exception {
        startSession();
        exposer._EnqueuePulse("focus", false);
        exposer._OnUnityLostFocus();

        // Read straight after _OnUnityLostFocus, so the playtime send is expected to be done by
        // then, while the queue send is waited for.
        JsonNode playtime = new ObjectMapper().readTree(playtimeSends().get(0).body());
        assertEquals(1, playtime.get("sessionCount").asInt());
        assertTrue(playtime.has("sessionPlaytime"));
        await(() -> received("focus").size() == 1);
    }

    @Test
    public void secondInitializeRaisesSessionCount() throws Exception {
        startSession();
        int count = exposer._GetSessionCount();
        // Each successful Initialize counts one more session.
        startSession();

        assertEquals(count + 1, exposer._GetSessionCount());
    }

    @Test
    public void shortSendIntervalSendsPlaytimeByItself() throws Exception {
        // An interval of 1 makes the first counted second trigger a send.
        exposer._SetPlaytimeSendInterval(1);
        startSession();

        await(() -> !playtimeSends().isEmpty());
    }

    private void startSession() throws Exception {
        exposer._SetDeviceId("device-1");
        String callback = initialize();
        assertTrue(callback, callback.startsWith("success: "));
    }

    /** Calls _Initialize and waits for either callback: "success: answer" or "error: reason". */
    private String initialize() throws Exception {
        // Completes once, with whichever callback comes first; get throws a TimeoutException after
        // 10 s if neither callback arrives.
        CompletableFuture<String> callback = new CompletableFuture<>();
        exposer._Initialize("com.example.game", answer -> callback.complete("success: " + answer),
                reason -> callback.complete("error: " + reason));
        return callback.get(10, TimeUnit.SECONDS);
    }

    private List<PulseServer.Event> received(String data) {
        return server.events.stream().filter(event -> event.data().equals(data)).collect(Collectors.toList());
    }

    private List<PulseServer.Request> playtimeSends() {
        return server.requests.stream().filter(request -> request.path().equals("/general/playtime")).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails after 8 s.
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }
}
