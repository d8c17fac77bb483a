/*
 * Bridges uni-app JS calls to a lazily built PaymentKey that holds biometric-protected keys. Each
 * JS method sends its outcome through result, which adds an ok flag and, on failure, a code. Most
 * methods reach the engine through engine(), which needs API 28 or later and an Activity context.
 * sign, hasKey and remove take the uid and the key_id that create generated and returned. Pending
 * work is cancelled on JS request and on activity pause or destroy.
 */
package com.quanovo.biometric;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.security.SecureRandom;

/** UniModule exposing the {@link PaymentKey} biometric key operations to JS. */
public final class BiometricModule extends UniModule {

    /**
     * Null until engine() first succeeds; cancel and the lifecycle hooks read it directly.
     */
    private PaymentKey engine;

    /**
     * Both checks run on every call. The engine is built once and reused, bound to the Activity
     * seen on that first call.
     */
    private PaymentKey engine() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw new IllegalStateException("UNSUPPORTED");
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity))
            throw new IllegalStateException("UNAVAILABLE");
        if (engine == null) engine = new PaymentKey((Activity) mUniSDKInstance.getContext());
        return engine;
    }

    /**
     * A null callback drops the reply. ok and code are written last, so they replace same-named
     * keys already in payload; code is omitted when null.
     */
    private void result(UniJSCallback callback, boolean ok, String code, JSONObject payload) {
        if (callback == null) return;
        if (payload == null) payload = new JSONObject();
        payload.put("ok", ok);
        if (code != null) payload.put("code", code);
        callback.invoke(payload);
    }

    @UniJSMethod(uiThread = true)
    public void capability(JSONObject args, UniJSCallback callback) {
        JSONObject payload = new JSONObject();
        // Kept if engine() throws, so the reply still reports ok with every flag false and reason
        // UNAVAILABLE.
        PaymentKey.Capability c = new PaymentKey.Capability(false, false, false, false, "UNAVAILABLE");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) c = engine().capability();
            else c = new PaymentKey.Capability(false, false, false, false, "UNSUPPORTED");
        } catch (Exception ignored) {}
        payload.put("available", c.available);
        // Below API 30 the kind is fingerprint; from 30 on it is biometric.
        payload.put("kind", Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? "fingerprint" : "biometric");
        payload.put("supported", c.supported);
        payload.put("enrolled", c.enrolled);
        payload.put("reason_code", c.reason);
        payload.put("enrollment_required", c.enrollmentRequired);
        payload.put("settings_available", c.enrollmentRequired);
        result(callback, true, null, payload);
    }

    @UniJSMethod(uiThread = true)
    public void create(JSONObject args, UniJSCallback callback) {
        // With no args there is no uid, so the call fails before any random bytes are made.
        if (args == null) { result(callback, false, "INVALID_SCOPE", null); return; }
        try {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder keyId = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the id is 64 characters; a byte of -1
            // formats as ff.
            for (int i = 0; i < 32; i++) keyId.append(String.format("%02x", raw[i]));
            byte[] nonce = new byte[32];
            // A second, separate 32 random bytes is passed to the engine along with the id.
            new SecureRandom().nextBytes(nonce);

            String uid = args.getString("uid");
            String pubPem = engine().create(uid, keyId.toString(), nonce);

            JSONObject payload = new JSONObject();
            payload.put("key_id", keyId.toString());
            payload.put("public_key", pubPem);
            payload.put("platform", "android");
            result(callback, true, null, payload);
        } catch (Exception e) {
            // Any exception, including one from engine(), goes to PaymentKey.failureCode with
            // UNAVAILABLE as the second argument.
            result(callback, false, PaymentKey.failureCode(e, "UNAVAILABLE"), null);
        }
    }

    @UniJSMethod(uiThread = true)
    public void hasKey(JSONObject args, UniJSCallback callback) {
        boolean exists = false;
        try {
            // An old API level, null args or any exception leave exists false, and the reply still
            // reports ok.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && args != null)
                exists = engine().hasKey(args.getString("uid"), args.getString("key_id"));
        } catch (Exception ignored) {}
        JSONObject payload = new JSONObject();
        payload.put("exists", exists);
        result(callback, true, null, payload);
    }

    @UniJSMethod(uiThread = true)
    public void sign(JSONObject args, UniJSCallback callback) {
        // The API check comes before the args check, so on old devices null args still yields
        // UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { result(callback, false, "UNSUPPORTED", null); return; }
        if (args == null) { result(callback, false, "INVALID_SCOPE", null); return; }
        try {
            // The Result object passes the signature or failure code to the same callback. Only
            // exceptions thrown by this call reach the catch below.
            engine().sign(args.getString("uid"), args.getString("key_id"), args.getString("payload"),
                    args.getString("description"), new PaymentKey.Result() {
                        @Override public void success(String sig) {
                            JSONObject payload = new JSONObject();
                            payload.put("signature", sig);
                            BiometricModule.this.result(callback, true, null, payload);
                        }
                        @Override public void failure(String code) { BiometricModule.this.result(callback, false, code, null); }
                    });
        } catch (Exception e) {
            result(callback, false, PaymentKey.failureCode(e, "AUTH_FAILED"), null);
        }
    }

    @UniJSMethod(uiThread = true)
    public void remove(JSONObject args, UniJSCallback callback) {
        // Null args, an engine() failure or an error from remove all become REMOVE_FAILED.
        try {
            engine().remove(args.getString("uid"), args.getString("key_id"));
            result(callback, true, null, null);
        } catch (Exception e) {
            result(callback, false, "REMOVE_FAILED", null);
        }
    }

    @UniJSMethod(uiThread = true)
    public void cancel(JSONObject args, UniJSCallback callback) {
        // Reads the field instead of calling engine(), so cancelling never builds an engine and
        // never throws. With no engine built, it just reports ok.
        PaymentKey engine = this.engine;
        if (engine != null) engine.cancel();
        result(callback, true, null, null);
    }

    @Override
    public void onActivityPause() {
        // Cancels pending engine work before the superclass pause handler runs.
        PaymentKey engine = this.engine;
        if (engine != null) engine.cancel();
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // Cancels the same way on destroy, before the superclass handler runs.
        PaymentKey engine = this.engine;
        if (engine != null) engine.cancel();
        super.onActivityDestroy();
    }
}
