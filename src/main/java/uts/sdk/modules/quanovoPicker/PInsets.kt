/*
 * Gives the top status-bar inset and the bottom navigation inset in pixels for an activity,
 * reading window insets on API 23 and later. Every lookup failure is swallowed, so callers always
 * get a number, with 0 for the navigation inset when nothing is available.
 */
package uts.sdk.modules.quanovoPicker

import android.app.Activity
import android.os.Build
import kotlin.math.max

/** Top status-bar and bottom navigation insets. */
object PInsets {
	fun status(activity: Activity): Int {
		var h = 0
		try {
			if (Build.VERSION.SDK_INT >= 23) h = activity.window.decorView.rootWindowInsets?.systemWindowInsetTop ?: 0
		} catch (_: Throwable) {}
		// Falls back to the platform status_bar_height dimension, then to 24dp when both lookups
		// yield nothing.
		if (h <= 0) try { val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
			if (id > 0) h = activity.resources.getDimensionPixelSize(id) } catch (_: Throwable) {}
		return if (h > 0) h else dpi(activity, 24f)
	}
	fun nav(activity: Activity): Int {
		try { if (Build.VERSION.SDK_INT >= 23) return max(0, activity.window.decorView.rootWindowInsets?.systemWindowInsetBottom ?: 0) } catch (_: Throwable) {}
		return 0
	}
}
