/*
 * Test helper that takes the PinpointManager out of the delegate's tracker by reflection and lists
 * the events its analytics client recorded.
 */
package com.lanravo;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Reads what Pinpoint recorded for the tracker that the delegate hands on.
 */
public final class TrackerEvents {
    private TrackerEvents() {
    }

    public static PinpointManager pinpoint() throws Exception {
        Object tracker = LanravoApplicationDelegate.getTrackManager();
        // getDeclaredField searches only the tracker's own class, so the field must be declared
        // there under this name. The value is null until the tracker initializes, and all() throws
        // in that case.
        Field field = tracker.getClass().getDeclaredField("mPinpointManager");
        field.setAccessible(true);
        return (PinpointManager) field.get(tracker);
    }

    public static List<JSONObject> all() throws Exception {
        return pinpoint().getAnalyticsClient().getAllEvents();
    }
}
