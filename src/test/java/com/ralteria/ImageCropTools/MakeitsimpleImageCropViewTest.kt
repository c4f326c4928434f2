/*
 * Checks that MakeitsimpleImageCropView exposes a working CanHub CropImageView as mCropImageView.
 * After a fixed 400x400 measure and layout, a two-colour bitmap is cropped to an exact rectangle.
 * A load started from a file URI must then leave the cropper's ProgressBar child not visible.
 * NATIVE graphics mode has Robolectric run real Android graphics instead of its legacy shadows.
 */
package com.ralteria.ImageCropTools

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakeitsimpleImageCropViewTest {
    @Test
    fun showsAnImageToCropWithTheProgressBarHidden() {
        val view = MakeitsimpleImageCropView(RuntimeEnvironment.getApplication())
        val spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, 400, 400)
        // Left half red, right half blue; the crop takes a 60x40 piece of the blue half.
        val image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        for (x in 100 until 200) for (y in 0 until 100) image.setPixel(x, y, Color.BLUE)
        view.mCropImageView.setImageBitmap(image)
        // The rectangle spans x 120 to 180 and y 30 to 70. That lies wholly in x 100 to 199, the
        // blue half, and gives a 60 by 40 crop.
        view.mCropImageView.cropRect = Rect(120, 30, 180, 70)

        // RequestSizeOptions.NONE asks for no resizing, so the result should keep the cropRect
        // size.
        val cropped = view.mCropImageView.getCroppedImage(0, 0, com.canhub.cropper.CropImageView.RequestSizeOptions.NONE)!!
        assertEquals(60 to 40, cropped.width to cropped.height)
        assertEquals(Color.BLUE, cropped.getPixel(5, 5))

        // While an image loads, the cropper's own spinner stays hidden.
        view.mCropImageView.setImageUriAsync(Uri.parse("file:///nonexistent.png"))
        // Looks for the spinner by type among the cropper's direct children. first throws if there
        // is none.
        val spinner = (0 until view.mCropImageView.childCount).map { view.mCropImageView.getChildAt(it) }.first { it is ProgressBar }
        assertNotEquals(View.VISIBLE, spinner.visibility)
    }
}
