/*
 * A custom ImageView that loads a bitmap from a source string with Glide, crops it around a list
 * of node points, scales it down to the view width, and draws the nodes on it as one stroked
 * polyline with a pin at the last node. The nodes are x/y pairs in the source bitmap's pixel
 * space. The RxJava chain in computeBitmap runs four steps in order: load, calculateCropBounds,
 * resizeToFitView, drawPath. Work starts only once onMeasure has given the view a nonzero size,
 * and the subscriptions are cleared when the view is detached.
 */
package com.ralrivex.library.diglett

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralrivex.library.diglett.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import timber.log.Timber

class DiglettConstraintView : ImageView {

    /**
     * Height and width from the last onMeasure specs, not the measured result; both stay zero
     * until the first measure pass, and the crop widening and the scale both read them.
     */
    private var calculatedH = 0

    private var calculatedW = 0

    companion object {
        private const val DEFAULT_PATH_STROKE_WIDTH = 20
        private const val DEFAULT_NODE_RADIUS = 10
        private const val DEFAULT_CROP_PADDING = 200
    }

    /**
     * Holds at most one deferred computeBitmap call; a second setBoundsAndSource before measuring
     * replaces the first, so only the latest request runs.
     */
    private var pendingCalculation: (() -> Unit)? = null

    /**
     * The setter keeps pathPaint in step; half of this width is also added to the crop padding so
     * a stroke near the bounds is not cut off.
     */
    var pathStrokeWidth = DEFAULT_PATH_STROKE_WIDTH
        set(value) {
            field = value
            pathPaint.strokeWidth = value.toFloat()
        }

    /**
     * Used only when there is exactly one node, drawn as a circle and multiplied by the crop scale
     * like the coordinates.
     */
    var nodeRadius = DEFAULT_NODE_RADIUS

    var cropPadding = DEFAULT_CROP_PADDING

    var nodeColor = Color.BLACK
        set(value) {
            field = value
            nodePaint.color = value
        }

    var pathColor = Color.BLACK
        set(value) {
            field = value
            pathPaint.color = value
        }

    /**
     * Pin bitmap drawn at the last node, filled from the library drawable during construction;
     * setting it to null leaves the pin out.
     */
    var destination: Bitmap? = obtainDestinationBitmap()

    var pathPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var nodePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    internal val sourcePaint = Paint()

    internal val destinationPaint = Paint()

    private val compositeDisposable = CompositeDisposable()

    /**
     * init is false only for the seed passed to reduce, so the first node resets the bounds to its
     * own point and is not merged with the seed's zero rect.
     */
    internal data class Boundary(
            val init: Boolean,
            val bounds: RectF
    )

    /**
     * rect is in source pixels and scale maps source pixels to output pixels; resizeToFitView
     * replaces bitmap with the cropped and scaled copy.
     */
    internal data class ImageProcessData(
            var bitmap: Bitmap,
            val rect: Rect,
            val scale: Float
    )

    /**
     * All three constructors apply the same setup: the path paint strokes with round caps and
     * joins, and the node paint fills the single-node circle.
     */
    constructor(context: Context) : super(context) {
        pathPaint.color = pathColor
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeCap = Paint.Cap.ROUND
        pathPaint.strokeJoin = Paint.Join.ROUND
        pathPaint.strokeWidth = pathStrokeWidth.toFloat()
        nodePaint.color = nodeColor
        nodePaint.style = Paint.Style.FILL_AND_STROKE
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        pathPaint.color = pathColor
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeCap = Paint.Cap.ROUND
        pathPaint.strokeJoin = Paint.Join.ROUND
        pathPaint.strokeWidth = pathStrokeWidth.toFloat()
        nodePaint.color = nodeColor
        nodePaint.style = Paint.Style.FILL_AND_STROKE
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        pathPaint.color = pathColor
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeCap = Paint.Cap.ROUND
        pathPaint.strokeJoin = Paint.Join.ROUND
        pathPaint.strokeWidth = pathStrokeWidth.toFloat()
        nodePaint.color = nodeColor
        nodePaint.style = Paint.Style.FILL_AND_STROKE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposes any running load so that no result is set after the view has been detached.
        compositeDisposable.clear()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        calculatedH = MeasureSpec.getSize(heightMeasureSpec)
        calculatedW = MeasureSpec.getSize(widthMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The deferred request runs after super.onMeasure, so calculatedW and calculatedH are
        // already set, and it is cleared so it runs only once.
        pendingCalculation?.invoke()
        pendingCalculation = null
    }

    /**
     * node[0] is x and node[1] is y in source bitmap pixels; until the view has a size, the
     * request is stored for onMeasure.
     */
    fun setBoundsAndSource(nodeList: List<FloatArray>, source: String, @DrawableRes placeholder: Int? = null) {
        if (calculatedW != 0 && calculatedH != 0)
            computeBitmap(nodeList, source, placeholder)
        else
            pendingCalculation = { computeBitmap(nodeList, source, placeholder) }
    }

    private fun computeBitmap(nodeList: List<FloatArray>, source: String, @DrawableRes placeholder: Int? = null) {
        // The Glide load skips the memory cache and blocks inside fromCallable. The placeholder is
        // shown on subscribe, and only a successful result switches to FIT_CENTER. Any failure in
        // the chain, including a bad crop rect, reaches the Timber.e handler.
        val disposable = Observable.fromCallable { Glide.with(context).asBitmap().apply(RequestOptions.skipMemoryCacheOf(true)).load(source).submit().get() }
                .compose(calculateCropBounds(nodeList))
                .compose(resizeToFitView())
                .compose(drawPath(nodeList))
                .compose(RxUtils.applySchedulers())
                .doOnSubscribe { placeholder?.let { setImageResource(it) } }
                .subscribe({ scaleType = ScaleType.FIT_CENTER; setImageBitmap(it) }, { Timber.e(it) })
        compositeDisposable.add(disposable)
    }

    /**
     * Zips the single loaded bitmap with the single bounding box of all nodes. An empty list
     * reduces to the seed, a zero rect at the origin.
     */
    private fun calculateCropBounds(nodeList: List<FloatArray>): ObservableTransformer<Bitmap, ImageProcessData> {
        return ObservableTransformer { upstream ->
            Observable.zip(upstream,
                    Observable.fromIterable(nodeList).reduce(Boundary(false, RectF())) { boundary, node ->
                        if (!boundary.init) {
                            boundary.bounds.set(node[0], node[1], node[0], node[1])
                        }
                        if (boundary.bounds.left > node[0])
                            boundary.bounds.set(node[0], boundary.bounds.top, boundary.bounds.right, boundary.bounds.bottom)
                        if (boundary.bounds.top > node[1])
                            boundary.bounds.set(boundary.bounds.left, node[1], boundary.bounds.right, boundary.bounds.bottom)
                        if (boundary.bounds.right < node[0])
                            boundary.bounds.set(boundary.bounds.left, boundary.bounds.top, node[0], boundary.bounds.bottom)
                        if (boundary.bounds.bottom < node[1])
                            boundary.bounds.set(boundary.bounds.left, boundary.bounds.top, boundary.bounds.right, node[1])
                        // A fresh copy is returned, but the accumulator's RectF was already
                        // changed in place above.
                        Boundary(true, RectF(boundary.bounds))
                    }.map { it.bounds }.toObservable()
            ) { sourceBitmap, boundary ->

                // Rectify cropRect
                val padding = (cropPadding + pathStrokeWidth / 2)
                // Pads the node bounds and clamps them to the bitmap. With the default padding of
                // 200 + 20 / 2 = 210, bounds (500,300)-(700,400) in a 2000x1500 bitmap give
                // (290,90)-(910,610).
                val cropRect = Rect(
                        max(0, boundary.left.toInt() - padding),
                        max(0, boundary.top.toInt() - padding),
                        min(sourceBitmap.width, boundary.right.toInt() + padding),
                        min(sourceBitmap.height, boundary.bottom.toInt() + padding))

                // Grows the shorter side to make the rect square; (290,90)-(910,610) is 620x520,
                // so top and bottom move by 50 to give 620x620. The halves use integer division,
                // so an odd difference leaves it one pixel short.
                if (cropRect.width() < cropRect.height()) {
                    val diff = (cropRect.height() - cropRect.width())
                    cropRect.left -= (diff / 2)
                    cropRect.right += (diff / 2)
                } else if (cropRect.height() < cropRect.width()) {
                    val diff = (cropRect.width() - cropRect.height())
                    cropRect.top -= (diff / 2)
                    cropRect.bottom += (diff / 2)
                }

                // Widens the crop to the view width, or failing that raises it to the view height,
                // but never both. With a 1080-wide view, the 620x620 rect becomes
                // (60,40)-(1140,660), no longer square.
                if (cropRect.width() < calculatedW) {
                    val diff = (calculatedW - cropRect.width())
                    cropRect.left -= (diff / 2)
                    cropRect.right += (diff / 2)
                } else if (cropRect.height() < calculatedH) {
                    val diff = (calculatedH - cropRect.height())
                    cropRect.top -= (diff / 2)
                    cropRect.bottom += (diff / 2)
                }

                // One edge is corrected per axis, so a crop near a corner is shifted on both axes.
                // A shifted rect is not clamped again, so a crop larger than the source can still
                // reach past the far edge.
                if (cropRect.left < 0) {
                    val diff = abs(cropRect.left)
                    cropRect.left = 0
                    cropRect.right += diff
                } else if (cropRect.right > sourceBitmap.width) {
                    val diff = (cropRect.right - sourceBitmap.width)
                    cropRect.right = sourceBitmap.width
                    cropRect.left -= diff
                }
                if (cropRect.top < 0) {
                    val diff = abs(cropRect.top)
                    cropRect.top = 0
                    cropRect.bottom += diff
                } else if (cropRect.bottom > sourceBitmap.height) {
                    val diff = (cropRect.bottom - sourceBitmap.height)
                    cropRect.bottom = sourceBitmap.height
                    cropRect.top -= diff
                }

                // Only shrinks, never enlarges: a 1500-wide crop in a 1080-wide view gives 0.72,
                // while a crop at or under the view width keeps 1.
                val scale = if (cropRect.width() > calculatedW)
                    calculatedW.toFloat() / cropRect.width().toFloat()
                else
                    1f

                return@zip ImageProcessData(sourceBitmap, cropRect, scale)
            }
        }
    }

    /**
     * Copies the resized bitmap into a new bitmap and draws on it. Each node is moved by the crop
     * origin and multiplied by scale, matching what resizeToFitView did to the pixels.
     */
    private fun drawPath(nodeList: List<FloatArray>): ObservableTransformer<ImageProcessData, Bitmap> {
        return ObservableTransformer { upstream ->
            upstream.flatMap { processData ->
                val newBitmap = Bitmap.createBitmap(processData.bitmap.width, processData.bitmap.height, processData.bitmap.config ?: Bitmap.Config.ARGB_8888)
                return@flatMap Observable.zip(
                        Observable.just(Canvas(newBitmap)).flatMap {
                            it.drawBitmap(processData.bitmap, Matrix(), sourcePaint)
                            return@flatMap Observable.just(it)
                        },
                        Observable.fromIterable(nodeList)
                                .reduce(Path()) { path, node ->
                                    if (path.isEmpty)
                                        // A node starts the path with moveTo while the path is
                                        // empty, and later nodes extend it with lineTo, in list
                                        // order.
                                        path.moveTo((node[0] - processData.rect.left) * processData.scale, (node[1] - processData.rect.top) * processData.scale)
                                    else
                                        path.lineTo((node[0] - processData.rect.left) * processData.scale, (node[1] - processData.rect.top) * processData.scale)
                                    path
                                }.toObservable()
                ) { canvas, path ->
                    if (nodeList.size == 1) {
                        // A lone node would make a path with no visible segment, so it is drawn as
                        // a filled circle instead.
                        canvas.drawCircle((nodeList[0][0] - processData.rect.left) * processData.scale, (nodeList[0][1] - processData.rect.top) * processData.scale, nodeRadius * processData.scale, nodePaint)
                    } else {
                        canvas.drawPath(path, pathPaint)
                    }
                    destination?.let {
                        // Attach Destination
                        if (nodeList.isNotEmpty()) {
                            val x = (nodeList[nodeList.lastIndex][0] - processData.rect.left) * processData.scale
                            val y = (nodeList[nodeList.lastIndex][1] - processData.rect.top) * processData.scale
                            // The pin is centred on x with its bottom edge at y, so its lower tip
                            // marks the last node; it is not scaled.
                            canvas.drawBitmap(it, x - (it.width / 2), y - it.height, destinationPaint)
                        }
                    }
                    newBitmap
                }
            }
        }
    }

    private fun resizeToFitView(): ObservableTransformer<ImageProcessData, ImageProcessData> {
        return ObservableTransformer { upstream ->
            upstream.map {
                val matrix = Matrix()
                matrix.postScale(it.scale, it.scale)
                // Cuts the crop rect out of the source and applies the scale in one call, without
                // filtering. A rect that reaches past the source makes this call throw.
                it.bitmap = Bitmap.createBitmap(it.bitmap, it.rect.left, it.rect.top, it.rect.width(), it.rect.height(), matrix, false)
                return@map it
            }
        }
    }

    /**
     * Draws the vector or other drawable at its intrinsic size into a new ARGB_8888 bitmap;
     * returns null when the drawable cannot be loaded.
     */
    private fun obtainDestinationBitmap(): Bitmap? {
        return ContextCompat.getDrawable(context, R.drawable.ic_diglett_map_pin)?.let {
            val bitmap = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)
            bitmap
        }
    }
}
