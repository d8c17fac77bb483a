/*
 * Wraps a ListRowView as the view holder for conversation rows.
 */
package uts.sdk.modules.quanovoChat

import androidx.recyclerview.widget.RecyclerView

class ListRowHolder(view: ListRowView) : RecyclerView.ViewHolder(view)
