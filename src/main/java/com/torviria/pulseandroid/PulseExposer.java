/*
 * Bridges calls from a Unity host into the Pulse Android services. _SetContext hands the host
 * Activity to LifecycleObserver, StorageService and Pulse, and subscribes one handler to each
 * activity lifecycle event. Pulse data enters through _EnqueuePulse, which adds to QueueService's
 * shared static queue, or through _ImmediatePulse and _MMPInformationPulse, which go straight to
 * NetworkService. Host pause and focus-loss callbacks flush the queue. The lifecycle handlers sort
 * each activity into Unity or other by class name and set the matching online flag in
 * PlaytimeService, while the setters write static config fields or storage keys that other
 * services read later.
 */
package com.torviria.pulseandroid;

import android.app.Activity;

public class PulseExposer
{
       private Activity activity;

    // UnityInitializer: Supply the Unity context.
    public void _SetContext(Activity unityActivity)
    {
        activity = unityActivity;

        LifecycleObserver.SetContext(unityActivity);
        StorageService.SetContext(unityActivity);
        Pulse.SetContext(unityActivity);

        // Handlers are bound as method references on this instance, so lifecycle events reported
        // by LifecycleObserver reach this object's private handlers below.
        LifecycleObserver.activityCreated.addListener(this::_OnActivityCreated);
        LifecycleObserver.activityStarted.addListener(this::_OnActivityStarted);
        LifecycleObserver.activityResumed.addListener(this::_OnActivityResumed);
        LifecycleObserver.activityPaused.addListener(this::_OnActivityPaused);
        LifecycleObserver.activityStopped.addListener(this::_OnActivityStopped);
        LifecycleObserver.activitySaveInstanceState.addListener(this::_OnActivitySaveInstanceState);
        LifecycleObserver.activityDestroyed.addListener(this::_OnActivityDestroyed);
    }


    public void _Initialize(String appIdentifier,CSharpAction successCallback, CSharpAction errorCallback)
    {
        // The success and error callbacks are passed through unchanged, so the host is notified by
        // Pulse, not by this class.
        Pulse.Initialize(appIdentifier,successCallback,errorCallback);
    }

    public void _SetMetadata(final String value)
    {
        // Metadata.value is static and is read by PulsePayload.Create when a payload is built, so
        // it also applies to data queued before this call but dispatched after it.
        Metadata.value = value;
        Logger.log("Meta data is set to: " + Metadata.value);
    }
    public void _EnqueuePulse(final String data, final boolean force)
    {
        Logger.log("Enqueuing data: " + data);
        QueueService.Enqueue(data);
        // A forced flush sends everything waiting in the queue, not just this item, in one
        // payload.
        if (force) {
            QueueService.SendQueuedData();
        }
    }
    public void _ImmediatePulse(String data)
    {
        Logger.log("Sending data immediately. " + data);
        // Build Pulse
        PulsePayload payload = PulsePayload.Create().WithData(data);
        // Skips the queue and calls transmitPulse on the caller's thread, whereas queued batches
        // are sent on a new thread.
        NetworkService.transmitPulse(payload);
    }
    public void _MMPInformationPulse(String payload)
    {
        Logger.log("Sending MMP Information. payload: " + payload);
        NetworkService.transmitMMPInformation(payload);
    }

    public void _OnUnityResume()
    {
        Logger.log("UnityCallback resume.");
    }

    public void _OnUnityPause()
    {
        Logger.log("UnityCallback paused.");
        // Flushes on pause so queued items go out while the app is still running.
        QueueService.SendQueuedData();
    }

    public boolean _IsDeviceSupported() {
        // Returns true for every device; no check is made here.
        return true;
    }

    public boolean _IsDeviceVerified() {
        return true;
    }

    public void _OnUnityQuit()
    {
        Logger.log("UnityCallback quit.");
    }

    public void _OnUnityGainFocus()
    {

        Logger.log("UnityCallback gain focus.");
    }

    public void _OnUnityLostFocus()
    {

        Logger.log("UnityCallback lost focus.");
        // The queue is flushed before playtime is sent.
        QueueService.SendQueuedData();
        PlaytimeService.sendPlaytime();
    }

    // Lifecycle Management

    private void _OnActivityCreated(Activity activity) {
        // Create, start and resume mark an activity online; pause, stop, save-instance-state and
        // destroy mark it offline, so an activity opened over Unity turns the Unity flag off and
        // the other flag on.
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityStarted(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityResumed(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(true);
        } else {
            PlaytimeService.setAdActivityOnline(true);
        }
    }

    private void _OnActivityPaused(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    private void _OnActivityStopped(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    private void _OnActivitySaveInstanceState(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    private void _OnActivityDestroyed(Activity activity) {
        if (isUnityActivity(activity)) {
            PlaytimeService.setUnityActivityOnline(false);
        } else {
            PlaytimeService.setAdActivityOnline(false);
        }
    }

    public void _EnableLogs()
    {
        Logger.setLogsEnabled(true);
    }

    public  void _DisableLogs()
    {
        Logger.setLogsEnabled(false);
    }
    public  void _SuppressErrors()
    {
        Logger.setErrorSuppress(true);
    }
    public void _SetUserExistBeforeSDK(boolean value)
    {
        Logger.log("Settings user exist before SDK: " + value);
        // Persisted under a fixed key, so the value survives restarts and is read through
        // StorageService.
        StorageService.setBool("pulse.userExistBeforeSdk",value);
    }
    public void _SetAppIdentifier(String value)
    {
        Logger.log("Setting App identifier: " + value);
        StorageService.setString("pulse.appId" ,value);
    }
    public void _SetDeviceId(String value)
    {
        Logger.log("Setting Device Identifier: " + value);
        StorageService.setString("pulse.deviceId" ,value);
    }
    public void _SetPulseQueueSize(int value)
    {
        Logger.log("Settings queue size: " + value);
        // Read by the queue timer on each tick; it sends when the queue size exceeds this value,
        // so 3 means a fourth item triggers a send.
        QueueService.batchSize = value;
    }
    public void  _SetPulseQueueTimer(int value)
    {
        Logger.log("Settings queue timer: " + value);
        // Compared against a counter that grows by 3 per 3-second tick, so the value is in
        // seconds; the int is widened to the float field.
        QueueService.timerThreshold = value;
    }
    public void _SetEndpointType(int value) {
        Logger.log("Setting endpoint type to: " + value);
        // 0 selects the gateway; any other value selects the load balancer, unless the environment
        // type is 0.
        URLService.endpointType = value;
    }
    public void _SetEnvironmentType(int value) {
        Logger.log("Setting environment type to: " + value);
        // 0 selects the sandbox URL whatever the endpoint type is.
        URLService.environmentType = value;
    }
    public int _GetEnvironmentType() {
        return URLService.environmentType;
    }
    public void _SetPlaytimeSendInterval(int value) {
        Logger.log("Setting playtime send interval to: " + value);
        PlaytimeService.setPlaytimeSendInterval(value);
    }

    public int _GetSessionPlaytime() {
        return PlaytimeService.getSessionPlaytime();
    }
    public int _GetSessionCount() {
        return PlaytimeService.getSessionCount();
    }

    // Helper method to check if this is the Unity activity
    private boolean isUnityActivity(Activity activity) {
        // Lowercases the local class name and matches a substring, so any activity whose name
        // contains UnityPlayerActivity counts as Unity and every other one counts as an ad
        // activity.
        return activity.getLocalClassName().toLowerCase().contains("unityplayeractivity");
    }
}
