/*
 * Keeps the views of one message row (avatar, name, bubble, send status, media, quote and
 * selection check) and passes root to RecyclerView.ViewHolder as the item view. The mutable fields
 * carry per-row state between binds: the strings start empty and both animators start null.
 */
package uts.sdk.modules.quanovoChat

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** The avatar + bubble row. */
class MessageHolder(
	val root: LinearLayout,
	val avatar: ImageView,
	val name: TextView,
	val bubble: TextView,
	val spinner: ProgressBar,
	val failed: TextView,
	val mediaBox: FrameLayout,
	val media: ImageView,
	val play: View,
	val quote: TextView,
	val check: ImageView,
) : RecyclerView.ViewHolder(root) {
	var avatarUrl: String = ""
	var mediaUrl: String = ""
	var mediaId: String = ""
	var dots: ValueAnimator? = null
	var pulse: ValueAnimator? = null
}
