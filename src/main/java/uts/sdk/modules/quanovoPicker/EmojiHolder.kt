/*
 * RecyclerView holder whose item view is the single TextView tv.
 */
package uts.sdk.modules.quanovoPicker

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class EmojiHolder(val tv: TextView) : RecyclerView.ViewHolder(tv)
