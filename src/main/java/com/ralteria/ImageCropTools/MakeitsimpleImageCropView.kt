/*
 * Inflates a layout holding a crop view into this LinearLayout and exposes that crop view to
 * callers, with its progress bar turned off.
 */
package com.ralteria.ImageCropTools

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.canhub.cropper.CropImageView

class MakeitsimpleImageCropView(context: Context): LinearLayout(context) {
    val mCropImageView: CropImageView
    init {
        View.inflate(context, R.layout.image_crop_view_layout, this)
        // The non-null assertion throws if the inflated layout lacks that id.
        mCropImageView = findViewById(R.id.CropImageView)!!
        mCropImageView.isShowProgressBar = false
    }
}
