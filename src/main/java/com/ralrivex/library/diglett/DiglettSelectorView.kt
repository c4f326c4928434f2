/*
 * A collapsible selector shows a list and grows it by a fixed number of rows when its overlay is
 * tapped, then shrinks it back when the indicator or an item is tapped. Taps on the overlay,
 * indicator and rows drive a two-state machine. Both directions go through animateHeight, which
 * resizes the list's layout params either frame by frame or all at once. Selections go out on an
 * Rx relay and, for two-way data binding, through the companion's adapters.
 */
package com.ralrivex.library.diglett

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingAdapter
import androidx.databinding.InverseBindingListener
import com.jakewharton.rxrelay2.PublishRelay

class DiglettSelectorView : ConstraintLayout, DiglettSelectorViewInterface {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var onItemSelectListener: ((position: Int, item: Any) -> Unit)? = null
    override var onSelectorExpandedListener: ((selectorView: DiglettSelectorView) -> Unit)? = null
    /**
     * A tapped item is emitted raw, but setting the position in code emits a CustomValueSelected
     * wrapper, so subscribers see both kinds of value.
     */
    override val itemSelectChanges = PublishRelay.create<Any>()
    override var data: List<Any>? = null
        set(value) {
            field = value
            mListView.data = field
        }
    private var expandedItem = EXPANDED_ITEM


    private var state: DiglettSelectorListView.State = DiglettSelectorListView.State.COLLAPSED

    /**
     * This must stay above the findViewById properties below: Kotlin runs init blocks and property
     * initializers in declaration order, so the layout has to be inflated before they look up
     * their views.
     */
    init {
        inflate(context, R.layout.diglett_view_diglett_selector, this)
    }

    override fun show() {
        visibility = VISIBLE
    }

    override fun hide() {
        visibility = GONE
    }

    override var selectedItemPosition: Int
        get() = mListView.selectedPosition
        set(value) {
            // Throws IndexOutOfBoundsException when data is set and value is out of range; with
            // null data it emits a wrapper around null. The relay fires before the list's position
            // changes.
            itemSelectChanges.accept(CustomValueSelected(data?.get(value)))
            mListView.selectedPosition = value
        }

    private val mIndicator = findViewById<ImageView>(R.id.indicator)!!

    private val mListView = findViewById<DiglettSelectorListView>(R.id.list_view)!!

    private val mOverlayView = findViewById<View>(R.id.overlay)!!
    /**
     * The extra height added on expand, e.g. a 40px diglett_size gives 40 * 3 = 120px. It is
     * computed once at construction.
     */
    private var expandedHeight: Int = context.resources.getDimensionPixelSize(R.dimen.diglett_size) * expandedItem

    /**
     * The list's height when it last started to expand, which collapsing returns to.
     */
    private var collapsedHeight = 0
    private fun collapse() {
        state = DiglettSelectorListView.State.COLLAPSED

        // Shrinks back to the height before expanding, even from part way through the expand
        // animation; the scroll runs after the resize so the selected row stays in view.
        animateHeight(mListView.height, collapsedHeight, ANIMATION_DURATION, {
            mListView.scrollToPosition(mListView.selectedPosition)
        })
        mIndicator.setImageResource(R.drawable.ic_diglett_arrow_up)
        mOverlayView.visibility = View.VISIBLE
    }

    private var animating = false

    /**
     * Without DiglettConfigs.animateSelector the height is set at once, and the listener and
     * callback run before returning. Either way, onSelectorExpandedListener fires after expanding
     * as well as after collapsing.
     */
    private fun animateHeight(from: Int, to: Int, time: Long, callWhenFinish: (() -> Unit)? = null) {
        if (DiglettConfigs.animateSelector) {
            val va = ValueAnimator.ofInt(from, to)
            va.duration = time
            va.addUpdateListener {

                val value = it.animatedValue as Int
                val lp = mListView.layoutParams
                lp.height = value
                mListView.layoutParams = lp
            }
            va.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    animating = false
                    onSelectorExpandedListener?.invoke(this@DiglettSelectorView)
                    callWhenFinish?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {
                    animating = true
                }

            })
            va.start()
        } else {
            animating = true
            val lp = mListView.layoutParams
            lp.height = to
            mListView.layoutParams = lp
            animating = false
            onSelectorExpandedListener?.invoke(this@DiglettSelectorView)
            callWhenFinish?.invoke()
        }
    }

    /**
     * Runs after the view lookups above, so these listeners can use mIndicator, mListView and
     * mOverlayView.
     */
    init {
        mIndicator.setOnClickListener {
            if (!animating) {
                when (state) {
                    DiglettSelectorListView.State.COLLAPSED -> {

                    }
                    DiglettSelectorListView.State.EXPENDED -> {
                        collapse()
                    }
                }
            }
        }
        // Item taps skip the animating check and always collapse; the binding listener runs before
        // the collapse starts.
        mListView.onItemClickListener = { item, position ->
            itemSelectChanges.accept(item)
            onItemSelectListener?.invoke(position, item)
            collapse()
        }
        mOverlayView.setOnClickListener {
            if (!animating) {
                when (state) {
                    DiglettSelectorListView.State.COLLAPSED -> {
                        state = DiglettSelectorListView.State.EXPENDED
                        // Stored so collapse returns here, e.g. a 100px list with a 120px
                        // expandedHeight grows to 220px and later shrinks back to 100px.
                        collapsedHeight = mListView.height
                        animateHeight(mListView.height, mListView.height + expandedHeight, ANIMATION_DURATION)
                        mIndicator.setImageResource(R.drawable.ic_diglett_arrow_down)
                        mOverlayView.visibility = View.GONE
                    }
                    DiglettSelectorListView.State.EXPENDED -> {
                    }
                }
            }

        }
    }

    companion object {
        private const val EXPANDED_ITEM = 3
        private const val ANIMATION_DURATION = 300L

        @InverseBindingAdapter(attribute = "selectedItemPosition", event = "selectedItemPositionAttrChanged")
        @JvmStatic
        fun getSelectedItemPosition(view: DiglettSelectorView): Int {
            return view.selectedItemPosition
        }

        @BindingAdapter("selectedItemPosition")
        @JvmStatic
        fun setSelectedItemPosition(view: DiglettSelectorView, selectedItemPosition: Int?) {
            if (selectedItemPosition != null) {
                view.selectedItemPosition = selectedItemPosition
            }
        }

        @JvmStatic
        @BindingAdapter(value = ["selectedItemPositionAttrChanged"], requireAll = false)
        fun setListeners(view: DiglettSelectorView, listener: InverseBindingListener) {
            // Only item taps reach this listener; setting selectedItemPosition in code doesn't
            // notify the binding. Each call replaces any earlier listener.
            view.onItemSelectListener =  { _, _ ->
                listener.onChange()
            }
        }

        @BindingAdapter("data")
        @JvmStatic
        fun setData(view: DiglettSelectorView, data: List<Any>?) {
            if (data != null) {
                // Copies the list; a null value leaves the previous data in place.
                view.data = data.toMutableList()
            }
        }
    }

}
