// Stand-in for the uni-app host's Application: runs each hook named in
// BuildConfig.UTSHooksClassArray as the host does, and gives UTSAndroid the app context; registers
// the device's keystore stand-in under "AndroidKeyStore" (a fresh, empty one per start).
package io.dcloud.host

import android.app.Application
import com.quatedex.quanovo.BuildConfig
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSAndroidHookProxy
import java.security.Security
import keystore.AndroidKeyStoreProvider

open class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.setHost(null, this)
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
        for (name in BuildConfig.UTSHooksClassArray) {
            (Class.forName(name).getDeclaredConstructor().newInstance() as UTSAndroidHookProxy).onCreate(this)
        }
    }
}
