/*
 * Application-creation hook that starts RNLaunch's activity-lifecycle tracking with the
 * application instance.
 */
package uts.sdk.modules.quanovoLaunch

import android.app.Application
import io.dcloud.uts.UTSAndroidHookProxy

open class QuanovoLaunchHook: UTSAndroidHookProxy {
    override open fun onCreate(application: Application) {
        RNLaunch.start(application)
    }
}
