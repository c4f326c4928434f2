/*
 * Keeps one shared, in-memory copy of project data in mutable static fields: project info,
 * buildings with their floor plans and nodes, categories, miscellaneous items, reactions, path
 * types and entity nodes, plus a server base address. cache stores every data set at once and sets
 * hasCache to true. clean nulls those data sets and sets hasCache back to false, but leaves server
 * untouched. The lookups read buildings when they are called, so before cache runs they return
 * null or an unavailable result. Most lookups flatten nodes or floor plans across all buildings,
 * then filter by id, floor plan, enabled flag or node type.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.model.ui.DiglettBuildingDetails
import com.ralrivex.library.diglett_data.model.ui.DiglettCategory
import com.ralrivex.library.diglett_data.model.ui.DiglettEntityNode
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettMiscellaneous
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_data.model.ui.DiglettPathType
import com.ralrivex.library.diglett_data.model.ui.DiglettProjectInfo
import com.ralrivex.library.diglett_data.model.ui.DiglettReaction
import com.ralrivex.library.diglett_data.model.ui.NodeType

import io.reactivex.Observable

import kotlin.math.sqrt

object DiglettCache {
    @JvmField
    var hasCache: Boolean = false
    /**
     * Base address used by file. Neither cache nor clean sets it, so callers must assign it
     * themselves.
     */
    @JvmField
    var server: String? = null
    @JvmField
    var projectInfo: DiglettProjectInfo? = null
    @JvmField
    var buildings: Map<String, DiglettBuildingDetails>? = null
    @JvmField
    var categories: Map<String, DiglettCategory>? = null
    @JvmField
    var miscellaneous: Map<String, DiglettMiscellaneous>? = null
    @JvmField
    var reactions: Map<String, DiglettReaction>? = null
    @JvmField
    var pathTypes: List<DiglettPathType>? = null
    @JvmField
    var entityNodes: List<DiglettEntityNode>? = null

    @JvmStatic
    fun cache(
        projectInfo: DiglettProjectInfo,
        buildings: Map<String, DiglettBuildingDetails>,
        categories: Map<String, DiglettCategory>,
        miscellaneous: Map<String, DiglettMiscellaneous>,
        reactions: Map<String, DiglettReaction>,
        pathTypes: List<DiglettPathType>,
        entityNodes: List<DiglettEntityNode>
    ) {
        this.projectInfo = projectInfo
        this.buildings = buildings
        this.categories = categories
        this.miscellaneous = miscellaneous
        this.reactions = reactions
        this.pathTypes = pathTypes
        this.entityNodes = entityNodes
        hasCache = true
    }

    /**
     * Builds a file URL from server, the project's tenantId and fileId. For example, server S,
     * tenant t1 and id f9 give S/api/v1/file/t1/f9. Without projectInfo it returns an empty
     * string.
     */
    @JvmStatic
    fun file(fileId: String): String = projectInfo?.let {
        "$server/api/v1/file/${it.tenantId}/$fileId"
    } ?: ""

    /**
     * Emits exactly one resource. When a floor plan in any building has a matching id, the first
     * one is emitted with available set to true. When nothing matches or buildings is null, it
     * emits null data with available set to false.
     */
    @JvmStatic
    fun findFloorPlanObservable(floorPlanId: String): Observable<DiglettCacheResource<DiglettFloorPlan>> =
        Observable.fromIterable((buildings?.values ?: emptyList()))
            .flatMapIterable { it.floorPlanList.values }
            .filter { it.id == floorPlanId }
            .map {
                DiglettCacheResource(
                    data = it,
                    available = true
                )
            }
            .first(DiglettCacheResource(null, false))
            .toObservable()

    /**
     * Synchronous form of the observable lookup: it pools every building's floor plans and returns
     * the first one with a matching id, or null.
     */
    @JvmStatic
    fun findFloorPlan(floorPlanId: String) = buildings?.let { data ->
        mutableListOf<DiglettFloorPlan>().apply {
            data.forEach {
                it.value.let { building ->
                    addAll(building.floorPlanList.values)
                }
            }
        }.firstOrNull { it.id == floorPlanId }
    }

    /**
     * Pools the nodes of all buildings and returns the first one with this nodeNumber, so the
     * map's iteration order decides which node wins when numbers repeat.
     */
    @JvmStatic
    fun findNodeByNodeNumber(nodeNumber: Int) = buildings?.let { data ->
        mutableListOf<DiglettNode>().apply {
            data.forEach {
                it.value.let { building ->
                    addAll(building.nodeList.values)
                }
            }
        }
    }?.firstOrNull {
        it.nodeNumber == nodeNumber
    }

    @JvmStatic
    fun findNodeByNodeIdAndBuildingId(buildingId: String, nodeId: String) =
        buildings?.let { data ->
            val building = data[buildingId]
            building?.nodeList
        }?.let {
            it[nodeId]
        }

    /**
     * If no building's name equals alias, first throws NoSuchElementException instead of returning
     * null. A missing nodeId still gives null.
     */
    @JvmStatic
    fun findNodeByNodeIdAndBuildingAlias(alias: String, nodeId: String) =
        buildings?.let { data ->
            data.values.first { it.building.name == alias }.nodeList
        }?.let {
            it[nodeId]
        }

    /**
     * Keeps only enabled Entity nodes on the floor plan. Returns null when buildings or the
     * building is missing.
     */
    @JvmStatic
    fun findPoiByBuildingAndFloorPlanId(buildingId: String, floorPlanId: String) = buildings?.let { data ->
        val building = data[buildingId]
        building?.nodeList?.values
    }?.filter {
        it.floorPlanId == floorPlanId && it.isEnable && it.nodeType == NodeType.Entity
    }

    /**
     * Keeps enabled nodes of every type except Beacon. findNearestNode searches this set.
     */
    @JvmStatic
    fun findNodesByBuildingAndFloorPlanId(buildingId: String, floorPlanId: String) = buildings?.get(buildingId)?.nodeList?.values?.filter {
        it.floorPlanId == floorPlanId && it.isEnable && it.nodeType != NodeType.Beacon
    }

    /**
     * Searches every building and, unlike the two lookups above, ignores isEnable and node type.
     */
    @JvmStatic
    fun findNodesByFloorPlanId(floorPlanId: String) = buildings?.let { data ->
        mutableListOf<DiglettNode>().apply {
            data.values.forEach {
                addAll(it.nodeList.values)
            }
        }.filter {
            it.floorPlanId == floorPlanId
        }
    }

    /**
     * Linear scan that keeps the smallest distance found so far. On a tie the earlier node stays.
     * Returns null when no nodes qualify.
     */
    @JvmStatic
    fun findNearestNode(buildingId: String, floorPlanId: String, location: FloatArray): DiglettNode? {
        var nearestNode: DiglettNode? = null
        var distance: Double? = null
        findNodesByBuildingAndFloorPlanId(buildingId, floorPlanId)?.forEach { node ->
            val dist = calculateDistanceBetween2Points(floatArrayOf(node.x, node.y), location)
            // The !! does not fail, because distance is assigned together with nearestNode on the
            // first node.
            if (nearestNode == null || dist < distance!!) {
                distance = dist
                nearestNode = node
            }
        }

        return nearestNode

    }

    /**
     * Planar distance between the first two coordinates; for example, (0,0) and (3,4) give
     * sqrt(9+16) = 5.
     */
    @JvmStatic
    private fun calculateDistanceBetween2Points(point1: FloatArray, point2: FloatArray) = sqrt(
        ((point2[1] - point1[1]) * (point2[1] - point1[1]) + (point2[0] - point1[0]) * (point2[0] - point1[0])).toDouble()
    )

    @JvmStatic
    fun clean() {
        projectInfo = null
        buildings = null
        categories = null
        miscellaneous = null
        reactions = null
        entityNodes = null
        pathTypes = null
        hasCache = false
    }
}
