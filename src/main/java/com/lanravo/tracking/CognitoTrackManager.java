/*
 * Analytics interface: session pause and resume, events with optional attributes, metrics and a
 * match-in-progress flag, and a refresh of user-dependent attributes.
 */
package com.lanravo.tracking;

import java.util.Map;

public interface CognitoTrackManager {
    void addDependentAttributes();

    void onPauseSession();

    void onResumeSession();

    void trackEvent(String eventType);

    void trackEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics);

    void trackEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics,
                    boolean isMatchInProgress);
}
