// Stand-in for the uni-app host's io.dcloud.uts.UTSAndroidHookProxy: a class named in
// BuildConfig.UTSHooksClassArray, run by the host when the application is created.
package io.dcloud.uts

import android.app.Application

interface UTSAndroidHookProxy {
    fun onCreate(application: Application)
}
