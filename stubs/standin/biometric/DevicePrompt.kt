// Stand-in for the device's biometric prompt (the system's BiometricPrompt; Robolectric's shadow
// shows no window and hands back no crypto object): a dialog over the activity with the prompt's
// title, subtitle and negative button (a tap calls the app's listener), answered as Robolectric's
// shadow answers (the finger: authenticateCurrentSessionSuccessfully; a system error:
// authenticateCurrentSessionWithError) and, as a device does, handing back on success the
// CryptoObject it was shown with (`returnCrypto = false`: a system that hands back none).
package standin.biometric

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers.getField

@Implements(BiometricPrompt::class)
class DevicePrompt : ShadowBiometricPrompt() {
    @RealObject private lateinit var prompt: BiometricPrompt

    @Implementation
    public override fun authenticate(
        crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val button = getField<Any>(prompt, "mNegativeButtonInfo")
        val dialog = AlertDialog.Builder(getField<Context>(prompt, "mContext"))
            .setTitle(prompt.title).setMessage("${prompt.subtitle ?: ""}\n\n请验证指纹").setCancelable(false)
            .setNegativeButton(prompt.negativeButtonText) { d, which ->
                getField<Executor>(button, "executor").execute { getField<DialogInterface.OnClickListener>(button, "listener").onClick(d, which) }
            }.show()
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(code: Int, text: CharSequence?) {
                dialog.dismiss()
                callback.onAuthenticationError(code, text)
            }
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                dialog.dismiss()
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(if (returnCrypto) crypto else null, r.authenticationType))
            }
        })
    }

    companion object { var returnCrypto = true }
}
