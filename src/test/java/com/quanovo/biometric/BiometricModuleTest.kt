package com.quanovo.biometric

import android.app.KeyguardManager
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.host.HostActivity
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import standin.biometric.DevicePrompt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePrompt::class])
class BiometricModuleTest {
    private lateinit var activity: HostActivity
    private lateinit var module: BiometricModule
    private val results = mutableListOf<JSONObject>()
    private val payload = "QuanoVo/biometric-payment/v1\norder=7&amount=12.50"

    @Before
    fun setUp() {
        DevicePrompt.returnCrypto = true
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        module = BiometricModule().apply { mUniSDKInstance = UniModule.Instance { activity } }
        device(hardware = true, type = BiometricManager.Authenticators.BIOMETRIC_STRONG, secure = true)
    }

    private fun device(hardware: Boolean, type: Int, secure: Boolean) {
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(hardware)
            setAuthenticatorType(type)
        }
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
    }

    /** As the host does: the @UniJSMethod by name, fastjson arguments; returns the answers so far. */
    private fun call(method: String, json: String): List<JSONObject> {
        results.clear()
        BiometricModule::class.java.getMethod(method, JSONObject::class.java, UniJSCallback::class.java)
            .invoke(module, JSON.parseObject(json), UniJSCallback { results += it as JSONObject })
        shadowOf(Looper.getMainLooper()).idle()
        return results.toList()
    }

    private fun one(method: String, json: String) = call(method, json).single()

    private fun create(uid: String = "42"): JSONObject = one("create", """{"uid":"$uid"}""").also { assertEquals(true, it["ok"]) }

    private fun signArgs(keyId: String, text: String = payload, description: String = "向 Alice 转账") =
        JSONObject().fluentPut("uid", "42").fluentPut("key_id", keyId).fluentPut("payload", text)
            .fluentPut("description", description).toJSONString()

    private fun settle(): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        return results.single()
    }

    @Test
    fun capabilityReportsAvailableAndEachReason() {
        val c = one("capability", "{}")
        assertEquals(listOf(true, true, "biometric", true, true, "AVAILABLE", false, false),
            listOf("ok", "available", "kind", "supported", "enrolled", "reason_code", "enrollment_required", "settings_available").map { c[it] })

        device(hardware = true, type = BiometricManager.Authenticators.BIOMETRIC_STRONG, secure = false)
        val noPass = one("capability", "{}")
        assertEquals(listOf(true, false, "PASSCODE_NOT_SET", true, true),
            listOf("ok", "available", "reason_code", "enrollment_required", "settings_available").map { noPass[it] })

        device(hardware = true, type = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, secure = true)
        assertEquals("NOT_ENROLLED", one("capability", "{}")["reason_code"])

        device(hardware = false, type = 0, secure = true)
        val none = one("capability", "{}")
        assertEquals(listOf(true, false, false, "UNSUPPORTED"), listOf("ok", "available", "supported", "reason_code").map { none[it] })
    }

    @Test
    fun createGivesKeyIdAndPublicKey() {
        val r = create()
        val keyId = r.getString("key_id")
        assertTrue(keyId.matches(Regex("[0-9a-f]{64}")))
        assertEquals("android", r["platform"])
        val pem = r.getString("public_key")
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----\n"))
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pem.lines()[1])))
        assertEquals("EC", pub.algorithm)
        assertEquals(true, one("hasKey", """{"uid":"42","key_id":"$keyId"}""")["exists"])
    }

    @Test
    fun createRejectsBadScopeAndMissingCapability() {
        for (args in listOf("""{"uid":"042"}""", """{"uid":"abc"}""", """{"uid":"12345678901234567890"}""", "{}"))
            assertEquals(args, "INVALID_SCOPE", one("create", args)["code"])
        device(hardware = true, type = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, secure = true)
        val r = one("create", """{"uid":"42"}""")
        assertEquals(listOf(false, "NOT_ENROLLED"), listOf(r["ok"], r["code"]))
    }

    @Test
    fun hasKeyOnlyForTheKeyMade() {
        val keyId = create().getString("key_id")
        assertEquals(true, one("hasKey", """{"uid":"42","key_id":"$keyId"}""")["exists"])
        assertEquals(false, one("hasKey", """{"uid":"43","key_id":"$keyId"}""")["exists"])
        assertEquals(false, one("hasKey", """{"uid":"42","key_id":"${"0".repeat(64)}"}""")["exists"])
        assertEquals(false, one("hasKey", """{"uid":"42","key_id":"${keyId.uppercase()}"}""")["exists"])
    }

    @Test
    fun signAfterPromptSucceedsVerifiesWithPublicKey() {
        val made = create()
        assertEquals(emptyList<JSONObject>(), call("sign", signArgs(made.getString("key_id"))))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val r = settle()
        assertEquals(true, r["ok"])
        val pub = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(made.getString("public_key").lines()[1])))
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(pub); update(payload.toByteArray()) }
        assertTrue(verifier.verify(Base64.getDecoder().decode(r.getString("signature"))))
    }

    @Test
    fun signRejectsPayloadsBeforeAnyPrompt() {
        val keyId = create().getString("key_id")
        for (args in listOf(
            signArgs(keyId, text = "QuanoVo/biometric-payment/v2\nx"),
            signArgs(keyId, text = payload + "x".repeat(4097 - payload.length)),
            signArgs(keyId, description = "  "),
        )) assertEquals("INVALID_PAYLOAD", one("sign", args)["code"])
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
        call("sign", signArgs(keyId, text = payload + "x".repeat(4096 - payload.length)))
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null)
    }

    @Test
    fun secondSignWhilePendingIsBusyAndCancelEndsThePrompt() {
        val keyId = create().getString("key_id")
        val pending = mutableListOf<JSONObject>()
        module.sign(JSON.parseObject(signArgs(keyId)), UniJSCallback { pending += it as JSONObject })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<JSONObject>(), pending)
        assertEquals(listOf(false, "BUSY"), one("sign", signArgs(keyId)).let { listOf(it["ok"], it["code"]) })
        assertEquals(true, one("cancel", "{}")["ok"])
        assertEquals(listOf(false, "CANCELLED"), pending.single().let { listOf(it["ok"], it["code"]) })
        assertEquals(emptyList<JSONObject>(), call("sign", signArgs(keyId)))
    }

    @Test
    fun negativeButtonAnswersUsePasswordOnce() {
        val keyId = create().getString("key_id")
        call("sign", signArgs(keyId))
        val button = ReflectionHelpers.getField<Any>(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo")
        ReflectionHelpers.getField<DialogInterface.OnClickListener>(button, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE)
        val r = settle()
        assertEquals(listOf(false, "USE_PASSWORD"), listOf(r["ok"], r["code"]))
        assertEquals(emptyList<JSONObject>(), call("sign", signArgs(keyId)))
    }

    @Test
    fun promptErrorsMapToCodes() {
        val keyId = create().getString("key_id")
        for ((error, code) in listOf(
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT to "LOCKED_OUT",
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT to "LOCKED_OUT",
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED to "CANCELLED",
            BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT to "TIMEOUT",
            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS to "NOT_ENROLLED",
            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT to "UNSUPPORTED",
            BiometricPrompt.BIOMETRIC_ERROR_VENDOR to "AUTH_FAILED",
        )) {
            call("sign", signArgs(keyId))
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "")
            assertEquals(code, settle()["code"])
        }
        // 成功回调必须带回同一个 Signature 实例，否则不签名
        DevicePrompt.returnCrypto = false
        call("sign", signArgs(keyId))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val r = settle()
        assertEquals(listOf(false, "AUTH_FAILED", null), listOf(r["ok"], r["code"], r["signature"]))
    }

    @Test
    fun removeDeletesTheKey() {
        val keyId = create().getString("key_id")
        assertEquals(true, one("remove", """{"uid":"42","key_id":"$keyId"}""")["ok"])
        assertEquals(false, one("hasKey", """{"uid":"42","key_id":"$keyId"}""")["exists"])
        assertEquals("KEY_INVALIDATED", one("sign", signArgs(keyId))["code"])
        assertEquals("REMOVE_FAILED", one("remove", """{"uid":"x","key_id":"$keyId"}""")["code"])
    }

    @Test
    fun keyWithoutPerUseBiometricIsUnsafe() {
        val keyId = "ab".repeat(32)
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(PaymentKey.alias("42", keyId), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair()
        assertEquals(false, one("hasKey", """{"uid":"42","key_id":"$keyId"}""")["exists"])
        assertEquals("UNSAFE_KEY", one("sign", signArgs(keyId))["code"])
    }

    @Test
    fun failureCodeKeepsOnlyKnownReasons() {
        assertEquals("AUTH_FAILED", PaymentKey.failureCode(RuntimeException(UserNotAuthenticatedException()), "X"))
        assertEquals("KEY_INVALIDATED", PaymentKey.failureCode(KeyPermanentlyInvalidatedException(), "X"))
        assertEquals("X", PaymentKey.failureCode(IllegalStateException("INVALID_CRYPTO"), "X"))
        assertEquals("UNSAFE_KEY", PaymentKey.failureCode(RuntimeException(IllegalStateException("UNSAFE_KEY")), "X"))
    }
}
