// Stand-in for the uni-app host's Activity: a plain window the modules draw over, made the
// current UTSAndroid activity while it lives.
package io.dcloud.host

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid

class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
        UTSAndroid.setHost(this)
    }

    override fun onDestroy() {
        if (UTSAndroid.getUniActivity() === this) UTSAndroid.setHost(null)
        super.onDestroy()
    }
}
