/*
 * Script-facing subclass whose onCreateByJs runs the inherited application hook.
 */
package uts.sdk.modules.quanovoLaunch

import android.app.Application

open class QuanovoLaunchHookByJs: QuanovoLaunchHook() {
    open fun onCreateByJs(application: Application) {
        this.onCreate(application)
    }
}
