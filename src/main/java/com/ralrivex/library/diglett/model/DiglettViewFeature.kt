/*
 * Models one marker on a bitmap: an optional icon loaded from a URL plus a text label, drawn at a
 * bitmap coordinate that a Matrix maps into the view. Builder, or the diglettViewFeature DSL,
 * supplies default paints and turns an empty URL into no URL. init loads the icon through Glide,
 * stores the bitmap and radius, sets isReady, and emits one status before completing
 * statusPublisher; dispose cancels that work. draw maps the point into the shared pointOnView
 * array, then paints the background, the icon and the label.
 */
package com.ralrivex.library.diglett.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import timber.log.Timber

/**
 * The constructor is private, so instances come only from Builder.build or the diglettViewFeature
 * DSL.
 */
class DiglettViewFeature private constructor(
  var pointOnBitmap: FloatArray,
  private var name: String,
  private var url: GlideUrl?,
  var tag: Any?,
  private var resize: Int = DEFAULT_RESIZE,
  private var paintText: Paint,
  private var paintTextOutline: Paint,
  private var marginBetweenIconLabel: Int = 0,
  private var background: Boolean = false,
  private var backgroundPaint : Paint,
  private var backgroundPadding : Int,
  private val displayZoomLevel: Float = 1F
) : DiglettViewEntity() {
  val width: Int
    get() = bitmap?.width ?: 0
  val height: Int
    get() = bitmap?.height ?: 0
  
  var bitmap: Bitmap? = null
  
  /**
   * Also set when there is no URL or the load failed; in those cases bitmap stays null.
   */
  var isReady = false
  var radius = 0F
  
  private val compositeDisposable = CompositeDisposable()
  
  private var downScale = 1
  
  /**
   * As a PublishSubject it delivers the status only to subscribers attached before init's work
   * finishes; later subscribers see just the completion.
   */
  internal val statusPublisher: Subject<DiglettViewFeatureStatus> = PublishSubject.create()
  
  /**
   * Reused buffer that draw and getPointOnView overwrite in place.
   */
  var pointOnView = FloatArray(2)
  var paint = Paint(Paint.ANTI_ALIAS_FLAG)
  
  /**
   * A disposed CompositeDisposable also disposes anything added later, so init after dispose loads
   * nothing.
   */
  override fun dispose() {
    compositeDisposable.dispose()
  }
  
  override fun init(context: Context) {
    compositeDisposable.add(
      Observable.fromCallable {
        return@fromCallable if (url == null) {
          DiglettViewFeatureWrapper()
        } else {
          val requestOptions = RequestOptions()
          requestOptions.fitCenter()
          requestOptions.override(resize, resize)
          
          try {
            val futureBitmap = Glide.with(context)
              .asBitmap()
              .apply(requestOptions)
              .load(url)
              .submit()
            
            // get blocks until Glide finishes, which blocks whichever thread
            // RxUtils.applySchedulers assigns to the callable.
            val bitmap = futureBitmap.get()
            
            return@fromCallable DiglettViewFeatureWrapper(bitmap)
          } catch (e: Exception) {
            Timber.e(e)
            // Load errors end here, so they reach the subscriber as Success with a null bitmap,
            // not as Error.
            return@fromCallable DiglettViewFeatureWrapper()
          }
        }
        
      }
        .compose(RxUtils.applySchedulers())
        .subscribe({ wrapper ->
          if (wrapper != null) {
            this.bitmap = wrapper.bitmap
            // The radius is half the larger side, e.g. a 72x48 icon gives 36.
            radius = computeFeatureRadius(bitmap)
            isReady = true
            statusPublisher.onNext(DiglettViewFeatureStatus.Success)
            statusPublisher.onComplete()
          } else {
            statusPublisher.onNext(DiglettViewFeatureStatus.Error)
            statusPublisher.onComplete()
          }
        }, { throwable ->
          Timber.e(throwable)
          statusPublisher.onNext(DiglettViewFeatureStatus.Error)
          statusPublisher.onComplete()
        })
    )
  }
  
  override fun updateDownScale(downScale: Int) {
    // Rescales from the old divisor to the new one: a point at (100, 50) with downScale 1 becomes
    // (50, 25) after updateDownScale(2).
    pointOnBitmap = floatArrayOf(
      pointOnBitmap[0] * this.downScale / downScale,
      pointOnBitmap[1] * this.downScale / downScale
    )
    
    this.downScale = downScale
  }
  
  override fun draw(
    canvas: Canvas,
    matrix: Matrix,
    zoom: Float,
    animateFactor: Float,
    animate: Boolean
  ) {
    // Without animation, the configured feature down-scale replaces the caller's factor.
    val animationFactor = if (animate) animateFactor else DiglettConfigs.featureDownScale
    
    // a display zoom level of -1 shows the feature at every zoom
    if ((displayZoomLevel > zoom && displayZoomLevel != -1F)) return
    
    // The point is mapped before the readiness check so the label has a current position while the
    // icon loads.
    matrix.mapPoints(pointOnView, pointOnBitmap)
    
    if (isReady) {
      bitmap?.let { bitmap ->
        if (!bitmap.isRecycled) {
          
          // save and restore confine the scale about the point to the background and icon, so the
          // label below is drawn unscaled.
          canvas.save()
          canvas.scale(animationFactor, animationFactor, pointOnView[0], pointOnView[1])
          if (background) {
            // With the defaults the circle radius is 72/2 + 50 = 86, before the canvas scale is
            // applied.
            canvas.drawCircle(pointOnView[0],pointOnView[1],(resize/2 + backgroundPadding).toFloat(),backgroundPaint)
          }
          canvas.drawBitmap(
            bitmap,
            pointOnView[0] - bitmap.width / 2,
            pointOnView[1] - bitmap.height / 2,
            paint
          )
          canvas.restore()
          
        }
      }
    }
    
    if (DiglettConfigs.showFeatureName) {
      // The baseline sits radius plus the scaled margin below the point, e.g. radius 36, margin 10
      // and factor 0.5 give 41.
      val positionTextOnYAxes = pointOnView[1] + radius + marginBetweenIconLabel * animationFactor
      // The outline is drawn first so the filled text lands on top of it.
      canvas.drawText(
        name,
        pointOnView[0],
        positionTextOnYAxes,
        paintTextOutline
      )
      canvas.drawText(
        name,
        pointOnView[0],
        positionTextOnYAxes,
        paintText
      )
    }
  }
  
  /**
   * Returns the shared pointOnView array itself, so its values change on the next draw or call.
   */
  fun getPointOnView(matrix: Matrix): FloatArray {
    matrix.mapPoints(pointOnView, pointOnBitmap)
    return pointOnView
  }
  
  private fun computeFeatureRadius(bitmap: Bitmap?): Float {
    return bitmap?.let {
      val maxSize = if (bitmap.width > bitmap.height) bitmap.width else bitmap.height
      
      return@let maxSize / 2F
    } ?: 0F
  }
  
  companion object {
    const val DEFAULT_RESIZE = 72
    const val DEFAULT_TEXT_SIZE = 20
    const val DEFAULT_TEXT_STROKE_WIDTH = 5
    const val DEFAULT_BACKGROUND_PADDING = 50
  }
  
  class Builder {
    var pointOnBitmap = floatArrayOf(0F, 0F)
    var name = ""
    var url = ""
    var tag: Any? = null
    var resize = DEFAULT_RESIZE
    var textSize = DEFAULT_TEXT_SIZE
    var textStrokeWidth = DEFAULT_TEXT_STROKE_WIDTH
    var paintText: Paint? = null
    var paintTextOutline: Paint? = null
    var marginBetweenIconLabel = 0
    var background = false
    var backgroundColor = Color.BLACK
    var backgroundPadding = DEFAULT_BACKGROUND_PADDING
    var displayZoomLevel = 1F
    
    fun pointOnBitmap(pointOnBitmap: FloatArray) = apply { this.pointOnBitmap = pointOnBitmap }
    fun name(name: String) = apply { this.name = name }
    fun url(url: String) = apply { this.url = url }
    fun tag(tag: Any) = apply { this.tag = tag }
    fun marginBetweenIconLabel(marginBetweenIconLabel: Int) =
      apply { this.marginBetweenIconLabel = marginBetweenIconLabel }
    
    fun resize(resize: Int) = apply { this.resize = resize }
    fun textSize(textSize: Int) = apply { this.textSize = textSize }
    fun textStrokeWidth(textStrokeWidth: Int) = apply { this.textStrokeWidth = textStrokeWidth }
    fun paintText(paintText: Paint) = apply { this.paintText = paintText }
    fun paintTextOutline(paintTextOutline: Paint) =
      apply { this.paintTextOutline = paintTextOutline }
    
    fun background(background: Boolean) = apply { this.background = background }
    fun backgroundColor(backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }
    fun backgroundPadding(backgroundPadding: Int) = apply { this.backgroundPadding = backgroundPadding }
    fun displayZoomLevel(displayZoomLevel: Float) = apply { this.displayZoomLevel = displayZoomLevel }
    
    fun build(): DiglettViewFeature {
      // A supplied paint is used as is, so textSize and textStrokeWidth only shape the default
      // paints.
      if (paintText == null) {
        paintText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          textSize = this@Builder.textSize.toFloat()
          color = Color.WHITE
          typeface = Typeface.DEFAULT_BOLD
          // Centre alignment makes the drawText x the middle of the label, which centres the name
          // under the icon.
          textAlign = Paint.Align.CENTER
        }
      }
      
      if (paintTextOutline == null) {
        paintTextOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.BLACK
          textSize = this@Builder.textSize.toFloat()
          strokeWidth = textStrokeWidth.toFloat()
          typeface = Typeface.DEFAULT_BOLD
          style = Paint.Style.STROKE
          textAlign = Paint.Align.CENTER
        }
      }
      
      // An empty url yields null, so init skips loading and the feature has no icon.
      val urlNullSafe: GlideUrl? = if (url.isEmpty()) null else GlideUrl(url)
      
      return DiglettViewFeature(
        pointOnBitmap = pointOnBitmap,
        name = name,
        url = urlNullSafe,
        tag = tag,
        resize = resize,
        paintText = paintText!!,
        paintTextOutline = paintTextOutline!!,
        marginBetweenIconLabel = marginBetweenIconLabel,
        background = background,
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor},
        backgroundPadding = backgroundPadding,
        displayZoomLevel = displayZoomLevel
      )
    }
  }
}

/**
 * Runs the block on a fresh Builder and returns its build() result, e.g. diglettViewFeature { name
 * = "A" } gives a feature with no icon and default paints.
 */
inline fun diglettViewFeature(dsl: DiglettViewFeature.Builder.() -> Unit): DiglettViewFeature {
  val featureBuilder = DiglettViewFeature.Builder()
  
  featureBuilder.dsl()
  
  return featureBuilder.build()
}
