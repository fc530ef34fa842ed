/*
 * Sends game analytics events to Amazon Pinpoint, using a Cognito credentials provider built from
 * stored settings. The constructor makes the first setup attempt. Until an attempt succeeds,
 * tracked events are copied into a bounded queue and each track call or session resume tries setup
 * again, while failed attempts schedule backoff retries on the main thread. Once the Pinpoint
 * manager exists, global attributes for the device, build and user are attached, a session is
 * started, and the queue is replayed through the same internal methods used for live events. The
 * isInitialized flag guards each public method that touches the Pinpoint manager.
 */
package com.lanravo.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.DateUtils;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LocationUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CognitoTrackManagerImpl implements CognitoTrackManager {

    /**
     * Upper bound on events queued before setup succeeds; queueEvent removes the oldest one to
     * stay within it.
     */
    private static final int MAX_PENDING_EVENTS = 100;
    /**
     * Delay of the first retry; each later retry doubles it until the 30-second cap in
     * scheduleRetry.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 1000L;
    /**
     * Retries stop after this many scheduled attempts; a successful setup resets the count to
     * zero.
     */
    private static final int MAX_RETRY_ATTEMPTS = 10;

    private Context mContext;
    private PinpointManager mPinpointManager;
    private PreferencesManager.LanravoManager mLanravoPreferencesManager;
    private PreferencesManager.UserManager mUserPreferencesManager;
    private DeviceUtils mDeviceUtils;
    private LocationUtils mLocation;
    /**
     * Set only after the Pinpoint manager is built, global attributes are added and the session is
     * started; public methods check it before using mPinpointManager.
     */
    private boolean isInitialized = false;
    /**
     * Concurrent queue of events tracked before setup, drained in arrival order by
     * processPendingEvents.
     */
    private Queue<PendingEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Bound to the main looper, so a retried attemptInitialization runs on the main thread
     * whichever thread failed.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private int retryAttempts = 0;
    /**
     * True while a retry runnable is posted and has not yet run, which keeps at most one retry
     * outstanding.
     */
    private boolean retryPending = false;

    /**
     * Snapshot of an event tracked before setup, stamped with its creation time so that stale
     * events can be skipped on replay.
     */
    private static class PendingEvent {
        final String eventType;
        final Map<String, String> attributes;
        final Map<String, Double> metrics;
        /**
         * Null marks an event from the three-argument trackEvent; a non-null value sends replay
         * through the overload that adds the tournament attribute.
         */
        final Boolean isMatchInProgress;
        final long timestamp;

        PendingEvent(String eventType, Map<String, String> attributes, Map<String, Double> metrics) {
            this(eventType, attributes, metrics, null);
        }

        PendingEvent(String eventType, Map<String, String> attributes, Map<String, Double> metrics, 
                    Boolean isMatchInProgress) {
            this.eventType = eventType;
            // Shallow copies, so later changes to the caller's maps do not alter the queued event;
            // null maps stay null and are skipped when the event is tracked.
            this.attributes = attributes != null ? new HashMap<>(attributes) : null;
            this.metrics = metrics != null ? new HashMap<>(metrics) : null;
            this.isMatchInProgress = isMatchInProgress;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public CognitoTrackManagerImpl(
            Context context,
            LocationUtils location,
            PreferencesManager.LanravoManager lanravoPreferencesManager,
            PreferencesManager.UserManager userPreferencesManager,
            DeviceUtils deviceUtils) {
        // Keeps the application context rather than the one passed in, so this long-lived object
        // does not retain an activity.
        this.mContext = context.getApplicationContext();
        this.mLocation = location;
        this.mLanravoPreferencesManager = lanravoPreferencesManager;
        this.mUserPreferencesManager = userPreferencesManager;
        this.mDeviceUtils = deviceUtils;
        // The first attempt runs synchronously here; missing settings or a thrown exception
        // schedule a retry instead of failing construction.
        attemptInitialization();
    }

    private void addEventAttributes(Map<String, String> eventAttributes, AnalyticsEvent analyticsEvent) {
        for (Map.Entry<String, String> entry: eventAttributes.entrySet()) {
            // Values are typed String, so every non-null value takes this branch; a null value
            // falls to the else branch, where String.valueOf turns it into the text "null".
            if (entry.getValue() instanceof String) {
                analyticsEvent.addAttribute(entry.getKey(), entry.getValue());
            } else {
                analyticsEvent.addAttribute(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    private void addEventMetrics(Map<String, Double> eventMetrics, AnalyticsEvent analyticsEvent){
        for (Map.Entry<String, Double> entry: eventMetrics.entrySet()) {
            analyticsEvent.addMetric(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets attributes that Pinpoint attaches to each event recorded afterwards; it needs
     * mPinpointManager, which attemptInitialization builds just before calling it.
     */
    private void addGlobalAttributes() {
        final AnalyticsClient client = mPinpointManager.getAnalyticsClient();
        client.addGlobalAttribute("platform", "android");
        client.addGlobalAttribute("otaUrl", mLanravoPreferencesManager.getSetting(GameSetting.OTA_BASE_PACKAGE_URL));
        client.addGlobalAttribute("environment", mLanravoPreferencesManager.getEnvironmentName().toLowerCase());
        client.addGlobalAttribute("gameId", String.valueOf(mLanravoPreferencesManager.getGameId()));
        client.addGlobalAttribute("otaVersion", mLanravoPreferencesManager.getOTAVersion());
        // The device ID is read on a separate single thread, so it may be added after the
        // attributes below; shutdown lets this one queued task finish before that thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            public void run() {
                client.addGlobalAttribute("deviceId", mDeviceUtils.getDeviceId(mContext));
            }
        });
        executorService.shutdown();
        client.addGlobalAttribute("sdkVersion", "2025.0.50");
        client.addGlobalAttribute("gameVersion", mLanravoPreferencesManager.getApplicationVersion());
        client.addGlobalAttribute("OS", Build.VERSION.RELEASE);
        client.addGlobalAttribute("location", mLocation.getLastLocation());
        client.addGlobalAttribute("model", Build.MODEL);
        client.addGlobalAttribute("manufacturer", Build.MANUFACTURER);
        client.addGlobalAttribute("bundleId", mContext.getPackageName());
    }

    /**
     * Matches the stored environment name exactly and case-sensitively; any other name yields an
     * empty app ID, and a null name makes the switch throw, which attemptInitialization catches
     * and then retries.
     */
    private String analyticsAppIdForEnvironment() {
        String environment = mLanravoPreferencesManager.getEnvironmentName();
        switch (environment) {
            case "Development":
                return "YOUR_DEVELOPMENT_PINPOINT_APP_ID";
            case "Staging":
                return "YOUR_STAGING_PINPOINT_APP_ID";
            case "Sandbox":
                return "YOUR_SANDBOX_PINPOINT_APP_ID";
            case "Production":
                return "YOUR_PRODUCTION_PINPOINT_APP_ID";
            default:
                return "";
        }
    }

    private void attemptInitialization() {
        try {
            String cognitoPoolID = mLanravoPreferencesManager.getSetting(GameSetting.COGNITO_POOL_ID);
            String cognitoRegionName = mLanravoPreferencesManager.getSetting(GameSetting.COGNITO_REGION);
            
            // A blank or missing pool ID or region counts as not ready; the log line reports only
            // whether each value is null, never the values themselves.
            if (cognitoPoolID == null || cognitoPoolID.trim().isEmpty() || 
                cognitoRegionName == null || cognitoRegionName.trim().isEmpty()) {
                ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Required Cognito settings not available yet, will retry. Pool ID: " + 
                               (cognitoPoolID != null ? "available" : "null") + ", Region: " + 
                               (cognitoRegionName != null ? "available" : "null"));
                scheduleRetry();
                return;
            }
            
            Regions cognitoRegion = Regions.fromName(cognitoRegionName);

            LanravoIdentityProvider lanravoIdentityProvider = new LanravoIdentityProvider(mContext, null, cognitoPoolID, cognitoRegion);

            PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                    this.mContext,
                    analyticsAppIdForEnvironment(),
                    cognitoRegion,
                    new CognitoCachingCredentialsProvider(mContext, lanravoIdentityProvider, cognitoRegion));

            mPinpointManager = new PinpointManager(pinpointConfig);
            addGlobalAttributes();
            mPinpointManager.getSessionClient().startSession();
            
            // Set before addDependentAttributes and processPendingEvents because both of them
            // return early while the flag is false.
            isInitialized = true;
            addDependentAttributes();
            // Resets the backoff, so the delay sequence starts again at one second if a retry is
            // ever scheduled again.
            retryAttempts = 0;
            ContraUtils.log("COGNITO_TRACK_MANAGER", "i", "CognitoTrackManager successfully initialized");
            
            processPendingEvents();
            
        } catch (Exception ex) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Failed to initialize CognitoTrackManager: " + ex.getMessage());
            ex.printStackTrace();
            scheduleRetry();
        }
    }

    private void processPendingEvents() {
        // Nothing is replayed until setup has finished; attemptInitialization calls this as its
        // last step.
        if (!isInitialized || pendingEvents.isEmpty()) {
            return;
        }

        ContraUtils.log("COGNITO_TRACK_MANAGER", "i", "Processing " + pendingEvents.size() + " pending events");

        while (!pendingEvents.isEmpty()) {
            PendingEvent pendingEvent = pendingEvents.poll();
            if (pendingEvent != null) {
                // Events older than 300000 ms at replay are dropped. An event queued before the
                // first failure and replayed after retry #6, about 61 seconds of backoff later
                // (1+2+4+8+16+30), is still sent.
                long eventAge = System.currentTimeMillis() - pendingEvent.timestamp;
                if (eventAge > 300000) {
                    ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Skipping old pending event: " + pendingEvent.eventType);
                    continue;
                }

                // Routes the event to the internal overload that matches the public overload which
                // queued it.
                if (pendingEvent.isMatchInProgress != null) {
                    trackEventInternal(pendingEvent.eventType, pendingEvent.attributes, 
                                     pendingEvent.metrics, pendingEvent.isMatchInProgress);
                } else {
                    trackEventInternal(pendingEvent.eventType, pendingEvent.attributes, 
                                     pendingEvent.metrics);
                }
            }
        }
    }

    private void queueEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics) {
        queueEvent(eventType, eventAttributes, eventMetrics, null);
    }

    private void queueEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics, 
                           Boolean isMatchInProgress) {
        // At the limit the oldest event is polled off first, so the queue stays at 100 and keeps
        // the most recent events.
        if (pendingEvents.size() >= MAX_PENDING_EVENTS) {
            pendingEvents.poll();
            ContraUtils.log("COGNITO_TRACK_MANAGER", "w", "Pending events queue full, removed oldest event");
        }
        
        PendingEvent pendingEvent = new PendingEvent(eventType, eventAttributes, eventMetrics, isMatchInProgress);
        pendingEvents.offer(pendingEvent);
        ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Queued event for later processing: " + eventType);
    }

    private void scheduleRetry() {
        // While a retry is waiting, a failed attempt from another path neither posts another nor
        // uses up the budget.
        if (retryPending) {
            return;
        }
        if (retryAttempts >= MAX_RETRY_ATTEMPTS) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Max retry attempts reached, giving up on Cognito initialization");
            return;
        }

        // Exponential backoff, capped at 30 seconds
        retryAttempts++;
        // Attempt n waits 1000 * 2^(n-1) ms. For example, retry #3 waits 4000 ms, and retry #6
        // would wait 32000 ms but is capped to 30000 ms on the next line.
        long delay = INITIAL_RETRY_DELAY_MS * (long) Math.pow(2, retryAttempts - 1);
        delay = Math.min(delay, 30000);

        ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Scheduling Cognito initialization retry #" + retryAttempts + 
                       " in " + delay + "ms");

        retryPending = true;
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared before the attempt so that a failure inside it can post the next retry;
                // the isInitialized check skips the attempt when another path has already
                // succeeded.
                retryPending = false;
                if (!isInitialized) {
                    attemptInitialization();
                }
            }
        }, delay);
    }

    /**
     * Sets the username and userId global attributes from the stored user, using empty strings
     * when no user is stored; setup calls it once, and it does nothing before setup.
     */
    public void addDependentAttributes() {
        if (!isInitialized) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Cannot add dependent attributes, manager not initialized");
            return;
        }
        
        final AnalyticsClient client = mPinpointManager.getAnalyticsClient();
        final User user = mUserPreferencesManager.getUser();
        String userName = user == null ? "" : user.getUsername();
        String userID = user == null ? "" : user.getId();
        client.addGlobalAttribute("username", userName);
        client.addGlobalAttribute("userId", userID);
    }

    public void onPauseSession() {
        if (!isInitialized) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Cannot pause session, manager not initialized");
            return;
        }
        
        // Pausing and then submitting flushes events that were recorded but not yet sent, such as
        // those from the match-aware overload.
        mPinpointManager.getSessionClient().pauseSession();
        mPinpointManager.getAnalyticsClient().submitEvents();
    }

    public void onResumeSession() {
        if (!isInitialized) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "d", "Cannot resume session, manager not initialized");
            // A resume before setup succeeds triggers an immediate setup attempt instead of
            // waiting for the scheduled retry.
            attemptInitialization();
            return;
        }
        
        mPinpointManager.getSessionClient().resumeSession();
    }

    /**
     * Passes empty maps rather than null, so the logs show {} and both add loops simply run zero
     * times.
     */
    public void trackEvent(String eventType) {
        Map<String, String> eventAttributes = new HashMap<>();
        Map<String, Double> eventMetrics = new HashMap<>();
        trackEvent(eventType, eventAttributes, eventMetrics);
    }

    public void trackEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics) {
        // Before setup, the event is queued first and then setup is attempted at once; if that
        // succeeds, processPendingEvents sends this event from the queue, so it is not tracked
        // twice.
        if (!isInitialized) {
            queueEvent(eventType, eventAttributes, eventMetrics);
            attemptInitialization();
            return;
        }
        
        trackEventInternal(eventType, eventAttributes, eventMetrics);
    }

    private void trackEventInternal(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics) {
        // These lines run before the null check, so a null event type still shows up in both log
        // lines.
        ContraUtils.log("COGNITO_TRACK_MANAGER", "i", eventType + " attributes " + eventAttributes);
        ContraUtils.log("COGNITO_TRACK_MANAGER", "i", eventType + " metrics " + eventMetrics);

        if (eventType == null) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Error: trackEvent called with a null eventType");
            return;
        }

        final LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        final AnalyticsClient client = mPinpointManager.getAnalyticsClient();
        // Drops the global otaVersion set during setup so that the per-event value from the React
        // controller, added below, is the one attached.
        client.removeGlobalAttribute("otaVersion");
        final AnalyticsEvent analyticsEvent = client.createEvent(eventType);
        analyticsEvent.addAttribute("time", DateUtils.formatISO8601Date(new Date()));
        analyticsEvent.addAttribute("otaVersion", controller.getOTAVersion());
        String attrsStr = "null";
        if (eventAttributes != null) {
            addEventAttributes(eventAttributes, analyticsEvent);
            attrsStr = eventAttributes.toString();
        }
        String metricsStr = "null";
        if (eventMetrics != null) {
            addEventMetrics(eventMetrics, analyticsEvent);
            metricsStr = eventMetrics.toString();
        }
        
        // Records the event locally, logs a one-line summary to Crashlytics such as "levelEnd,
        // attrs: {score=12}, metrics: {}", then submits the recorded batch.
        client.recordEvent(analyticsEvent);
        String log = String.format("%s, attrs: %s, metrics: %s", eventType, attrsStr, metricsStr);
        CrashlyticsUtils.instance().log(log);
        client.submitEvents();
    }

    public void trackEvent(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics, boolean isMatchInProgress) {
        if (!isInitialized) {
            // The boolean autoboxes to a non-null Boolean here, so on replay the queued event goes
            // through the four-argument internal method.
            queueEvent(eventType, eventAttributes, eventMetrics, isMatchInProgress);
            attemptInitialization();
            return;
        }
        
        trackEventInternal(eventType, eventAttributes, eventMetrics, isMatchInProgress);
    }

    /**
     * Follows the same steps as the three-argument version and adds shouldAttachTournamentInfo as
     * YES or NO. It records the event without calling submitEvents, so the event is sent by the
     * next submission, for example from onPauseSession or a three-argument track.
     */
    private void trackEventInternal(String eventType, Map<String, String> eventAttributes, Map<String, Double> eventMetrics, boolean isMatchInProgress) {
        if (eventType == null) {
            ContraUtils.log("COGNITO_TRACK_MANAGER", "e", "Error: trackEvent called with a null eventType");
            return;
        }

        final LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        final AnalyticsClient client = mPinpointManager.getAnalyticsClient();
        client.removeGlobalAttribute("otaVersion");
        final AnalyticsEvent analyticsEvent = client.createEvent(eventType);
        analyticsEvent.addAttribute("time", DateUtils.formatISO8601Date(new Date()));
        analyticsEvent.addAttribute("shouldAttachTournamentInfo", isMatchInProgress? "YES" : "NO");
        analyticsEvent.addAttribute("otaVersion", controller.getOTAVersion());
        String attrsStr = "null";
        if (eventAttributes != null) {
            addEventAttributes(eventAttributes, analyticsEvent);
            attrsStr = eventAttributes.toString();
        }
        String metricsStr = "null";
        if (eventMetrics != null) {
            addEventMetrics(eventMetrics, analyticsEvent);
            metricsStr = eventMetrics.toString();
        }
        
        client.recordEvent(analyticsEvent);
        String log = String.format("%s, attrs: %s, metrics: %s", eventType, attrsStr, metricsStr);
        CrashlyticsUtils.instance().log(log);
    }
}
