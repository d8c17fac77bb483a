/*
 * Checks that invokeBiometricByJs, asked to "sign" with empty options, answers its callback with a
 * single JSON string reporting ok false and code UNAVAILABLE.
 */
package uts.sdk.modules.quanovoBiometricIos

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test

class BiometricIosTest {
    @Test
    fun everyCallAnswersUnavailable() {
        val got = ArrayList<Any?>()
        invokeBiometricByJs("sign", "{}", object : UTSCallback() { override fun invoke(vararg args: Any?) { got.addAll(args) } })
        assertEquals(listOf("""{"ok":false,"code":"UNAVAILABLE"}"""), got)
    }
}
