/*
 * Renders the map library's views with real pixels against the downloaded map data. The tests
 * cover DiglettConstraintView's cropped route previews, DiglettView's map loading, centring and
 * binding adapters, and DiglettSelectorView's selection. Each test first downloads the data
 * through MapServerSdk. Image loads are asynchronous, so the tests pump the main looper until
 * their results land before they read pixels or state. DiglettConfigs.animateSelector is a shared
 * switch that the selector part turns off and on, and it is left off at the end.
 */
package com.ralrivex.library.diglett

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.databinding.InverseBindingListener
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett.model.diglettMap
import com.ralrivex.library.diglett.model.diglettViewFeature
import com.ralrivex.library.diglett.model.diglettViewPath
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.MapServerSdk
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/**
 * Native graphics mode draws real pixels into bitmaps, which every getPixel check relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiglettViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun routePreviewIsTheFloorPlanCroppedAroundTheNodesWithPathAndPin() {
        // The floor plan image and the node data must be in DiglettCache before nodes can be
        // looked up.
        MapServerSdk.download(context)
        // Nodes 2, 3, 4 on the tower's 1F (400x300 plan): (200,250), (200,100), (340,100).
        val nodes = listOf(2, 3, 4).map { DiglettCache.findNodeByNodeNumber(it)!!.run { floatArrayOf(x, y) } }
        val view = DiglettConstraintView(context).apply { cropPadding = 20; pathColor = Color.BLUE }
        view.setBoundsAndSource(nodes, DiglettCache.file("img-fp-tower-1f"))
        // The exact 210 size equals the 210-pixel crop, so the preview is at scale 1 and a plan
        // point (x,y) falls at (x-165,y-70) in it.
        val size = MeasureSpec.makeMeasureSpec(210, MeasureSpec.EXACTLY)
        view.measure(size, size)
        // The preview bitmap is built asynchronously after measuring, and until then drawable is
        // not a BitmapDrawable.
        MapServerSdk.idleUntil { view.drawable is BitmapDrawable }

        // Crop: the nodes' bounds padded by 20 + half the stroke, made square: (165,70)-(375,280).
        val preview = (view.drawable as BitmapDrawable).bitmap
        assertEquals(210 to 210, preview.width to preview.height)
        // Preview (100,150) is plan (265,220), away from the path and the pin, so it keeps the
        // plan's own colour.
        assertEquals(0xFFF1FAEE.toInt(), preview.getPixel(100, 150))
        // Preview (35,105) is plan (200,175), on the segment from node 2 (200,250) to node 3
        // (200,100), so it lies on the drawn path.
        assertEquals(Color.BLUE, preview.getPixel(35, 105))
        // The pink pin stands with its bottom centre on the last node, (175,30) in the preview.
        assertEquals(0xFFD81B60.toInt(), preview.getPixel(175, 30 - view.destination!!.height / 2))

        // Nodes 1 and 2, (40,250) and (200,250), near the bottom-left corner: the crop is shifted
        // on both axes, to (0,80)-(300,300).
        val corner = DiglettConstraintView(context).apply { cropPadding = 20; pathColor = Color.BLUE }
        corner.setBoundsAndSource(listOf(floatArrayOf(40f, 250f), floatArrayOf(200f, 250f)), DiglettCache.file("img-fp-tower-1f"))
        val wide = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)
        // Measured 300 wide, the same width as the crop, so this preview is also at scale 1 and
        // preview (x,y) is plan (x,y+80).
        corner.measure(wide, wide)
        MapServerSdk.idleUntil { corner.drawable is BitmapDrawable }
        val cropped = (corner.drawable as BitmapDrawable).bitmap
        // The crop runs 300 across and 220 down, from y 80 to the plan's bottom edge at 300.
        assertEquals(300 to 220, cropped.width to cropped.height)
        // Preview (120,170) is plan (120,250), on the line between the two nodes.
        assertEquals(Color.BLUE, cropped.getPixel(120, 170))
    }

    @Test
    fun onlyTheLatestMapLoadIsShownAndCentredAtItsDownScale() {
        MapServerSdk.download(context)
        val tower = diglettMap { id("fp-tower-1f"); url(DiglettCache.file("img-fp-tower-1f")) }
        // Glide caches each scale of the same image apart.
        val widths = listOf(2, 4).map { scale ->
            val future = Glide.with(context).asBitmap().load(tower.url).transform(DiglettGlideTransformation(scale)).submit()
            // submit() loads away from the caller, so the looper is pumped until the future
            // completes.
            MapServerSdk.idleUntil { future.isDone }
            future.get().width
        }
        // The 400-pixel-wide plan is 200 wide at scale 2 and 100 wide at scale 4.
        assertEquals(listOf(200, 100), widths)

        val view = DiglettView(context).apply { downScale = 2 }
        // Smaller than the plan even at zoom 0.5, so the plan's position within it shows.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view, ViewGroup.LayoutParams(60, 60))
        val results = mutableListOf<LoadMapResult>()
        // Every LoadMapResult the view emits is collected, so a stale load would show up as an
        // extra entry.
        view.onMapChanges.subscribe { results += it }
        // Port 0 takes any free port. The 10-second soTimeout makes accept() throw instead of
        // hanging if the view never connects.
        ServerSocket(0).apply { soTimeout = 10_000 }.use { slow ->
            // A load of the 2F plan that ends only after the 1F plan, set later, is shown.
            view.map = diglettMap { id("fp-tower-2f"); url("http://127.0.0.1:${slow.localPort}/2f.png") }
            // accept() returns once the view's request for the 2F image reaches the socket, so the
            // 2F load is in flight before the 1F map replaces it.
            slow.accept().use { client ->
                view.map = tower
                // The 1F result arrives first, while the 2F response is still unsent.
                MapServerSdk.idleUntil { results.isNotEmpty() }
                val png = URL(DiglettCache.file("img-fp-tower-2f")).readBytes()
                val request = client.getInputStream().bufferedReader()
                // Reads the request line and headers up to the blank line that ends them, so the
                // reply is written only after the whole request has been consumed.
                while (!request.readLine().isNullOrEmpty()) continue
                client.getOutputStream().run {
                    // A minimal HTTP/1.0 reply that carries the 2F image as its body, with its
                    // exact length.
                    write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray())
                    write(png)
                    flush()
                }
                // About a second of looper pumping gives a late 2F result the chance to be
                // delivered if the view had kept it.
                repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            }
        }
        // Only the 1F success is recorded, and the 2F load that finishes later adds nothing.
        assertEquals(listOf<LoadMapResult>(LoadMapResult.Success(tower)), results)
        val shown = (view.drawable as BitmapDrawable).bitmap
        // Width 200 is the 400-pixel 1F plan at downScale 2, and its corner has the same plan
        // colour checked in the preview test.
        assertEquals(0xFFF1FAEE.toInt() to 200, shown.getPixel(0, 0) to shown.width)

        // The plan's centre, (200,150) or (100,75) at downScale 2, is at the view's centre.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The controller's state fills a Matrix that maps downscaled plan pixels to view pixels,
        // so mapping (100,75) gives where the plan's centre appears.
        val centre = floatArrayOf(100f, 75f).also { Matrix().apply { view.controller.state.get(this) }.mapPoints(it) }
        assertEquals(view.width / 2f, centre[0], 1f)
        assertEquals(view.height / 2f, centre[1], 1f)

        // A null map, set while a map loads, loads nothing and raises no error.
        val errors = mutableListOf<Throwable>()
        // RxJava routes errors that no subscriber takes to this global handler, so collecting them
        // shows whether dropping the pending load raised one.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            view.map = tower
            view.map = null
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        } finally {
            // Restores RxJava's default handler for whatever runs next.
            RxJavaPlugins.reset()
        }
        assertEquals(listOf<Throwable>(), errors)
    }

    @Test
    fun bindingAdaptersSetWhatTheyName() {
        MapServerSdk.download(context)
        val map = diglettMap { id("fp-tower-1f"); url(DiglettCache.file("img-fp-tower-1f")) }
        val features = listOf(diglettViewFeature { name = "Noodle Bar" })
        val location = DiglettViewLocation(floatArrayOf(40f, 250f), 5f, Color.BLUE, map)
        val path = diglettViewPath { }
        // The window view has an empty dispose and requestAsync, so nothing is fetched. Its 8x8
        // minimum size and red background make it a solid red block.
        val window = DiglettViewInfoWindow(floatArrayOf(40f, 250f), object : DiglettViewInfoWindowAsyncView(context) {
            override fun dispose() {}
            override fun requestAsync() {}
        }.apply { minWidth = 8; minHeight = 8; setBackgroundColor(Color.RED) })
        val view = DiglettView(context)
        for (i in 0..1) { // the second round binds null, which keeps what is set
            DiglettView.setDiglettViewMap(view, map.takeIf { i == 0 })
            DiglettView.setDiglettViewFeature(view, features.takeIf { i == 0 })
            DiglettView.setDiglettViewLocation(view, location.takeIf { i == 0 })
            DiglettView.setPath(view, path.takeIf { i == 0 })
            DiglettView.setNodeOnPath(view, "node-1".takeIf { i == 0 })
            DiglettView.setInfoWindow(view, window.takeIf { i == 0 })
        }
        // The map image loads asynchronously after the first round binds it.
        MapServerSdk.idleUntil { view.drawable != null }
        // No downScale is set on this view, and the drawable is 400 wide, the plan's full width.
        assertEquals(400, view.drawable.intrinsicWidth)
        // Same-instance checks show that each adapter stores the object it was given and that the
        // null round changed none of them.
        assertSame(map, view.map)
        assertSame(features, view.features)
        assertSame(location, view.lastKnownLocation)
        assertSame(path, view.path)
        assertEquals("node-1", view.currentNode)
        assertSame(window, view.infoWindow)
        // The window is drawn from a snapshot of its view laid out at its measured size.
        val frame = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)
        // With an identity Matrix, plan coordinates are the frame's pixels, so the anchor (40,250)
        // lands at pixel (40,250).
        window.draw(Canvas(frame), Matrix(), 1f, 0f, false)
        // The window sits infoWindowMargin above its anchor, and a pixel 4 higher than that lies
        // inside its 8-pixel height, so it reads red.
        assertEquals(Color.RED, frame.getPixel(40, 246 - DiglettConfigs.infoWindowMargin.toInt()))

        // Turned off so that selections and list changes apply without animation.
        DiglettConfigs.animateSelector = false
        val selector = DiglettSelectorView(context)
        val picked = mutableListOf<Any>()
        selector.itemSelectChanges.subscribe { picked += it }
        var changes = 0
        DiglettSelectorView.setListeners(selector, InverseBindingListener { changes++ })
        val floors = mutableListOf<Any>("1F", "2F", "3F")
        DiglettSelectorView.setData(selector, floors)
        floors.clear() // the selector keeps its own copy
        // Setting the position from code emits CustomValueSelected with the item but does not call
        // the inverse-binding listener, so changes stays at 0.
        DiglettSelectorView.setSelectedItemPosition(selector, 2)
        assertEquals(2, DiglettSelectorView.getSelectedItemPosition(selector))
        assertEquals(CustomValueSelected("3F"), picked.last())
        assertEquals(0, changes)

        // A pick in the expanded list reaches the listener and the selected position.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(selector)
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the overlay expands the list of floors.
        selector.findViewById<View>(R.id.overlay)!!.performClick()
        // The RecyclerView lays out its rows asynchronously, so the test waits until row 0 has a
        // view holder.
        MapServerSdk.idleUntil { selector.findViewById<RecyclerView>(R.id.list_view)!!.findViewHolderForAdapterPosition(0) != null }
        selector.findViewById<RecyclerView>(R.id.list_view)!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(1, changes)
        // A user's pick arrives as the plain item, not wrapped in CustomValueSelected as a pick
        // made from code is.
        assertEquals("1F", picked.last())
        assertEquals(0, DiglettSelectorView.getSelectedItemPosition(selector))

        // A pick while the list is still expanding collapses it to its height before.
        DiglettConfigs.animateSelector = true
        val list = selector.findViewById<RecyclerView>(R.id.list_view)!!
        shadowOf(Looper.getMainLooper()).idle()
        // The list's collapsed height, read after the looper has settled the previous pick.
        val collapsed = list.height
        // This click starts the animated expansion, and the pick below comes before the looper
        // runs any of it.
        selector.findViewById<View>(R.id.overlay)!!.performClick()
        (list as DiglettSelectorListView).onItemClickListener!!("2F", 1) // what a row's click calls
        shadowOf(Looper.getMainLooper()).idle()
        // Switched back off before the check, leaving the shared switch as the earlier parts
        // expect.
        DiglettConfigs.animateSelector = false
        assertEquals(collapsed, list.layoutParams.height)
    }
}
