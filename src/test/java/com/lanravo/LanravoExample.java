package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.react.modules.AddCalendarEventModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/**
 * Starts the project as its hosts would and prints what it did: run with
 * {@code mvn -B test -Dtest=LanravoExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's ID, which Robolectric leaves unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The game's settings sync stores the analytics settings and the signed-in user.
        GameSync.storeSettings(app);
        GameSync.storeUser(app, "u-1001", "ada");

        // The React Native host: a context resumed with an activity, and the project's modules.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(activity);
        AddCalendarEventModule calendar = (AddCalendarEventModule)
                new LanravoReactPackage().createNativeModules(reactContext).get(0);

        // The user allows the calendar; JavaScript adds an event.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        JavaOnlyMap config = JavaOnlyMap.of("title", "Lanravo finals", "description", "Watch the final match",
                "location", "Arena 3", "startDate", "2027-01-10T18:00:00.000Z", "endDate", "2027-01-10T20:00:00.000Z",
                "alarmOffsetMinutes", 30);
        RecordingPromise promise = new RecordingPromise();
        calendar.addEventToCalendar(config, promise);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("Promise: resolved " + promise.resolved + ", rejected " + promise.rejectedCode);
        System.out.println("Started: " + intent + " " + intent.getExtras());

        // The app tracks an event; the retry picks up the stored settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LanravoApplicationDelegate.getTrackManager().trackEvent("match_started",
                Collections.singletonMap("mode", "ranked"), Collections.singletonMap("players", 2.0));
        for (JSONObject event : TrackerEvents.all()) {
            System.out.println("Recorded: " + event.getString("event_type") + " attributes "
                    + event.optJSONObject("attributes") + " metrics " + event.optJSONObject("metrics"));
        }
    }
}
