/*
 * Shows a map info window with a name, a location and an image loaded in the background. bind
 * stores the text and image URL. requestAsync later loads the image off the main thread and
 * reports back through onAsyncProcessFinished, and dispose cancels pending loads.
 */
package com.dradavex.hendersontouch.qtracker

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dradavex.hendersontouch.R
import com.ralrivex.library.diglett.DiglettViewInfoWindowAsyncView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class InfoWindowView(context: Context) : DiglettViewInfoWindowAsyncView(context) {

    private val mInfoWindowName: TextView
    private val mInfoWindowLocation: TextView
    private val mImage: ImageView
    private var imageUrl: String? = null

    private val compositeDisposable = CompositeDisposable()

    init {
        inflate(context, R.layout.layout_qtracker_default_info_window, this)
        // Each !! throws during construction if the inflated layout lacks that id.
        mInfoWindowName = findViewById(R.id.tv_name)!!
        mInfoWindowLocation = findViewById(R.id.tv_location)!!
        mImage = findViewById(R.id.iv_image)!!
    }

    fun bind(name: String, location: String?, _imageUrl: String?) {
        mInfoWindowName.text = name
        mInfoWindowLocation.text = location
        // The URL is only read when requestAsync runs, so bind must be called first for the image
        // to match the text.
        imageUrl = _imageUrl
    }

    override fun requestAsync() {
        // Glide's submit().get() blocks until the bitmap is ready, which is why the callable is
        // subscribed on the io scheduler and its result is observed on the main thread.
        val disposable = Observable.fromCallable {
            val options = RequestOptions()
            options.centerCrop()
            // The target size is the image view's measured size at the moment the callable runs.
            options.override(mImage.measuredWidth, mImage.measuredHeight)
            options.transform(RoundedCorners(16))

            // A null URL loads the placeholder drawable itself as the image.
            Glide.with(context)
                .asBitmap()
                .apply(options)
                .placeholder(R.drawable.qtracker_info_window_placeholder)
                .load(imageUrl ?: R.drawable.qtracker_info_window_placeholder)
                .submit()
                .get()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                mImage.setImageBitmap(bitmap)
                // The owner is told the image is ready; on error it is logged, the placeholder
                // stays and the owner is told all the same.
                onAsyncProcessFinished?.invoke()
            }, { e ->
                Timber.e(e)
                onAsyncProcessFinished?.invoke()
            })

        compositeDisposable.add(disposable)
    }

    override fun dispose() {
        // A disposed CompositeDisposable disposes any disposable added to it afterwards at once,
        // so loads started after this never deliver.
        compositeDisposable.dispose()
    }
}
