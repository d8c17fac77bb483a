package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Holder for a single system-note line. */
class NoteHolder(val label: TextView) : RecyclerView.ViewHolder(label) {
	/**
	 * This is null until set. A running animator stays on this holder when it is reused.
	 */
	var spin: ValueAnimator? = null
}
