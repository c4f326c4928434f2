package com.ralrivex.library.diglett

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.View.MeasureSpec
import androidx.databinding.InverseBindingListener
import androidx.recyclerview.widget.RecyclerView
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett.model.diglettMap
import com.ralrivex.library.diglett.model.diglettViewFeature
import com.ralrivex.library.diglett.model.diglettViewPath
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.MapServerSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiglettViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun routePreviewIsTheFloorPlanCroppedAroundTheNodesWithPathAndPin() {
        MapServerSdk.download(context)
        // Nodes 2, 3, 4 on the tower's 1F (400x300 plan): (200,250), (200,100), (340,100).
        val nodes = listOf(2, 3, 4).map { DiglettCache.findNodeByNodeNumber(it)!!.run { floatArrayOf(x, y) } }
        val view = DiglettConstraintView(context).apply { cropPadding = 20; pathColor = Color.BLUE }
        view.setBoundsAndSource(nodes, DiglettCache.file("img-fp-tower-1f"))
        val size = MeasureSpec.makeMeasureSpec(210, MeasureSpec.EXACTLY)
        view.measure(size, size)
        MapServerSdk.idleUntil { view.drawable is BitmapDrawable }

        // Crop: the nodes' bounds padded by 20 + half the stroke, made square: (165,70)-(375,280).
        val preview = (view.drawable as BitmapDrawable).bitmap
        assertEquals(210 to 210, preview.width to preview.height)
        assertEquals(0xFFF1FAEE.toInt(), preview.getPixel(100, 150))
        assertEquals(Color.BLUE, preview.getPixel(35, 105))
        // The pink pin stands with its bottom centre on the last node, (175,30) in the preview.
        assertEquals(0xFFD81B60.toInt(), preview.getPixel(175, 30 - view.destination!!.height / 2))
    }

    @Test
    fun bindingAdaptersSetWhatTheyName() {
        MapServerSdk.download(context)
        val map = diglettMap { id("fp-tower-1f"); url(DiglettCache.file("img-fp-tower-1f")) }
        val features = listOf(diglettViewFeature { name = "Noodle Bar" })
        val location = DiglettViewLocation(floatArrayOf(40f, 250f), 5f, Color.BLUE, map)
        val path = diglettViewPath { }
        val window = DiglettViewInfoWindow(floatArrayOf(40f, 250f), object : DiglettViewInfoWindowAsyncView(context) {
            override fun dispose() {}
            override fun requestAsync() {}
        }.apply { minWidth = 8; minHeight = 8 })
        val view = DiglettView(context)
        for (i in 0..1) { // the second round binds null, which keeps what is set
            DiglettView.setDiglettViewMap(view, map.takeIf { i == 0 })
            DiglettView.setDiglettViewFeature(view, features.takeIf { i == 0 })
            DiglettView.setDiglettViewLocation(view, location.takeIf { i == 0 })
            DiglettView.setPath(view, path.takeIf { i == 0 })
            DiglettView.setNodeOnPath(view, "node-1".takeIf { i == 0 })
            DiglettView.setInfoWindow(view, window.takeIf { i == 0 })
        }
        MapServerSdk.idleUntil { view.drawable != null }
        assertEquals(400, view.drawable.intrinsicWidth)
        assertSame(map, view.map)
        assertSame(features, view.features)
        assertSame(location, view.lastKnownLocation)
        assertSame(path, view.path)
        assertEquals("node-1", view.currentNode)
        assertSame(window, view.infoWindow)

        DiglettConfigs.animateSelector = false
        val selector = DiglettSelectorView(context)
        val picked = mutableListOf<Any>()
        selector.itemSelectChanges.subscribe { picked += it }
        var changes = 0
        DiglettSelectorView.setListeners(selector, InverseBindingListener { changes++ })
        val floors = mutableListOf<Any>("1F", "2F", "3F")
        DiglettSelectorView.setData(selector, floors)
        floors.clear() // the selector keeps its own copy
        DiglettSelectorView.setSelectedItemPosition(selector, 2)
        assertEquals(2, DiglettSelectorView.getSelectedItemPosition(selector))
        assertEquals(CustomValueSelected("3F"), picked.last())
        assertEquals(0, changes)

        // A pick in the expanded list reaches the listener and the selected position.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(selector)
        selector.findViewById<View>(R.id.overlay)!!.performClick()
        MapServerSdk.idleUntil { selector.findViewById<RecyclerView>(R.id.list_view)!!.findViewHolderForAdapterPosition(0) != null }
        selector.findViewById<RecyclerView>(R.id.list_view)!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(1, changes)
        assertEquals("1F", picked.last())
        assertEquals(0, DiglettSelectorView.getSelectedItemPosition(selector))
    }
}
