/*
 * Static wrapper around one shared analytics Tracker taken from the application object. Initialize
 * must be called directly first: it is the only place that sets _enable, and every other method
 * does nothing while _enable is false. Each later method calls Initialize again, which does
 * nothing once the tracker is held, and then sets the screen name or sends a hit through the
 * shared tracker.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class Analytics {
    private static Tracker _tracker = null;
    private static boolean _enable = false;

    public static void Initialize(final Activity activity) {
        if (_tracker == null) {
            _enable = true;
            // Requires the activity's Application to be MyApplication; any other class makes this
            // cast throw ClassCastException.
            MyApplication application = (MyApplication) activity.getApplication();
            _tracker = application.getTracker();
        }
    }

    public static void SendScreenName(final Activity activity, String screenName) {
        if (_enable) {
            Initialize(activity);
            // The screen name stays on the shared tracker, so it goes with this screen-view hit
            // and with later hits until it is changed.
            Set(activity, screenName);
            Send(activity, new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void SetScreenName(final Activity activity, String screenName) {
        if (_enable) {
            Initialize(activity);
            Set(activity, screenName);
        }
    }

    public static void SendEvent(final Activity activity, String category, String action,
                                 String label, Long value) {
        if (_enable) {
            Initialize(activity);
            // A null value leaves the event value out instead of sending one.
            if (value != null) {
                _tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            } else {
                _tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        }
    }

    public static void SendException(final Activity activity, Exception e) {
        if (_enable) {
            Initialize(activity);

            Thread thread = Thread.currentThread();
            // Sent as non-fatal, with a description built from the current thread's name and the
            // exception.
            _tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new StandardExceptionParser(activity, null)
                            .getDescription(thread.getName(), e))
                    .setFatal(false)
                    .build());
        }
    }

    public static void Set(final Activity activity, String screenName) {
        if (_enable) {
            Initialize(activity);
            _tracker.setScreenName(screenName);
        }
    }

    public static void Send(final Activity activity, Map<String, String> params) {
        if (_enable) {
            Initialize(activity);
            _tracker.send(params);
        }
    }

}
