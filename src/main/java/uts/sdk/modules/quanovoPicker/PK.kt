/*
 * Holds the picker's shared colours and layout-parameter shorthands as constants read across the
 * module; it has no state or behaviour.
 */
package uts.sdk.modules.quanovoPicker

import android.graphics.Color
import android.view.ViewGroup.LayoutParams

// ---- palette ---------------------------------------------------------------------------

object PK {
	val BG = Color.rgb(17, 19, 24)
	val BAR = Color.argb(240, 27, 29, 34)
	val BAR_SOLID = Color.rgb(27, 29, 34)
	val TEXT2 = Color.argb(153, 255, 255, 255)
	val GREEN = Color.rgb(0, 184, 90)
	val PLACEHOLDER = Color.rgb(34, 37, 43)
	val DISABLED = Color.rgb(58, 61, 68)   // disabled wash (lighter than BAR)
	val CARD = Color.rgb(38, 41, 47)
	val RED = Color.rgb(245, 74, 69)
	/**
	 * Seven swatch colours, with white and black first.
	 */
	val PALETTE = intArrayOf(Color.WHITE, Color.BLACK, RED, Color.rgb(255, 195, 0), Color.rgb(7, 193, 96),
		Color.rgb(16, 174, 255), Color.rgb(140, 92, 240))
	const val WRAP = LayoutParams.WRAP_CONTENT
	const val MATCH = LayoutParams.MATCH_PARENT
}
