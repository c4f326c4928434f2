/*
 * Declares the selector's public surface: data, selected position, show and hide, a selection
 * relay and an expansion callback.
 */
package com.ralrivex.library.diglett

import com.jakewharton.rxrelay2.PublishRelay

interface DiglettSelectorViewInterface {
    var selectedItemPosition:Int
    fun show()
    fun hide()
    val itemSelectChanges: PublishRelay<Any>
    var data: List<Any>?
    var onSelectorExpandedListener: ((selectorView: DiglettSelectorView) -> Unit)?
}
