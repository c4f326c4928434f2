/*
 * RecyclerView that, in every constructor, attaches a vertical LinearLayoutManager and a
 * DiglettSelectorListAdapter, then forwards the listener, data and selection to that adapter. The
 * listener and data setters skip the adapter in the layout editor's edit mode. Setting
 * selectedPosition scrolls to the row and then marks it selected.
 */
package com.ralrivex.library.diglett

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class DiglettSelectorListView : RecyclerView {

    enum class State { COLLAPSED, EXPENDED }

    /**
     * The getter reads the adapter without an edit-mode check.
     */
    var onItemClickListener: ((data: Any, position: Int) -> Unit)?
        get() = (adapter as DiglettSelectorListAdapter).onItemClickListener
        set(value) {
            if (!isInEditMode)
                (adapter as DiglettSelectorListAdapter).onItemClickListener = value
        }

    /**
     * Keeps its own reference to the last list. A null value is stored but not forwarded, so the
     * adapter keeps showing its previous rows.
     */
    var data: List<Any>? = null
        set(value) {
            field = value
            if (value != null && !isInEditMode)
                (adapter as DiglettSelectorListAdapter).data = value
        }

    /**
     * Has no backing field, so reads always come from the adapter.
     */
    var selectedPosition: Int
        get() = (adapter as DiglettSelectorListAdapter).selectedPosition
        set(value) {
            scrollToSelectedPosition(value)
        }

    constructor(context: Context) : super(context) {
        layoutManager = LinearLayoutManager(context)
        adapter = DiglettSelectorListAdapter()
        // Declares that content changes do not resize the view itself, so the RecyclerView can
        // skip some relayouts.
        setHasFixedSize(true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutManager = LinearLayoutManager(context)
        adapter = DiglettSelectorListAdapter()
        setHasFixedSize(true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutManager = LinearLayoutManager(context)
        adapter = DiglettSelectorListAdapter()
        setHasFixedSize(true)
    }

    /**
     * Scrolls first and then updates the adapter, whose setter redraws the old and new rows.
     * Unlike the other setters, this path has no edit-mode check.
     */
    private fun scrollToSelectedPosition(value: Int) {
        scrollToPosition(value)
        (adapter as DiglettSelectorListAdapter).selectedPosition = value
    }
}
