/*
 * Exposes a React Native promise method that opens the calendar app's insert-event screen,
 * prefilled from a JavaScript config map. addEventToCalendar checks calendar permissions through
 * the app's PermissionUtils. It then calls openCalendarIntent either directly or after a granted
 * request; a denial rejects the promise. openCalendarIntent builds the intent, converts UTC date
 * strings to epoch milliseconds, and resolves as soon as the screen is launched, not when the user
 * saves. The module registers for activity events, but both of its callbacks are empty.
 */
package com.lanravo.react.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@ReactModule(name = AddCalendarEventModule.REACT_CLASS)
public class AddCalendarEventModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public static final String REACT_CLASS = "SKZCalendarHelper";
    /**
     * Each call to addEventToCalendar overwrites both fields with the latest request's promise and
     * config.
     */
    private Promise eventPromise;
    private ReadableMap pendingConfig;

    private final ReactApplicationContext reactContext;

    public AddCalendarEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registration is what routes this context's activity results and new intents to the two
        // callbacks at the bottom.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    private void openCalendarIntent(ReadableMap config, Promise promise) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // The trailing Z is matched as literal text, not read as a zone, so the UTC setting on
            // the next line is what makes times count as UTC. Strings with another offset or no
            // milliseconds throw ParseException, which the catch turns into an ERROR rejection.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            if (config.hasKey("title")) {
                intent.putExtra(CalendarContract.Events.TITLE, config.getString("title"));
            }
            if (config.hasKey("description")) {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, config.getString("description"));
            }
            if (config.hasKey("startDate")) {
                // The parsed Date's getTime yields milliseconds since the epoch, the unit the
                // begin and end extras take.
                Date startDate = dateFormat.parse(config.getString("startDate"));
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
            }
            if (config.hasKey("endDate")) {
                Date endDate = dateFormat.parse(config.getString("endDate"));
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
            }
            if (config.hasKey("location")) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, config.getString("location"));
            }

            // The reminder offset goes in as minutes together with the alert method; both are
            // skipped when the key is absent.
            if (config.hasKey("alarmOffsetMinutes")) {
                intent.putExtra(CalendarContract.Reminders.MINUTES, config.getInt("alarmOffsetMinutes"));
                intent.putExtra(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            }

            intent.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            // The current activity can be null, for example while the app is in the background.
            // The promise then rejects with NO_ACTIVITY.
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.startActivity(intent);
                promise.resolve("Event Intent Launched");
            } else {
                promise.reject("NO_ACTIVITY", "No current activity found to launch the calendar intent");
            }
        } catch (Exception e) {
            // This catches parse failures and any other runtime error, attaching the exception to
            // the rejection.
            promise.reject("ERROR", "Error launching calendar intent: " + e.getMessage(), e);
        }
    }


    @ReactMethod
    public void addEventToCalendar(final ReadableMap config, final Promise promise) {
        pendingConfig = config;
        eventPromise = promise;

        PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();
        // Both permissions must already be held to skip the prompt. Only WRITE_CALENDAR is
        // requested, and the observer's granted flag alone decides the outcome.
        if (permissionUtils.hasPermission(Manifest.permission.WRITE_CALENDAR) && permissionUtils.hasPermission(Manifest.permission.READ_CALENDAR)) {
            openCalendarIntent(config, promise);
        } else {
            permissionUtils.requestPermission(Manifest.permission.WRITE_CALENDAR, new PermissionUtils.PermissionObserver() {
                @Override
                public void onPermissionResult(String permission, boolean granted) {
                    if (!granted) {
                        promise.reject("PERMISSION_DENIED", "Calendar permissions denied");
                    } else {
                        openCalendarIntent(config, promise);
                    }
                }
            });
        }
    }

    /**
     * The intent is started with startActivity rather than for a result, so nothing from it
     * reaches this method.
     */
    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode,
                                 final Intent data) {
    }

    /**
     * Callback that is invoked when a new intent is received.
     */
    @Override
    public void onNewIntent(final Intent intent) {
    }
}
