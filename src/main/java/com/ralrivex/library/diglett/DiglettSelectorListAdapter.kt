/*
 * RecyclerView adapter for a single-selection list. Replacing data refreshes every row, while
 * changing selectedPosition refreshes only the old and the new row. Each row is bound with its
 * item, whether it is selected, and a click callback that moves the selection and then notifies
 * onItemClickListener. A click on the row that is already selected is ignored.
 */
package com.ralrivex.library.diglett

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

internal class DiglettSelectorListAdapter : RecyclerView.Adapter<DiglettSelectorListViewHolder>() {

    var onItemClickListener: ((data: Any, position: Int) -> Unit)? = null
    var data: List<Any> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Starts at 0, so the first row shows as selected before any click. The value is not checked
     * against the size of data.
     */
    var selectedPosition: Int = 0
        set(value) {
            val oldVal = field
            field = value
            // The old row loses its highlight and the new row gains it. Setting the same value
            // notifies that row twice.
            notifyItemChanged(oldVal)
            notifyItemChanged(field)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiglettSelectorListViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.diglett_holder_diglett_selector_list, parent, false)

        // Assumes the parent is a RecyclerView. Row width comes from its layout manager, or
        // MATCH_PARENT when there is none, and height is the fixed diglett_size dimension.
        val parent = parent as RecyclerView
        val width = parent.layoutManager?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        val size = parent.context.resources.getDimensionPixelSize(R.dimen.diglett_size)
        view.layoutParams = RecyclerView.LayoutParams(width, size)

        return DiglettSelectorListViewHolder(view)
    }

    override fun onBindViewHolder(holder: DiglettSelectorListViewHolder, position: Int) {
        holder.bind(data[position], selectedPosition == position) { data, actualPosition ->
            if (actualPosition != selectedPosition) {
                // Selection is updated before the listener runs, so the listener already sees the
                // new selectedPosition.
                selectedPosition = actualPosition
                onItemClickListener?.invoke(data, actualPosition)
            }
        }
    }

    override fun getItemCount() = data.size
}
