/*
 * Drives the tracker that the delegate built and reads what it recorded from Pinpoint through
 * TrackerEvents. The tracker cannot initialize until the analytics settings are stored. Events
 * tracked before then are queued and replayed once a retry finds the settings. settingsArrive
 * stores the settings and advances the main looper by one second so that retry runs. The tests
 * cover global attributes, the match flag, session events, the user refresh and the queue's limit.
 */
package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanravo.GameSync;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.TrackerEvents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CognitoTrackManagerImplTest {
    private Application app;
    private CognitoTrackManager tracker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tracker = LanravoApplicationDelegate.getTrackManager();
    }

    /** The settings sync writes the settings; the tracker's first retry, a second later, picks them up. */
    private void settingsArrive() {
        GameSync.storeSettings(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Filters every recorded event by its event_type, including Pinpoint's own session events.
     */
    private static List<JSONObject> events(String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : TrackerEvents.all()) {
            if (event.getString("event_type").equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Asserts that exactly one event of the type exists, so a duplicate from a replay fails the
     * test.
     */
    private static JSONObject attributes(String type) throws Exception {
        List<JSONObject> found = events(type);
        assertEquals(1, found.size());
        return found.get(0).getJSONObject("attributes");
    }

    @Test
    public void recordsAnEventWithItsAttributesMetricsAndTheGlobalAttributes() throws Exception {
        // The user is stored before initialization, so the first global attributes already carry
        // it.
        GameSync.storeUser(app, "u-1001", "ada");
        settingsArrive();

        tracker.trackEvent("match_started", Collections.singletonMap("mode", "ranked"),
                Collections.singletonMap("players", 2.0));

        JSONObject event = events("match_started").get(0);
        JSONObject attributes = event.getJSONObject("attributes");
        assertEquals("ranked", attributes.getString("mode"));
        assertEquals(2.0, event.getJSONObject("metrics").getDouble("players"), 0);
        assertTrue(attributes.has("time"));
        assertEquals("42", attributes.getString("otaVersion"));
        assertEquals("android", attributes.getString("platform"));
        // The stored "Development" comes back lowercased, and the int 7 comes back as the string
        // "7".
        assertEquals("development", attributes.getString("environment"));
        assertEquals("7", attributes.getString("gameId"));
        assertEquals("1.0.3", attributes.getString("gameVersion"));
        assertEquals("https://ota.example.com/packages", attributes.getString("otaUrl"));
        assertEquals("com.lanravo", attributes.getString("bundleId"));
        assertEquals("ada", attributes.getString("username"));
        assertEquals("u-1001", attributes.getString("userId"));
        // The overload without the match flag leaves this attribute out entirely.
        assertFalse(attributes.has("shouldAttachTournamentInfo"));
    }

    @Test
    public void marksEventsTrackedDuringAMatch() throws Exception {
        settingsArrive();

        // With the flag true the attribute is "YES"; null metrics are accepted.
        tracker.trackEvent("round_won", Collections.singletonMap("round", "3"), null, true);

        JSONObject attributes = attributes("round_won");
        assertEquals("YES", attributes.getString("shouldAttachTournamentInfo"));
        assertEquals("3", attributes.getString("round"));
    }

    @Test
    public void replaysEventsQueuedBeforeTheSettingsArrive() throws Exception {
        tracker.trackEvent("app_opened");
        tracker.trackEvent("round_lost", null, null, false);
        // No settings are stored yet, so Pinpoint does not exist and both events wait in the
        // queue.
        assertNull(TrackerEvents.pinpoint());

        settingsArrive();

        assertFalse(attributes("app_opened").has("shouldAttachTournamentInfo"));
        // An explicit false gives "NO", while the shortest overload adds no attribute.
        assertEquals("NO", attributes("round_lost").getString("shouldAttachTournamentInfo"));
    }

    @Test
    public void recordsThePauseAndResumeOfTheSession() throws Exception {
        // No looper idling here, so the retry has not run; the resume below initializes the
        // tracker itself.
        GameSync.storeSettings(app);
        // Before initialization, a resume initializes the tracker and starts the session.
        tracker.onResumeSession();
        assertEquals(1, events("_session.start").size());

        tracker.onPauseSession();
        tracker.onResumeSession();

        assertEquals(1, events("_session.pause").size());
        assertEquals(1, events("_session.resume").size());
    }

    @Test
    public void attachesTheSignedInUserOnceThereIsOne() throws Exception {
        settingsArrive();
        tracker.trackEvent("before_sign_in");
        // Without a user, both attributes are empty strings rather than absent.
        assertEquals("", attributes("before_sign_in").getString("username"));
        assertEquals("", attributes("before_sign_in").getString("userId"));

        GameSync.storeUser(app, "u-2002", "grace");
        // Called after the user is stored so the tracker re-reads it before the next event.
        tracker.addDependentAttributes();
        tracker.trackEvent("after_sign_in");

        assertEquals("grace", attributes("after_sign_in").getString("username"));
        assertEquals("u-2002", attributes("after_sign_in").getString("userId"));
    }

    @Test
    public void queueKeepsTheNewestHundredAndNullTypesRecordNothing() throws Exception {
        // That is 101 events, queued_0 to queued_100. The queue holds 100, so the oldest,
        // queued_0, is dropped.
        for (int i = 0; i <= 100; i++) {
            tracker.trackEvent("queued_" + i, null, null, false);
        }
        settingsArrive();

        assertTrue(events("queued_0").isEmpty());
        assertEquals(1, events("queued_1").size());
        assertEquals(1, events("queued_100").size());
        // Events with a null type, from either overload, add nothing to the recorded list.
        tracker.trackEvent(null, null, null);
        tracker.trackEvent(null, null, null, true);
        // The session's start and the hundred newest events; the null types left nothing.
        assertEquals(101, TrackerEvents.all().size());
    }
}
