/*
 * Passes the application's activity lifecycle events on to listener lists, with one static
 * ActivityEvent for each kind of event. SetContext registers a single ActivityLifecycleCallbacks
 * object with the application of the given activity. Each callback hands the activity to the
 * matching event's invoke, which runs that event's listeners in the order they were added. Nothing
 * is replayed, so an event reaches only the listeners added before it happened.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands the lifecycle events of every activity of the application to the listeners of each event.
 */
public class LifecycleObserver
{
    public static class ActivityEvent
    {
        /**
         * Copy-on-write, so a listener added while an event is being delivered doesn't disturb
         * that loop; it receives only later events.
         */
        private final List<Consumer<Activity>> listeners = new CopyOnWriteArrayList<>();

        public void addListener(Consumer<Activity> listener)
        {
            listeners.add(listener);
        }

        void invoke(Activity activity)
        {
            // A listener that throws stops the remaining listeners for this event, and the
            // exception reaches the Android callback that called invoke.
            for (Consumer<Activity> listener : listeners) {
                listener.accept(activity);
            }
        }
    }

    public static final ActivityEvent activityCreated = new ActivityEvent();
    public static final ActivityEvent activityStarted = new ActivityEvent();
    public static final ActivityEvent activityResumed = new ActivityEvent();
    public static final ActivityEvent activityPaused = new ActivityEvent();
    public static final ActivityEvent activityStopped = new ActivityEvent();
    public static final ActivityEvent activitySaveInstanceState = new ActivityEvent();
    public static final ActivityEvent activityDestroyed = new ActivityEvent();

    public static void SetContext(Activity activity)
    {
        // Callbacks arrive on the main thread for every activity of the application, not only for
        // the one passed in.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCreated.invoke(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStarted.invoke(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityResumed.invoke(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityPaused.invoke(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStopped.invoke(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // The saved-state Bundle is not passed on, so listeners get only the activity.
                activitySaveInstanceState.invoke(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityDestroyed.invoke(activity);
            }
        });
    }
}
