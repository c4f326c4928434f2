/*
 * Glide bitmap transformation that shrinks the requested output size by an integer divisor, and
 * returns the source bitmap unchanged when the divisor is 1. Its identity is built from ID and
 * downScale, so results cached for different scales never mix.
 */
package com.ralrivex.library.diglett

import android.graphics.Bitmap

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.nio.charset.Charset
import java.security.MessageDigest

internal class DiglettGlideTransformation(val downScale: Int) : BitmapTransformation() {

    companion object {
        private val ID = "com.ralrivex.library.diglett.QMapTransformation"
        /**
         * Encoded once and fed to every digest for the cache key.
         */
        private val ID_BYTES = ID.toByteArray(Charset.forName("UTF-8"))
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        if (downScale == 1) return toTransform
        // Integer division truncates; for example, outWidth 1000, outHeight 600 and downScale 4
        // give a 250x150 bitmap with filtering.
        return Bitmap.createScaledBitmap(toTransform, outWidth / downScale, outHeight / downScale, true)
    }

    /**
     * Equality, hash and disk cache key include downScale, so Glide caches each scale apart.
     */
    override fun equals(other: Any?) = other is DiglettGlideTransformation && other.downScale == downScale

    /**
     * Equal downScale values give equal hashes, which keeps hashCode consistent with equals.
     */
    override fun hashCode() = 31 * ID.hashCode() + downScale

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(downScale.toString().toByteArray(Charset.forName("UTF-8")))
    }
}
