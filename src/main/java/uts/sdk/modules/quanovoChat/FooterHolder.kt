/*
 * Wraps the footer TextView as the view holder for the list's final item.
 */
package uts.sdk.modules.quanovoChat

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class FooterHolder(view: TextView) : RecyclerView.ViewHolder(view)
