/*
 * Creates, checks, uses and deletes per-user ECDSA P-256 signing keys in the Android Keystore,
 * with every use gated on strong biometric authentication. alias turns a user id and key id into
 * the keystore alias. create generates an attested key, checks its protections through checked,
 * and returns its public key as PEM. certificates exports the attestation chain. sign runs a
 * biometric prompt around an initialized Signature and signs the payload only after
 * authentication. The shared pending signal allows one prompt at a time, and cancel and remove use
 * it; errors are reduced to fixed reason codes by authenticationError and failureCode.
 */
package com.quanovo.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages a non-extractable P-256 signing key protected by Android Keystore and
 * strong biometric authentication. The key is invalidated when biometric enrollment changes.
 */
public final class PaymentKey {
    /**
     * sign reports its outcome through these methods: success gets the Base64 signature, and
     * failure gets one of the fixed reason codes.
     */
    public interface Result {
        void success(String value);
        void failure(String code);
    }

    /**
     * Used for system services, the prompt, its main-thread executor and the finishing and
     * destroyed checks after authentication.
     */
    private final Activity activity;
    /**
     * Holds the cancellation signal of the prompt in progress. While it is non-null, a new sign
     * call fails with BUSY; the prompt callbacks set it back to null.
     */
    private CancellationSignal pending;

    public PaymentKey(Activity activity) {
        this.activity = activity;
    }

    /**
     * uid is 1 to 19 digits with no leading zero, and keyId is exactly 64 lowercase hex
     * characters. For example, uid 42 gives quanovo.payment.v1.42.<keyId>.
     */
    public static String alias(String uid, String keyId) {
        // Reject malformed input instead of normalizing it, so distinct scopes never
        // collapse to the same alias.
        if (uid == null || keyId == null ||
            !uid.matches("[1-9][0-9]{0,18}") ||
            !keyId.matches("[a-f0-9]{64}")) {
            // INVALID_SCOPE is one of the messages failureCode passes through unchanged.
            throw new IllegalArgumentException("INVALID_SCOPE");
        }
        return "quanovo.payment.v1." + uid + "." + keyId;
    }

    /**
     * Translates framework authentication errors to stable cross-platform reasons.
     * Unknown platform errors map to AUTH_FAILED.
     */
    public static String authenticationError(int code) {
        // Several framework codes collapse into one reason. Both lockout codes give LOCKED_OUT and
        // both cancel codes give CANCELLED, so callers cannot tell a temporary lockout from a
        // permanent one.
        switch (code) {
        case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
        case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
            return "LOCKED_OUT";
        case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
            return "PASSCODE_NOT_SET";
        case BiometricPrompt.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
            return "SECURITY_UPDATE_REQUIRED";
        case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            return "HARDWARE_UNAVAILABLE";
        case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
            return "NOT_ENROLLED";
        case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
            return "TIMEOUT";
        case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
        case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
            return "CANCELLED";
        // These two cases return the same value as default; they are listed explicitly.
        case BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS:
            return "AUTH_FAILED";
        case BiometricPrompt.BIOMETRIC_ERROR_VENDOR:
            return "AUTH_FAILED";
        case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
            return "UNSUPPORTED";
        default:
            return "AUTH_FAILED";
        }
    }

    /**
     * Preserves only the well-known internal security reasons from bounded causes.
     * Any other exception message is never passed through.
     */
    public static String failureCode(Throwable first, String fallback) {
        // Checks at most five links: first plus four causes. UserNotAuthenticatedException and
        // KeyPermanentlyInvalidatedException are subclasses of InvalidKeyException, so they must
        // be tested before the general InvalidKeyException test, or every one of them would become
        // KEY_INVALIDATED. For example, a RuntimeException wrapping
        // IllegalStateException("UNSAFE_KEY") yields UNSAFE_KEY at depth 1.
        Throwable current = first;
        for (int depth = 0; current != null && depth < 5; depth++, current = current.getCause()) {
            if (current instanceof KeyPermanentlyInvalidatedException ||
                current instanceof UnrecoverableKeyException) {
                return "KEY_INVALIDATED";
            }
            if (current instanceof UserNotAuthenticatedException) {
                return "AUTH_FAILED";
            }
            if (current instanceof InvalidKeyException) {
                return "KEY_INVALIDATED";
            }
            if (current instanceof InvalidAlgorithmParameterException) {
                return "UNSAFE_KEY";
            }
            String message = current.getMessage();
            if (message != null && (
                message.equals("KEY_INVALIDATED") || message.equals("UNSAFE_KEY") ||
                message.equals("KEY_EXISTS") || message.equals("INVALID_SCOPE") ||
                message.equals("INVALID_PAYLOAD") || message.equals("UNSUPPORTED") ||
                message.equals("NOT_ENROLLED") || message.equals("PASSCODE_NOT_SET") ||
                message.equals("LOCKED_OUT") || message.equals("HARDWARE_UNAVAILABLE") ||
                message.equals("SECURITY_UPDATE_REQUIRED") || message.equals("UNAVAILABLE")
            )) return message;
        }
        // Reached when no link matches, for example with messages such as BUSY, INVALID_CRYPTO or
        // ATTESTATION_UNAVAILABLE, or when the match lies deeper than five links.
        return fallback;
    }

    /**
     * Fixed result of one capability check; reason is AVAILABLE only when available is true.
     */
    public static final class Capability {
        public final boolean supported;
        public final boolean enrolled;
        public final boolean enrollmentRequired;
        public final boolean available;
        public final String reason;

        /**
         * Takes available first, which differs from the order the fields are declared in.
         */
        Capability(boolean available, boolean supported, boolean enrolled, boolean enrollmentRequired, String reason) {
            this.available = available;
            this.supported = supported;
            this.enrolled = enrolled;
            this.enrollmentRequired = enrollmentRequired;
            this.reason = reason;
        }
    }

    /** Reports whether strong biometric signing can be used on this device, and why not. */
    public Capability capability() {
        // Below API 28 there is no BiometricPrompt, so the device counts as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return new Capability(false, false, false, false, "UNSUPPORTED");
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // From API 30, BiometricManager is asked about strong biometrics. API 28 and 29 fall
        // through to the FingerprintManager checks below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager bm = activity.getSystemService(BiometricManager.class);
            if (bm == null) return new Capability(false, false, false, false, "UNSUPPORTED");
            int status = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
                return new Capability(false, false, false, false, "UNSUPPORTED");
            // This test runs after the hardware test but before the status is read, so a device
            // with no lock screen reports PASSCODE_NOT_SET even when it has no biometrics
            // enrolled.
            if (km == null || !km.isDeviceSecure())
                return new Capability(false, true, false, true, "PASSCODE_NOT_SET");
            if (status == BiometricManager.BIOMETRIC_SUCCESS)
                return new Capability(true, true, true, false, "AVAILABLE");
            if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
                return new Capability(false, true, false, true, "NOT_ENROLLED");
            if (status == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED)
                return new Capability(false, true, false, false, "SECURITY_UPDATE_REQUIRED");
            if (status == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
                return new Capability(false, true, false, false, "HARDWARE_UNAVAILABLE");
            // Any other status, such as an unsupported authenticator type, gives UNAVAILABLE with
            // supported set to false.
            return new Capability(false, false, false, false, "UNAVAILABLE");
        }
        FingerprintManager fm = activity.getSystemService(FingerprintManager.class);
        if (fm == null || !fm.isHardwareDetected())
            return new Capability(false, false, false, false, "UNSUPPORTED");
        if (km == null || !km.isDeviceSecure())
            return new Capability(false, true, false, true, "PASSCODE_NOT_SET");
        if (!fm.hasEnrolledFingerprints())
            return new Capability(false, true, false, true, "NOT_ENROLLED");
        return new Capability(true, true, true, false, "AVAILABLE");
    }

    /**
     * Runs the full capability check on every call.
     */
    public boolean available() { return capability().available; }

    /**
     * Each call returns a freshly loaded AndroidKeyStore instance; load(null) is required before
     * the store can be used.
     */
    private KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /**
     * Returns the key only if its KeyInfo shows the required protections. A missing alias throws
     * KEY_INVALIDATED; AndroidKeyStore keys take a null password.
     */
    private PrivateKey checked(String alias) throws Exception {
        PrivateKey key = (PrivateKey) store().getKey(alias, null);
        if (key == null) throw new IllegalStateException("KEY_INVALIDATED");
        // KeyInfo can only be obtained through the AndroidKeyStore provider's KeyFactory for the
        // key's own algorithm.
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
        KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
        // Require a hardware-backed key that needs authentication for every single use
        // and is invalidated by new biometric enrollment.
        if (!info.isInsideSecureHardware() ||
            !info.isUserAuthenticationRequired() ||
            !info.isUserAuthenticationRequirementEnforcedBySecureHardware() ||
            info.getUserAuthenticationValidityDurationSeconds() > 0 ||
            !info.isInvalidatedByBiometricEnrollment()) {
            throw new IllegalStateException("UNSAFE_KEY");
        }
        return key;
    }

    /**
     * Checks run in this order: capability, challenge length, alias format, existing alias. Only
     * then is the key generated.
     */
    public String create(String uid, String keyId, byte[] challenge) throws Exception {
        Capability cap = capability();
        if (!cap.available) throw new IllegalStateException(cap.reason);
        // A challenge of any length other than 32 bytes, or a null challenge, is reported as
        // INVALID_SCOPE.
        if (challenge == null || challenge.length != 32) throw new IllegalArgumentException("INVALID_SCOPE");
        String alias = alias(uid, keyId);
        // An existing key is never overwritten; the caller has to remove it first.
        if (store().containsAlias(alias)) throw new IllegalStateException("KEY_EXISTS");
        // The attestation challenge is embedded in the attestation certificate, which certificates
        // later exports.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .setAttestationChallenge(challenge);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 with BIOMETRIC_STRONG requires a strong biometric for every single
            // signature.
            b.setUserAuthenticationParameters(0,
                KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            // On API 28 and 29, -1 means authentication is required for every use.
            b.setUserAuthenticationValidityDurationSeconds(-1);
        }
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            g.initialize(b.build());
            g.generateKeyPair();
            // Confirms that the device actually enforced the requested protections. If it did not,
            // UNSAFE_KEY is thrown and the catch below deletes the key.
            checked(alias);
            // The encoding is the DER SubjectPublicKeyInfo, which is Base64-encoded on one line
            // between the PEM markers.
            byte[] encoded = store().getCertificate(alias).getPublicKey().getEncoded();
            return "-----BEGIN PUBLIC KEY-----\n" +
                Base64.encodeToString(encoded, Base64.NO_WRAP) +
                "\n-----END PUBLIC KEY-----\n";
        } catch (Exception e) {
            // Deletes the half-created entry so a retry does not fail with KEY_EXISTS, then
            // rethrows the original error.
            store().deleteEntry(alias);
            throw e;
        }
    }

    /**
     * Returns each certificate as Base64 DER in keystore chain order, leaf first; for example, a
     * four-certificate chain yields four strings. The key's protections are not checked here.
     */
    public String[] certificates(String uid, String keyId) throws Exception {
        Certificate[] chain = store().getCertificateChain(alias(uid, keyId));
        // Accept only a bounded attestation chain of the leaf plus at least one issuer.
        if (chain == null || chain.length < 2 || chain.length > 8)
            throw new IllegalStateException("ATTESTATION_UNAVAILABLE");
        String[] out = new String[chain.length];
        for (int i = 0; i < chain.length; i++)
            out[i] = Base64.encodeToString(chain[i].getEncoded(), Base64.NO_WRAP);
        return out;
    }

    public boolean hasKey(String uid, String keyId) {
        // Any failure, including a malformed scope, a missing key or UNSAFE_KEY, yields false, so
        // a key that exists but fails checked counts as absent.
        try { checked(alias(uid, keyId)); return true; } catch (Exception ignored) { return false; }
    }

    public void sign(String uid, String keyId, String canonical, String description, Result result) {
        // Only one prompt may run at a time.
        if (pending != null) { result.failure("BUSY"); return; }
        try {
            Capability cap = capability();
            if (!cap.available) { result.failure(cap.reason); return; }
            // The payload must start with the version header and be at most 4096 characters. The
            // description is shown as the prompt subtitle and must not be blank.
            if (canonical == null || !canonical.startsWith("QuanoVo/biometric-payment/v1\n") ||
                canonical.length() > 4096 || description == null || description.trim().isEmpty()) {
                result.failure("INVALID_PAYLOAD");
                return;
            }
            Signature sig = Signature.getInstance("SHA256withECDSA");
            // The Signature is initialized before the prompt. An invalidated key fails here and is
            // mapped to KEY_INVALIDATED, while the per-use key can only sign once the prompt
            // authenticates this CryptoObject.
            sig.initSign(checked(alias(uid, keyId)));
            CancellationSignal cancellation = new CancellationSignal();
            // pending is set only after initialization succeeds, so earlier failures leave it
            // null.
            pending = cancellation;
            // Ensures only the first of the negative button, the error callback and the success
            // callback reports a result.
            final AtomicBoolean completed = new AtomicBoolean(false);
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
                .setTitle("QuanoVo 支付验证")
                .setSubtitle(description)
                .setNegativeButton("使用支付密码", activity.getMainExecutor(), (d, w) -> {
                    if (completed.compareAndSet(false, true)) {
                        // Cancelling the prompt may trigger an error callback afterwards, but
                        // completed is already set, so USE_PASSWORD is the only result reported.
                        pending = null; cancellation.cancel(); result.failure("USE_PASSWORD");
                    }
                });
            // API 28 and 29 have no authenticator setter, so the prompt uses its default biometric
            // behavior there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            }
            BiometricPrompt prompt = b.build();
            prompt.authenticate(new BiometricPrompt.CryptoObject(sig), cancellation, activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationError(int code, CharSequence text) {
                        if (completed.compareAndSet(false, true)) {
                            pending = null;
                            result.failure(authenticationError(code));
                        }
                    }
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticated) {
                        if (!completed.compareAndSet(false, true)) return;
                        pending = null;
                        try {
                            // A success that arrives after cancellation, or while the activity is
                            // closing, is reported as CANCELLED and nothing is signed.
                            if (cancellation.isCanceled() || activity.isFinishing() || activity.isDestroyed()) {
                                result.failure("CANCELLED"); return;
                            }
                            // The authenticated crypto object must carry the exact signature
                            // instance initialized above; anything else is rejected.
                            Signature authenticatedSignature = authenticated.getCryptoObject() == null ?
                                null : authenticated.getCryptoObject().getSignature();
                            // Compares by reference, not by equality.
                            if (authenticatedSignature == null || authenticatedSignature != sig) {
                                throw new IllegalStateException("INVALID_CRYPTO");
                            }
                            // The payload is signed as UTF-8 bytes; the DER-encoded ECDSA
                            // signature is returned as unwrapped Base64.
                            authenticatedSignature.update(canonical.getBytes(StandardCharsets.UTF_8));
                            result.success(Base64.encodeToString(
                                authenticatedSignature.sign(), Base64.NO_WRAP));
                        } catch (Exception ex) {
                            // INVALID_CRYPTO is not among the passed-through codes, so it is
                            // reported as AUTH_FAILED.
                            result.failure(failureCode(ex, "AUTH_FAILED"));
                        }
                    }
                });
        } catch (Exception e) { pending = null; result.failure(failureCode(e, "AUTH_FAILED")); }
    }

    /**
     * Reads pending once into a local variable and cancels it; pending itself is left for the
     * prompt callbacks to clear.
     */
    public void cancel() {
        CancellationSignal c = pending;
        if (c != null) c.cancel();
    }

    /**
     * Cancels any prompt in progress before deleting, so an outstanding sign stops before its key
     * is removed. A malformed scope still throws INVALID_SCOPE from alias.
     */
    public void remove(String uid, String keyId) throws Exception {
        cancel();
        store().deleteEntry(alias(uid, keyId));
    }
}
