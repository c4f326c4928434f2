/*
 * Converts floor plans and nodes from the data layer into the view models the map draws. It
 * resolves image ids to cached files and fills missing values from DiglettConfigs.
 */
package com.ralrivex.library.diglett_extra

import android.graphics.Color
import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.model.DiglettViewFeature
import com.ralrivex.library.diglett.model.DiglettViewMap
import com.ralrivex.library.diglett.model.diglettMap
import com.ralrivex.library.diglett.model.diglettViewFeature
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettNode

object DiglettMapper {

    @JvmStatic
    fun diglettViewMap(floorPlan: DiglettFloorPlan): DiglettViewMap {
        return diglettMap {
            // The floor plan id fills both id and identifier.
            this.id = floorPlan.id
            this.url = DiglettCache.file(floorPlan.imageId)
            this.north = floorPlan.north.toFloat()
            this.identifier = floorPlan.id
        }
    }

    @JvmStatic
    fun diglettViewFeature(node: DiglettNode): DiglettViewFeature {
        val category = node.entityInfo?.category

        return diglettViewFeature {
            this.pointOnBitmap = floatArrayOf(node.x, node.y)
            this.name = node.nodeName(DiglettConfigs.localeForName())
            // A node without a category gets an empty icon url.
            this.url = category?.let { DiglettCache.file(it.imageId) } ?: ""
            // The source node is kept as the tag, so a clicked feature can be mapped back to its
            // node.
            this.tag = node
            this.resize = 64
            this.marginBetweenIconLabel = DiglettConfigs.featureIconMargin
            this.background = true
            this.textSize = DiglettConfigs.featureTextSize
            // Color.parseColor throws on a malformed string. A missing category, group or color
            // falls back to the configured POI background.
            this.backgroundColor = category?.group?.color?.let { Color.parseColor(it) } ?: DiglettConfigs.poiBackgroundColor
            this.backgroundPadding = 16
            // Reads the value stored in the node's info map under the configured key. toFloat
            // throws on non-numeric text, and a missing value uses the default zoom level.
            this.displayZoomLevel = node.entityInfo?.info?.get(DiglettConfigs.zoomLabel)?.toFloat() ?: DiglettConfigs.zoomLevel
        }
    }
}
