/*
 * Shared view helpers for dp-to-pixel conversion, rounded background drawables and a centered text
 * view factory. It also has formatters for durations and byte sizes. The formatters use Locale.US
 * so digits and decimal points do not change with the device language.
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import java.util.Locale
import kotlin.math.max

fun dpx(ctx: Context, v: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)
}

fun dpi(ctx: Context, v: Float): Int {
    // Rounds to the nearest whole pixel, so 2.625 px becomes 3.
    return Math.round(dpx(ctx, v))
}

fun roundBg(color: Int, radius: Float): GradientDrawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }
}

fun topRoundBg(color: Int, radius: Float): GradientDrawable {
    return GradientDrawable().apply {
        setColor(color)
        // Radii come in x/y pairs clockwise from the top-left, so only the two top corners are
        // rounded.
        cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
    }
}

fun makeText(ctx: Context, text: String, sp: Float, color: Int, bold: Boolean): TextView {
    return TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setIncludeFontPadding(false)
    }
}

fun fmtDuration(ms: Long): String {
    // Rounds to the nearest second, so 1500 ms shows as 0:02 and 3,661,000 ms as 1:01:01. Negative
    // input clamps to 0:00.
    val s = max(0L, (ms + 500L) / 1000L)
    val h = s / 3600L
    val m = (s % 3600L) / 60L
    val sec = s % 60L
    return if (h > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
    } else {
        String.format(Locale.US, "%d:%02d", m, sec)
    }
}

fun fmtSize(bytes: Long): String {
    // Below 1 MiB the size shows as whole kibibytes with a floor of 1K, so 500 bytes shows as 1K.
    // At 1,572,864 bytes it shows as 1.5M.
    return when {
        bytes >= 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1fG", bytes / 1073741824.0)
        bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1fM", bytes / 1048576.0)
        else -> String.format(Locale.US, "%dK", max(1L, bytes / 1024L))
    }
}
