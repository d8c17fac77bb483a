/*
 * Taps the current activity's window touch stream without consuming it. start swaps the window's
 * callback for a Relay, which reports each touch as compact JSON to sink and forwards every call
 * to the original callback. sink, window and relay are shared between the caller of start or stop
 * and the UI thread. stop clears sink at once and restores the original callback later on the UI
 * thread, and only if nothing else has replaced the relay in the meantime.
 */
package uts.sdk.modules.quanovoVideoZoom

import android.app.Activity
import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

object RNVideoZoom {
	private var sink: ((String) -> Unit)? = null
	private var window: Window? = null
	private var relay: Relay? = null
	/**
	 * Pixels per dp, used to report touch coordinates in dp.
	 */
	private var density = 1f
	/**
	 * Uptime of the last reported move, used for throttling.
	 */
	private var lastMove = 0L

	/**
	 * Returns true as soon as the work is posted, even if the window turns out to be null or
	 * wrapping fails.
	 */
	fun start(activity: Activity, callback: (String) -> Unit): Boolean {
		sink = callback
		activity.runOnUiThread {
			try {
				val target = activity.window
				if (target == null) return@runOnUiThread
				density = activity.resources.displayMetrics.density
				// The negated comparison also replaces NaN, not just zero or negative values.
				if (!(density > 0f)) density = 1f
				val callbackNow = target.callback
				// Starting twice on the same window keeps the existing active relay instead of
				// wrapping it again.
				if (callbackNow is Relay && callbackNow.active && window === target) {
					return@runOnUiThread
				}
				// Any relay on a previous window is removed before this one is wrapped.
				detach()
				if (callbackNow == null) return@runOnUiThread
				val wrapper = Relay(callbackNow)
				target.callback = wrapper
				window = target
				relay = wrapper
			} catch (error: Throwable) {
				// 失败时不影响 Activity 原有的触摸处理。
			}
		}
		return true
	}

	fun stop() {
		sink = null
		// Snapshots; a start() that runs before the posted clear sets sink again and keeps the relay.
		val oldWindow = window
		val oldRelay = relay
		val clear = Runnable {
			// 只有 Window 仍指向本插件 Callback 时才恢复；若别的插件已再次包裹，
			// 强行恢复会切断后者。
			if (sink == null) detachFrom(oldWindow, oldRelay)
		}
		try {
			val decor = oldWindow?.peekDecorView()
			if (decor != null) {
				decor.post(clear)
			} else {
				clear.run()
			}
		} catch (_: Throwable) {
			clear.run()
		}
	}

	private fun detach() {
		detachFrom(window, relay)
	}

	private fun detachFrom(target: Window?, wrapper: Relay?) {
		if (wrapper == null) return
		// Deactivated first, so a relay that stays in another wrapper's chain only forwards and
		// stops reporting.
		wrapper.active = false
		try {
			if (target != null && target.callback == wrapper) {
				target.callback = wrapper.base
			}
		} catch (_: Throwable) {
		}
		// Fields are cleared only if this wrapper is still the current relay, so a late clear from
		// an earlier stop leaves a newer relay in place.
		if (relay === wrapper) {
			relay = null
			window = null
		}
	}

	private fun observe(event: MotionEvent) {
		val callback = sink ?: return
		val action = when (event.actionMasked) {
			MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> "down"
			MotionEvent.ACTION_MOVE -> "move"
			MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> "up"
			MotionEvent.ACTION_CANCEL -> "cancel"
			else -> return
		}
		if (action == "move") {
			val now = SystemClock.uptimeMillis()
			// Moves are reported at most once per 12 ms; e.g. moves at 100, 105 and 113 ms report
			// the first and the third.
			if (now - lastMove < 12) return
			lastMove = now
		}

		// UP / POINTER_UP 时 actionIndex 指向正在离开屏幕的指针，跳过它，只上报仍在屏幕上的指针。
		val actionIndex = when (event.actionMasked) {
			MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> event.actionIndex
			else -> -1
		}
		val buffer = StringBuilder(96)
		buffer.append("{\"p\":\"").append(action).append("\",\"t\":[")
		var written = false
		// cancel reports an empty pointer list; lifting the last finger also gives an empty list,
		// because its pointer is skipped.
		if (action != "cancel") {
			for (i in 0 until event.pointerCount) {
				if (i == actionIndex) continue
				if (written) buffer.append(',')
				val id = event.getPointerId(i)
				// Example: an x of 300 px at density 2 is reported as 150.0.
				val x = event.getX(i) / density
				val y = event.getY(i) / density
				// Each entry is [id,x,y], so two fingers give something like
				// {"p":"move","t":[[0,150.0,200.0],[1,180.0,240.0]]}.
				buffer.append('[').append(id).append(',').append(x).append(',').append(y).append(']')
				written = true
			}
		}
		buffer.append("]}")
		callback(buffer.toString())
	}

	/**
	 * Window.Callback wrapper that keeps the original callback in base.
	 */
	private class Relay(val base: Window.Callback) : Window.Callback {
		@Volatile
		var active = true

		override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
			if (active && event != null) {
				try {
					observe(event)
				} catch (_: Throwable) {
				}
			}
			// The event is forwarded whether or not observing succeeded, so the activity's own
			// touch handling is unchanged.
			return base.dispatchTouchEvent(event)
		}

		/**
		 * Every other callback forwards straight to base with no observation.
		 */
		override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = base.dispatchGenericMotionEvent(event)
		override fun dispatchKeyEvent(event: KeyEvent?): Boolean = base.dispatchKeyEvent(event)
		override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = base.dispatchKeyShortcutEvent(event)
		override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean = base.dispatchPopulateAccessibilityEvent(event)
		override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = base.dispatchTrackballEvent(event)
		override fun onActionModeFinished(mode: ActionMode?) = base.onActionModeFinished(mode)
		override fun onActionModeStarted(mode: ActionMode?) = base.onActionModeStarted(mode)
		override fun onAttachedToWindow() = base.onAttachedToWindow()
		override fun onContentChanged() = base.onContentChanged()
		override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = base.onCreatePanelMenu(featureId, menu)
		override fun onCreatePanelView(featureId: Int): View? = base.onCreatePanelView(featureId)
		override fun onDetachedFromWindow() = base.onDetachedFromWindow()
		override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean = base.onMenuItemSelected(featureId, item)
		override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = base.onMenuOpened(featureId, menu)
		override fun onPanelClosed(featureId: Int, menu: Menu) = base.onPanelClosed(featureId, menu)
		override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean = base.onPreparePanel(featureId, view, menu)
		override fun onSearchRequested(): Boolean = base.onSearchRequested()
		override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = base.onSearchRequested(searchEvent)
		override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = base.onWindowAttributesChanged(attrs)
		override fun onWindowFocusChanged(hasFocus: Boolean) = base.onWindowFocusChanged(hasFocus)
		override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? = base.onWindowStartingActionMode(callback)
		override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
			base.onWindowStartingActionMode(callback, type)
	}
}
