/*
 * Renders one route segment on a transformed map canvas. Each draw maps the stored node
 * coordinates through the supplied matrix into a reused two-float buffer and builds a polyline
 * from them. It then paints layers in a fixed order, each covering the previous one: a wide
 * background stroke, background discs, an animated dotted line, node circles, and optional start
 * and destination markers. Node coordinates are stored at the current down-scale and are rebuilt
 * by updateDownScale, which replaces the contents of the same list given to the constructor. The
 * nested Builder fills any paint left null from its color fields before constructing the path.
 */
package com.ralrivex.library.diglett.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt

import com.ralrivex.library.diglett.DiglettConfigs

/**
 * DiglettViewPath
 *
 * Draws a dotted path through its nodes, with optional start and destination markers
 */
class DiglettViewPath(
    val nodeList: MutableList<DiglettViewPathNode>,
    private val pathNodeRadius: Int,
    private val pathPaint: Paint,
    private val pathCurrentNodePaint: Paint,
    private val pathNodePaint: Paint,
    private val pathNodeStrokePaint: Paint,
    private val isLastPath: Boolean,
    private val isFirstPath: Boolean,
    destination: Drawable?,
    startPoint: Drawable?
) : DiglettViewEntity() {

    /**
     * Compared with each node's tag during draw, and the node whose tag equals it gets the
     * current-node fill; while null, no node is highlighted.
     */
    var currentNode: Any? = null

    /**
     * Wide rounded stroke drawn under the dotted line and under displayed nodes, acting as an
     * outline; its color and width come only from DiglettConfigs.
     */
    private val pathBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = DiglettConfigs.pathBackgroundColor
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = DiglettConfigs.pathBackgroundStrokeWidth.toFloat()
    }

    /**
     * Both markers are rasterized once at construction, so later changes to the Drawables are not
     * reflected in what is drawn.
     */
    private val destinationBitmap = obtainDestinationBitmap(destination)
    private val startPointBitmap = obtainDestinationBitmap(startPoint)

    /**
     * Scratch buffer reused by every mapPoints call in this class; each call overwrites it, so its
     * values are valid only until the next mapping.
     */
    private val pointOnView = FloatArray(2)
    private val path = Path()
    private val destinationPaint = Paint()

    /**
     * Factor the stored node coordinates are currently divided by, relative to the coordinates
     * first supplied; starts at 1.
     */
    private var downScale: Int = 1
    /**
     * Circle stamp for the dotted line, centered at the origin so PathDashPathEffect places each
     * dot centered on the path.
     */
    private val dotPath =
        Path().apply { addCircle(0F, 0F, DiglettConfigs.pathDotRadius.toFloat(), Path.Direction.CW) }

    /**
     * display this drawable
     *
     * @param canvas           The destination canvas to draw to
     * @param matrix           The transform matrix that map from real position to display position
     * @param zoom             The current zoom factor
     * @param animateFactor    The phase of the dotted path effect
     * @param animate          Whether the view is animating
     */
    override fun draw(
        canvas: Canvas,
        matrix: Matrix,
        zoom: Float,
        animateFactor: Float,
        animate: Boolean
    ) {
        // The path is rebuilt from scratch every frame because the matrix may differ from the last
        // draw.
        path.reset()
        // Walks the nodes from last to first, so the polyline starts at the final node, which sets
        // the end the dash phase is measured from; the first mapped point starts the contour and
        // each later one adds a straight segment.
        nodeList.asReversed().forEach {
            matrix.mapPoints(pointOnView, it.location)
            if (path.isEmpty) {
                path.moveTo(pointOnView[0], pointOnView[1])
            } else {
                path.lineTo(pointOnView[0], pointOnView[1])
            }

        }

        // Background pass: the wide stroke runs along the whole line, hidden nodes included, and
        // then a disc is drawn only at each displayed node.
        canvas.drawPath(path, pathBackgroundPaint)
        nodeList.forEach {
            if (!it.display) {
                return@forEach
            }

            matrix.mapPoints(pointOnView, it.location)
            canvas.drawCircle(
                pointOnView[0],
                pointOnView[1],
                DiglettConfigs.pathNodeBackgroundRadius.toFloat(),
                pathBackgroundPaint
            )
        }

        // A new effect is made each frame because its phase is fixed when it is created;
        // animateFactor shifts the dots along the line, pathDotDivider is the advance between
        // stamps, and TRANSLATE keeps dots unrotated. This changes the paint object supplied by
        // the builder.
        pathPaint.pathEffect = PathDashPathEffect(
            dotPath,
            DiglettConfigs.pathDotDivider.toFloat(),
            animateFactor,
            PathDashPathEffect.Style.TRANSLATE
        )

        canvas.drawPath(path, pathPaint)

        // Each displayed node gets a fill and then a stroke ring of the same radius on top; only
        // the fill paint differs between the current node and the others.
        nodeList.forEach {
            if (it.display) {
                matrix.mapPoints(pointOnView, it.location)
                // The null check means a node with a null tag is not treated as current while
                // currentNode is null.
                if (currentNode != null && currentNode == it.tag) {
                    canvas.drawCircle(
                        pointOnView[0],
                        pointOnView[1],
                        pathNodeRadius.toFloat(),
                        pathCurrentNodePaint
                    )
                    canvas.drawCircle(
                        pointOnView[0],
                        pointOnView[1],
                        pathNodeRadius.toFloat(),
                        pathNodeStrokePaint
                    )
                } else {
                    canvas.drawCircle(
                        pointOnView[0],
                        pointOnView[1],
                        pathNodeRadius.toFloat(),
                        pathNodePaint
                    )
                    canvas.drawCircle(
                        pointOnView[0],
                        pointOnView[1],
                        pathNodeRadius.toFloat(),
                        pathNodeStrokePaint
                    )
                }
            }
        }

        // Markers are drawn last so they sit above the line and the node circles.
        drawStartPoint(canvas, matrix)
        drawDestination(canvas, matrix)

    }

    /**
     * use for change ratio of each node in [nodeList]
     *
     * @param scale          The value for rescale
     */
    override fun updateDownScale(scale: Int) {
        // Coordinates are converted using the old downScale before it is overwritten, so this
        // order matters; the same list instance is cleared and refilled, so any holder of it sees
        // the new values.
        val list = rescale(nodeList, scale)
        nodeList.clear()
        nodeList.addAll(list)
        downScale = scale
    }

    override fun dispose() {
        path.close()
    }

    private fun drawStartPoint(canvas: Canvas, matrix: Matrix) {
        if (isFirstPath && startPointBitmap != null) {
            // Reads the first node, so the list must not be empty when this marker applies. The
            // bitmap is offset by half its width and its full height so its bottom-center rests on
            // the node: a 32x48 marker at (100,200) is drawn from (84,152).
            matrix.mapPoints(pointOnView, nodeList[0].location)
            canvas.drawBitmap(
                startPointBitmap,
                pointOnView[0] - startPointBitmap.width / 2,
                pointOnView[1] - startPointBitmap.height,
                destinationPaint
            )
        }
    }

    private fun drawDestination(canvas: Canvas, matrix: Matrix) {
        if (isLastPath && destinationBitmap != null) {
            // Uses the same bottom-center anchoring as the start marker, here on the last node.
            matrix.mapPoints(pointOnView, nodeList[nodeList.size - 1].location)
            canvas.drawBitmap(
                destinationBitmap,
                pointOnView[0] - destinationBitmap.width / 2,
                pointOnView[1] - destinationBitmap.height,
                destinationPaint
            )
        }

    }

    /**
     * Each coordinate is multiplied by the current downScale to return to first-supplied units,
     * then divided by the new scale: with downScale 2 and scale 4, x 50 becomes 50*2/4 = 25. All
     * other node fields are copied unchanged into new node objects.
     */
    private fun rescale(
        nodeList: List<DiglettViewPathNode>, scale: Int
    ): List<DiglettViewPathNode> {
        val list = mutableListOf<DiglettViewPathNode>()
        nodeList.forEach {
            list.add(
                DiglettViewPathNode(
                    it.tag,
                    floatArrayOf(
                        it.location[0] * downScale / scale,
                        it.location[1] * downScale / scale
                    ),
                    it.display,
                    it.distance,
                    it.direction,
                    it.displayIndex
                )
            )
        }
        return list
    }

    /**
     * Renders a Drawable into an ARGB bitmap of its intrinsic size by setting its bounds to the
     * whole bitmap; a null Drawable yields a null bitmap, which turns that marker off.
     */
    private fun obtainDestinationBitmap(destination: Drawable?): Bitmap? {
        return if (destination != null) {
            val bitmap = Bitmap.createBitmap(
                destination.intrinsicWidth,
                destination.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            destination.setBounds(0, 0, canvas.width, canvas.height)
            destination.draw(canvas)
            bitmap
        } else null
    }

    /**
     * Collects settings through public fields or chainable setters, each of which returns the
     * builder itself.
     */
    class Builder {
        var nodeList: MutableList<DiglettViewPathNode> = mutableListOf()
        var pathPaint: Paint? = null
        var pathNodePaint: Paint? = null
        var pathCurrentNodePaint: Paint? = null
        var pathNodeStrokePaint: Paint? = null
        var isFirstPath: Boolean = false
        var isLastPath: Boolean = false
        /**
         * These colors are read only when build creates a default paint; they have no effect on a
         * paint supplied directly.
         */
        var pathColor: Int = Color.BLACK
        var currentNodeColor: Int = Color.YELLOW
        var nodeColor: Int = Color.WHITE
        var destination: Drawable? = null
        var startPoint: Drawable? = null

        fun nodeList(nodeList: MutableList<DiglettViewPathNode>) =
            apply { this.nodeList = nodeList }

        fun pathPaint(pathPaint: Paint) = apply { this.pathPaint = pathPaint }

        fun pathNodePaint(pathNodePaint: Paint) = apply { this.pathNodePaint = pathNodePaint }

        fun pathCurrentNodePaint(pathCurrentNodePaint: Paint) =
            apply { this.pathCurrentNodePaint = pathCurrentNodePaint }

        fun pathNodeStrokePaint(pathNodeStrokePaint: Paint) =
            apply { this.pathNodeStrokePaint = pathNodeStrokePaint }

        fun isFirstPath(isFirstPath: Boolean) = apply { this.isFirstPath = isFirstPath }

        fun isLastPath(isLastPath: Boolean) = apply { this.isLastPath = isLastPath }


        fun pathColor(@ColorInt pathColor: Int) = apply { this.pathColor = pathColor }
        fun currentNodeColor(@ColorInt currentNodeColor: Int) =
            apply { this.currentNodeColor = currentNodeColor }

        fun nodeColor(@ColorInt nodeColor: Int) = apply { this.nodeColor = nodeColor }
        fun destination(destination: Drawable) = apply { this.destination = destination }
        fun startPoint(startPoint: Drawable) = apply { this.startPoint = startPoint }

        /**
         * Every paint left null is replaced by a default, with pathColor used for both the dotted
         * line and the node stroke rings; the node radius always comes from DiglettConfigs.
         */
        fun build(): DiglettViewPath {

            if (pathPaint == null) {
                pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = pathColor
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    strokeWidth = DiglettConfigs.pathStrokeWidth.toFloat()
                }
            }
            if (pathNodePaint == null) {
                pathNodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = nodeColor
                    style = Paint.Style.FILL

                }
            }
            if (pathCurrentNodePaint == null) {
                pathCurrentNodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = currentNodeColor
                    style = Paint.Style.FILL
                }
            }
            if (pathNodeStrokePaint == null) {
                pathNodeStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = pathColor
                    strokeWidth = DiglettConfigs.pathNodeStrokeWidth.toFloat()
                    style = Paint.Style.STROKE
                }
            }
            // The non-null assertions hold because each paint was assigned above whenever it was
            // null.
            return DiglettViewPath(
                nodeList,
                DiglettConfigs.pathNodeRadius,
                pathPaint!!,
                pathCurrentNodePaint!!,
                pathNodePaint!!,
                pathNodeStrokePaint!!,
                isLastPath, isFirstPath, destination, startPoint
            )
        }

    }
}
