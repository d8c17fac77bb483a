// Stand-in for the uni-app host's io.dcloud.uts.UTSAndroid: the host's current activity and app
// context, as the modules read them. The host (io.dcloud.host) sets them.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
    private var activity: Activity? = null
    private var context: Context? = null

    /** Called by the host when its activity or application changes. */
    fun setHost(activity: Activity?, context: Context? = this.context) {
        this.activity = activity
        this.context = context
    }

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = context ?: activity?.applicationContext

    val uniActivity: Activity?
        @JvmName("uniActivityProperty") get() = getUniActivity()

    val appContext: Context?
        @JvmName("appContextProperty") get() = getAppContext()
}
