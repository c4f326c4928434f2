/*
 * Binds one selector row: it picks text and background colors from the selected flag, shows the
 * item's toString as the label, and on a row tap passes the item and the holder's current adapter
 * position to an optional callback.
 */
package com.ralrivex.library.diglett

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

internal class DiglettSelectorListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val mTvLabel = view.findViewById<TextView>(R.id.tv_label)!!
    private val mBackground = view.findViewById<FrameLayout>(R.id.background)!!

    fun bind(obj: Any, selected: Boolean = false, onItemClickListener: ((obj: Any, position: Int) -> Unit)?) {
        if (selected) {
            mTvLabel.setTextColor(ContextCompat.getColor(itemView.context, R.color.diglett_text_color_selected))
            mBackground.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.diglett_background_selected))
        } else {
            mTvLabel.setTextColor(ContextCompat.getColor(itemView.context, R.color.diglett_text_color))
            mBackground.setBackgroundColor(ContextCompat.getColor(itemView.context, android.R.color.white))
        }
        // The listener is replaced on each bind, and adapterPosition is read at tap time, so it
        // reflects moves since binding or is NO_POSITION if the row is detached.
        itemView.setOnClickListener {
            onItemClickListener?.invoke(obj, adapterPosition)
        }
        mTvLabel.text = obj.toString()
    }
}
