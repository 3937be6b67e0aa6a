package com.galratix.android.sdk.olgid;

import static org.junit.Assert.fail;
import static testing.Await.await;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.SignInStandIn;

/** The sign-in SDK's asynchronous calls as the tests make them, their answers recorded. */
final class OlgIdCalls {
    /**
     * Static helpers only.
     */
    private OlgIdCalls() {
    }

    /** Records each token call as "KIND ok", "KIND ERROR" or "KIND code". */
    static DmmOlgIdAccessTokenCallback tokenCallback(List<String> calls) {
        return new DmmOlgIdAccessTokenCallback() {
            public void onSuccess(DmmOlgId i, Kind kind) { calls.add(kind + " ok"); }
            public void onFailure(DmmOlgId i, Kind kind, ErrorKind error) { calls.add(kind + " " + error); }
            // Only the API error code is recorded, so assertions can compare codes and not
            // messages.
            public void onApiFailure(DmmOlgId i, Kind kind, String code, String message) { calls.add(kind + " " + code); }
        };
    }

    /** Records configure's answer as "success", "PROGRESS ErrorKind" or "cancel". */
    static DmmConfigureCallback configureCallback(List<String> result) {
        return new DmmConfigureCallback() {
            public void onSuccess(DmmOlgId instance, DmmOlgIdResult r) { result.add("success"); }
            public void onFailure(DmmOlgId instance, DmmGetOlgIdProgress p, DmmOlgIdResult r) { result.add(p + " " + r.getErrorKind()); }
            public void onCancel(DmmOlgId instance) { result.add("cancel"); }
        };
    }

    /** getOlgId with the game server's validation URL; waits for its answer. */
    static DmmOlgIdResult getOlgId(DmmOlgId sdk) throws Exception {
        AtomicReference<DmmOlgIdResult> result = new AtomicReference<>();
        sdk.getOlgId(new DmmGetOlgIdCallback() {
            public void onSuccess(DmmOlgId i, DmmOlgIdResult r) { result.set(r); }
            // A failure result is returned like a success; callers check it.
            public void onFailure(DmmOlgId i, DmmGetOlgIdProgress p, DmmOlgIdResult r) { result.set(r); }
            public void onCancel(DmmOlgId i) { fail("cancelled"); }
        }, "http://127.0.0.1" + SignInStandIn.VALIDATE_PATH + "?gameid=9&channelid=30");
        await(() -> result.get() != null);
        return result.get();
    }
}
