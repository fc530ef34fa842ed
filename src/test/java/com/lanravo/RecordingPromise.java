package com.lanravo;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

/**
 * The React Native host's part: a promise that records how it was settled. The base class's
 * other reject forms all come here; its own builds a WritableNativeMap, which needs the bridge.
 */
public class RecordingPromise extends PromiseImpl {
    public Object resolved;
    public String rejectedCode;

    public RecordingPromise() {
        super(null, null);
    }

    @Override
    public void resolve(Object value) {
        resolved = value;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        rejectedCode = code;
    }
}
