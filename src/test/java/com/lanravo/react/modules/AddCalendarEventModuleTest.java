/*
 * Robolectric tests of the calendar native module, taken from LanravoReactPackage as the React
 * host takes it. setUp builds a resumed activity and a fresh ReactApplicationContext, and the
 * context reports that activity only after onHostResume; that is how the tests choose between the
 * no-activity and foreground cases. Calendar permission is either granted up front on the shadow
 * application or answered by hand through the delegate's PermissionUtils. RecordingPromise lets
 * the tests read resolutions and reject codes without a bridge.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.RecordingPromise;
import com.lanravo.react.LanravoReactPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddCalendarEventModuleTest {
    private Application app;
    private Activity activity;
    private ReactApplicationContext reactContext;
    private AddCalendarEventModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(app);
        module = (AddCalendarEventModule) new LanravoReactPackage().createNativeModules(reactContext).get(0);
    }

    /**
     * Only the start date varies between calls; the end stays at 20:00 UTC on the same day.
     */
    private static JavaOnlyMap config(String startDate) {
        return JavaOnlyMap.of("title", "Finals", "description", "Final match", "location", "Arena 3",
                "startDate", startDate, "endDate", "2027-01-10T20:00:00.000Z", "alarmOffsetMinutes", 30);
    }

    private RecordingPromise add(JavaOnlyMap config) {
        RecordingPromise promise = new RecordingPromise();
        module.addEventToCalendar(config, promise);
        return promise;
    }

    private void grantCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void opensTheInsertScreenFilledFromTheConfig() {
        // Granted before the host resumes, so the module launches straight away without asking.
        grantCalendar();
        reactContext.onHostResume(activity);

        RecordingPromise promise = add(config("2027-01-10T18:00:00.000Z"));

        assertEquals("Event Intent Launched", promise.resolved);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals("Finals", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Final match", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Arena 3", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 2027-01-10 lies 20828 days after the epoch, and adding 18 hours gives 1799604000 s,
        // which is 1799604000000 ms. The end time is two hours, or 7200000 ms, later.
        assertEquals(1799604000000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1799611200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(30, intent.getIntExtra(CalendarContract.Reminders.MINUTES, 0));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, intent.getIntExtra(CalendarContract.Reminders.METHOD, 0));
        assertEquals(CalendarContract.Events.STATUS_CONFIRMED, intent.getIntExtra(CalendarContract.Events.STATUS, -1));
    }

    @Test
    public void asksTheForegroundActivityAndFollowsTheAnswer() {
        // Nothing is granted here, so the module must ask for WRITE_CALENDAR through the activity
        // that PermissionUtils holds as resumed.
        reactContext.onHostResume(activity);
        ShadowActivity shadowActivity = shadowOf(activity);

        RecordingPromise allowed = add(config("2027-01-10T18:00:00.000Z"));
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, request.requestedPermissions[0]);
        // Robolectric never answers the dialog, so the test delivers the result itself. The
        // request code from the shadow routes it to the waiting observer.
        LanravoApplicationDelegate.getPermissionUtils().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Event Intent Launched", allowed.resolved);
        assertEquals(Intent.ACTION_INSERT, shadowActivity.getNextStartedActivity().getAction());

        // The second request gets a new code, so the denial reaches only this promise.
        RecordingPromise refused = add(config("2027-01-10T18:00:00.000Z"));
        request = shadowActivity.getLastRequestedPermission();
        LanravoApplicationDelegate.getPermissionUtils().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", refused.rejectedCode);
    }

    @Test
    public void rejectsWithoutAnActivityOrWithABadDate() {
        grantCalendar();
        // The context was never resumed with an activity, so the module rejects even though the
        // permission is granted.
        assertEquals("NO_ACTIVITY", add(config("2027-01-10T18:00:00.000Z")).rejectedCode);

        reactContext.onHostResume(activity);
        // A start date without milliseconds is rejected with ERROR, and nothing is launched.
        assertEquals("ERROR", add(config("2027-01-10T18:00:00Z")).rejectedCode);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
