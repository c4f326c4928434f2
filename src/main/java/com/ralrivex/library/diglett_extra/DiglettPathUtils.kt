/*
 * Turns a route made of segments into one path entry per floor plan, and then turns each entry
 * into route details that can be drawn. convertRouteResponse2PathData folds the segments in order
 * into a mutable list. It compares each segment only with the last entry, and starts a new entry
 * whenever the segment ends on a different floor plan. It fills each entry from DiglettCache and
 * marks the first and last entries. transformToRouteDetails takes one such entry, loads its floor
 * plan and names its nodes, then adds colors and drawables from DiglettConfigs. So its input is
 * expected to come from the first function.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.model.diglettViewPath
import com.ralrivex.library.diglett.model.DiglettViewPathNode
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettPath
import com.ralrivex.library.diglett_data.model.ui.PathType

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

object DiglettPathUtils {

    // Groups consecutive route segments into one entry per floor plan.
    @JvmStatic
    fun convertRouteResponse2PathData(paths: List<DiglettPath>): Observable<List<DiglettPathData>> =
            Observable.fromIterable(paths).collectInto(mutableListOf<DiglettPathData>()) { list, path ->
                val floorPlanId = path.path.source.floorPlanId
                // Segments must arrive in route order, because each one is matched only against
                // the entry at the end of the list.
                val destinationFloorPlanId = path.path.destination.floorPlanId
                // While the list is empty, the segment seeds it. If a floor plan lookup below
                // returns null, nothing is added, so the next segment takes this branch again.
                if (list.size == 0) {
                    val item = DiglettPathData(floorPlanId = floorPlanId)
                    val floorPlan = DiglettCache.findFloorPlan(floorPlanId)
                    if (floorPlan != null) {
                        // The starting floor is always NORMAL. An entry after a floor change takes
                        // the type of the segment that reaches it.
                        item.pathType = PathType.NORMAL
                        item.floorPlanRelativeHeight = floorPlan.relativeHeight
                        item.floorPlanImageId = floorPlan.imageId
                        item.floorPlanName = floorPlan.name
                        item.distance += path.distance
                        item.buildingId = floorPlan.buildingId
                        val sourceId = path.path.source.id
                        val sourceNode = DiglettPathNodeData(sourceId,
                                path.path.source.nodeNumber,
                                floatArrayOf(path.path.source.x.toFloat(), path.path.source.y.toFloat()),
                                path.path.source.displayNode,
                                path.path.source.distanceToNextNode,
                                path.path.source.directionToNextNode,
                                path.path.source.displayNodeForPathIndex)
                        // nodeList holds (node id, node data) pairs in route order. A source node
                        // is added only here; later segments add just their destination node.
                        item.nodeList.add(Pair(sourceId, sourceNode))
                        val destinationId = path.path.destination.id
                        val destinationNode = DiglettPathNodeData(destinationId,
                                path.path.destination.nodeNumber,
                                floatArrayOf(path.path.destination.x.toFloat(), path.path.destination.y.toFloat()),
                                path.path.destination.displayNode,
                                path.path.destination.distanceToNextNode,
                                path.path.destination.directionToNextNode,
                                path.path.destination.displayNodeForPathIndex)
                        // A same-floor segment yields one entry holding both nodes. A cross-floor
                        // segment yields two entries: the source entry keeps the source node, the
                        // destination entry gets the destination node, and both count the
                        // segment's distance.
                        if (floorPlanId == destinationFloorPlanId) {
                            item.nodeList.add(Pair(destinationId, destinationNode))
                            list.add(item)
                        } else {
                            val destinationItem = DiglettPathData(floorPlanId = destinationFloorPlanId)
                            val destinationFloorPlan = DiglettCache.findFloorPlan(destinationFloorPlanId)
                            // If the destination floor plan is not cached, the source entry is
                            // dropped too, and the list stays empty.
                            if (destinationFloorPlan != null) {
                                destinationItem.pathType = path.path.type
                                destinationItem.floorPlanRelativeHeight = destinationFloorPlan.relativeHeight
                                destinationItem.floorPlanImageId = destinationFloorPlan.imageId
                                destinationItem.floorPlanName = destinationFloorPlan.name
                                destinationItem.distance += path.distance
                                destinationItem.apply {
                                    // goUpward compares relative heights: a source at 1 and a
                                    // destination at 3 give true, and equal heights give false.
                                    goUpward = destinationFloorPlan.relativeHeight > floorPlan.relativeHeight
                                }

                                // The building id comes from the destination floor plan, as in
                                // the later cross-floor branch.
                                destinationItem.buildingId = destinationFloorPlan.buildingId

                                destinationItem.nodeList.add(Pair(destinationId, destinationNode))
                                list.addAll(mutableListOf(item, destinationItem))
                            }
                        }
                    }
                } else {
                    // Later segments are compared by their destination floor against the last
                    // entry's floor, not against their own source floor.
                    if (list[list.size - 1].floorPlanId != destinationFloorPlanId) {
                        val destinationItem = DiglettPathData(floorPlanId = destinationFloorPlanId)
                        val destinationFloorPlan = DiglettCache.findFloorPlan(destinationFloorPlanId)
                        // If this floor plan is missing, the whole segment is skipped, including
                        // its distance and node. The next segment is then compared with the same
                        // last entry.
                        if (destinationFloorPlan != null) {
                            destinationItem.pathType = path.path.type
                            destinationItem.floorPlanRelativeHeight = destinationFloorPlan.relativeHeight
                            destinationItem.floorPlanImageId = destinationFloorPlan.imageId
                            destinationItem.floorPlanName = destinationFloorPlan.name
                            destinationItem.distance += path.distance
                            // The height here is measured from the last entry: a last entry at 2
                            // and a destination at 1 give false.
                            destinationItem.goUpward = destinationFloorPlan.relativeHeight > list[list.size - 1].floorPlanRelativeHeight
                            destinationItem.buildingId = destinationFloorPlan.buildingId
                            val destinationId = path.path.destination.id
                            val destinationNode = DiglettPathNodeData(destinationId,
                                    path.path.destination.nodeNumber,
                                    floatArrayOf(path.path.destination.x.toFloat(), path.path.destination.y.toFloat()),
                                    path.path.destination.displayNode,
                                    path.path.destination.distanceToNextNode,
                                    path.path.destination.directionToNextNode,
                                    path.path.destination.displayNodeForPathIndex)
                            destinationItem.nodeList.add(Pair(destinationId, destinationNode))
                            list.add(destinationItem)
                        }
                    } else {
                        // On the same floor, the last entry is extended in place with the
                        // segment's distance and destination node.
                        val item = list[list.size - 1]
                        item.distance += path.distance
                        val destinationId = path.path.destination.id
                        val destinationNode = DiglettPathNodeData(destinationId,
                                path.path.destination.nodeNumber,
                                floatArrayOf(path.path.destination.x.toFloat(), path.path.destination.y.toFloat()),
                                path.path.destination.displayNode,
                                path.path.destination.distanceToNextNode,
                                path.path.destination.directionToNextNode,
                                path.path.destination.displayNodeForPathIndex)
                        item.nodeList.add(Pair(destinationId, destinationNode))
                    }
                }
            }.map<List<DiglettPathData>> { list ->
                list.firstOrNull()?.isFirstPath = true
                // With a single entry, that entry is both first and last; an empty list stays empty.
                list.lastOrNull()?.isLastPath = true
                // collectInto emits the list once, after every segment is consumed. The flags are
                // set on those same entries, and toObservable wraps the result as a one-item
                // Observable.
                list
            }.toObservable()

    /**
     * Zips the floor plan lookup with the converted node list. Since the node list emits a single
     * list, at most one RouteDetails comes out.
     */
    @JvmStatic
    internal fun transformToRouteDetails(mapViewData: DiglettPathData): Observable<RouteDetails> {
        return Observable.zip(DiglettCache.findFloorPlanObservable(mapViewData.floorPlanId).map {
            // An exception thrown inside map ends the stream with onError, so the subscriber gets
            // this error instead of a result. The same holds if the cast below fails.
            if (!it.available) {
                throw RuntimeException("invalid floor plan id")
            }
            it.data as DiglettFloorPlan
        },
                Observable.fromIterable(mapViewData.nodeList).map {
                    // Looks up a name by building id and node id. With no match, it falls back to
                    // the coordinates, so a location of [12.5, 40.0] becomes "12.5+40.0". A null
                    // direction becomes an empty string, and toList keeps nodeList order.
                    val nodeName = DiglettCache.findNodeByNodeIdAndBuildingId(mapViewData.buildingId, it.first)
                            ?: "${it.second.location[0]}+${it.second.location[1]}"
                    DiglettViewPathNode(nodeName, it.second.location,
                            it.second.shouldDisplay,
                            it.second.distance,
                            it.second.direction?.name ?: "",
                            it.second.displayIndex)
                }.toList().toObservable(),
                BiFunction { floorPlan: DiglettFloorPlan,
                             dpnList: List<DiglettViewPathNode> ->
                    val path = diglettViewPath {
                        nodeList = dpnList.toMutableList()
                        // These flags come from the marking step of convertRouteResponse2PathData.
                        isFirstPath = mapViewData.isFirstPath
                        isLastPath = mapViewData.isLastPath
                        // Colors and drawables are read from DiglettConfigs when the combiner
                        // runs, not when the method is called.
                        pathColor = DiglettConfigs.pathColor
                        currentNodeColor = DiglettConfigs.currentNodeColor
                        destination = DiglettConfigs.destinationDrawable
                        startPoint = DiglettConfigs.startPointDrawable
                    }
                    RouteDetails(mapViewData.pathType, floorPlan, path)
                })
    }
}
