/*
 * RecyclerView holder that wraps a GridCell and exposes it as cell.
 */
package uts.sdk.modules.quanovoPicker

import androidx.recyclerview.widget.RecyclerView

internal class CellHolder(val cell: GridCell) : RecyclerView.ViewHolder(cell)
