/*
 * Tracks the user's position along a multi-floor route and moves it either by manual next and
 * previous steps or, in AUTO mode, by snapping incoming locations. Setting paths resets the
 * position to the first node. nextNode and previousNode act only in MANUAL mode. adjustLocation
 * first snaps a location onto the nearest building path segment on its floor, then onto the route
 * segment for that floor, and then checks the destination zone. Every step reads and writes the
 * same position state (pathIndex, nodeIndex, nodeDisplayIndex, currentNode) and reports changes
 * through optional listener callbacks. Once adjustLocation detects arrival, it stops modifying
 * locations until paths is set again.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.model.DiglettViewPathNode
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_data.model.ui.DiglettPath
import timber.log.Timber
import java.util.ArrayList
import java.util.Date

/**
 * Has information about what node Diglett is standing next to and handles walking and other user
 * interaction with standard paths.
 *
 * @param chaosDetector Specify this when you're using Diglett in a multiple floor building e.g.
 *  a shopping mall. This will help Diglett distinguish the difference between changing floors and
 *  not being able to determine the current floor
 */

@Suppress("unused")
class DiglettPathManager(var chaosDetector: DiglettChaosDetector? = null) {
  /**
   * Used only by createVerboseGuide, and without it no guide is produced.
   */
  var accessibilityManager: DiglettAccessibilityManager? = null

  /**
   * Receives the new path index whenever the position moves to another path of the route.
   */
  var onPathChangeListener: ((position: Int) -> Unit)? = null
  /**
   * Receives the tag of the new current node, which is passed with a non-null assertion, so node
   * tags must not be null.
   */
  var onCurrentNodeChangeListener: ((nodeTag: Any) -> Unit)? = null
  var onDestinationArrivedListener: (() -> Unit)? = null
  /**
   * Called from handleInvalidUserPath at most once per wrongWayNoticePeriod.
   */
  var onWrongWayListener: ((location: DiglettLocation) -> Unit)? = null
  /**
   * MANUAL enables nextNode and previousNode, while AUTO enables route snapping and destination
   * detection inside adjustLocation.
   */
  var pathMode = DiglettPathMode.MANUAL

  /**
   * Set when adjustLocation finds the destination, and from then on adjustLocation returns
   * locations untouched until paths is reassigned.
   */
  private var arrived = false

  var paths: List<RouteDetails> = ArrayList()
    set(value) {
      // A new route clears arrival so adjustLocation resumes snapping; the position and the current
      // node reset to the first node of the first path, which must therefore hold at least one node.
      arrived = false
      pathIndex = 0
      nodeIndex = 0
      nodeDisplayIndex = 0
      field = value
      if (value.isNotEmpty()) {
        currentNode = paths[0].path.nodeList[0].tag
      }
    }

  /**
   * Epoch milliseconds of the last wrong-way callback, and the starting value of 0 lets the first
   * invalid location fire at once.
   */
  var lastInvalidUserPathAlert: Long = 0
  /**
   * Index into the current path's nodeList of the node the position is at, which in AUTO mode may
   * be a hidden node.
   */
  var nodeIndex = 0
  /**
   * Index into paths of the segment being walked.
   */
  var pathIndex = 0
  /**
   * Index of the node shown for the current position. It equals nodeIndex after manual steps, but
   * in AUTO mode it can trail back to the nearest node whose display flag is set.
   */
  var nodeDisplayIndex = 0
  /**
   * When a location is snapped in AUTO mode this is cast to DiglettNode, so route tags must be
   * DiglettNode instances there or a ClassCastException follows.
   */
  var currentNode: Any? = null // This is the Diglett view tag

  /**
   * @return Has a path been found and can Diglett handle navigation?
   */

  fun hasPath(): Boolean {
    return paths.isNotEmpty()
  }

  /**
   * Handles moving to the next node in the path.
   */

  fun nextNode() {
    if (paths.isEmpty()) {
      return
    }
    // In AUTO mode the position is driven by adjustLocation, so manual stepping is ignored.
    if (pathMode == DiglettPathMode.AUTO) {
      return
    }
    // Already at the final node of the final path, so there is nothing further to step to.
    if (pathIndex == paths.size - 1 && nodeIndex == paths[pathIndex].path.nodeList.size - 1) {
      return
    }

    // At the end of the current path, the step jumps to node 0 of the next path without a display
    // check, so that first node becomes current even if it is hidden.
    if (nodeIndex == paths[pathIndex].path.nodeList.size - 1) {
      pathIndex++
      onPathChangeListener?.invoke(pathIndex)
      nodeIndex = 0
      nodeDisplayIndex = 0
      currentNode = paths[pathIndex].path.nodeList[nodeIndex].tag
      onCurrentNodeChangeListener?.invoke(currentNode!!)

    } else {
      // Within a path, the step moves one node and then skips forward over hidden nodes. If no
      // displayed node remains, findNextNearestDisplayNode keeps the stepped index, so a hidden
      // node can become current.
      nodeIndex++
      val nearestDisplayNode =
        findNextNearestDisplayNode(paths[pathIndex].path.nodeList, nodeIndex)
      nodeIndex = nearestDisplayNode.index
      nodeDisplayIndex = nearestDisplayNode.index
      currentNode = nearestDisplayNode.node.tag
      onCurrentNodeChangeListener?.invoke(currentNode!!)
    }
    // Checked after the step, so arrival fires when the move lands on the last node. For example,
    // with paths of 3 and 4 nodes, stepping from (1,2) to (1,3) fires it. Unlike the AUTO checks,
    // this does not set arrived.
    if (pathIndex == paths.size - 1 && nodeIndex == paths[pathIndex].path.nodeList.size - 1) {
      onDestinationArrivedListener?.invoke()
    }
  }

  /**
   * Handles moving to the previous node in the path.
   */

  fun previousNode() {
    if (paths.isEmpty()) {
      return
    }
    if (pathMode == DiglettPathMode.AUTO) {
      return
    }

    // Already at the very first node of the route.
    if (pathIndex == 0 && nodeIndex == 0) {
      return
    }

    // Crossing back into the previous path lands on its last node, again without a display check.
    if (nodeIndex == 0) {
      pathIndex--
      onPathChangeListener?.invoke(pathIndex)
      nodeIndex = paths[pathIndex].path.nodeList.size - 1
      nodeDisplayIndex = nodeIndex
      currentNode = paths[pathIndex].path.nodeList[nodeIndex].tag
      onCurrentNodeChangeListener?.invoke(currentNode!!)
    } else {
      // The step moves back one node and then further back to the nearest displayed node, and if
      // none exists at or before it the stepped index is kept.
      nodeIndex--
      val nearestDisplayNode =
        findPreviousNearestDisplayNode(paths[pathIndex].path.nodeList, nodeIndex)
      nodeIndex = nearestDisplayNode.index
      nodeDisplayIndex = nearestDisplayNode.index
      currentNode = nearestDisplayNode.node.tag
      onCurrentNodeChangeListener?.invoke(currentNode!!)
    }
  }

  /**
   * Creates a voice guide to help you move to the next node.
   *
   * @return Voice guide instructions, or null when no accessibility manager is set.
   */

  fun createVerboseGuide(angle: Int): String? {
    // Passes the route and the displayed position to the accessibility manager, which builds the
    // text.
    return accessibilityManager?.createVerboseGuide(
      angle,
      paths,
      pathIndex,
      nodeDisplayIndex
    )
  }

  /**
   * Use this if you're manually going to update the location of Diglett. Snaps the location onto
   * the nearest floor plan path and, in auto mode, onto the route, and detects arrival at the
   * destination. Once arrived, the location is returned unchanged.
   */

  fun adjustLocation(location: DiglettLocation): DiglettLocation =
    if (arrived)
      location
    else {
      // The order matters: floor-plan snapping puts the point on the building's path network
      // before it is matched against the route, and the destination check runs on the
      // route-snapped point.
      val adjusted = adjustLocationAccordingToFloorPlanPath(location)
      val adjustedUserPath = adjustLocationAccordingToUserPath(adjusted)
      adjustForDestination(adjustedUserPath)
    }

  /**
   * Acts only in AUTO mode and only when the location is on the floor of the last path. If the
   * location lies within destinationZone of the final route node, the position jumps to that node,
   * arrival is reported and the location is moved onto the node. For example, with a zone of 3, a
   * last node at (10,10) and a location at (12,11), the distance is about 2.24, so arrival fires.
   */
  private fun adjustForDestination(location: DiglettLocation): DiglettLocation {
    if (paths.isNotEmpty() && pathMode == DiglettPathMode.AUTO) {
      val lastRoutePathDetails = paths[paths.size - 1]
      if (lastRoutePathDetails.floorPlan.id == location.floorPlan.id) {
        val lastNode = lastRoutePathDetails.path.nodeList[lastRoutePathDetails.path.nodeList.size - 1]
        val distanceBetweenDestinationAndLocation =
          DiglettMath.calculateDistanceBetween2Points(
            lastNode.location,
            floatArrayOf(location.x, location.y)
          )
        if (DiglettConfigs.destinationZone >= distanceBetweenDestinationAndLocation) {
          // The path-change listener fires only when arrival comes from an earlier path.
          if (pathIndex != paths.size - 1) onPathChangeListener?.invoke(paths.size - 1)
          pathIndex = paths.size - 1
          nodeDisplayIndex = lastRoutePathDetails.path.nodeList.size - 1
          nodeIndex = nodeDisplayIndex
          currentNode = lastNode.tag
          onCurrentNodeChangeListener?.invoke(currentNode!!)
          onDestinationArrivedListener?.invoke()
          // Set here so that later adjustLocation calls skip all snapping.
          arrived = true
          location.x = lastNode.location[0]
          location.y = lastNode.location[1]
          val node = currentNode as DiglettNode
          location.nodeId = node.id
        }
      }
    }
    return location
  }

  /**
   * Snaps the location onto the closest segment of the building's path network on its floor and
   * records that segment's source node id.
   */
  private fun adjustLocationAccordingToFloorPlanPath(location: DiglettLocation): DiglettLocation {
    val shortestDistancePathForLocation = getShortestDistancePath(location)
    // With no cached building, or no path lying on this floor, the location passes through
    // unchanged.
    if (shortestDistancePathForLocation != null) {
      val source = shortestDistancePathForLocation.path.source
      val destination = shortestDistancePathForLocation.path.destination
      val nearestPointForFloorPlanPath =
        calculateNearestPointWithinPath(
          floatArrayOf(source.x.toFloat(), source.y.toFloat()),
          floatArrayOf(
            destination.x.toFloat(),
            destination.y.toFloat()
          ),
          floatArrayOf(location.x, location.y)
        )
      location.x = nearestPointForFloorPlanPath[0]
      location.y = nearestPointForFloorPlanPath[1]
      // The source node id is recorded even when the snapped point lies nearer the destination
      // end.
      location.nodeId = source.id
    }
    return location
  }

  /**
   * In AUTO mode, picks the route path for the location's floor, finds the nearest segment of it
   * and moves the position there. The point is snapped onto the route when it is within tolerance
   * and otherwise goes to wrong-way handling unchanged. MANUAL mode or an empty route returns the
   * location as it is.
   */
  private fun adjustLocationAccordingToUserPath(location: DiglettLocation): DiglettLocation {
    if (pathMode == DiglettPathMode.AUTO) {
      if (paths.isNotEmpty()) {
        // If several paths share this floor, only the first of them is matched.
        val routeDetails = paths.firstOrNull { it.floorPlan.id == location.floorPlan.id }
        if (routeDetails != null) {
          val nearestUserPathDetails =
            getNearestUserPathDetails(routeDetails, location)
          // This is null only when the path's nodeList is empty.
          if (nearestUserPathDetails != null) {
            // The position indices update even when the distance later turns out to exceed the
            // tolerance, so the position follows the nearest segment either way.
            nodeDisplayIndex = nearestUserPathDetails.nodeForDisplayIndex
            nodeIndex = nearestUserPathDetails.nodeIndex
            val correctPathIndex =
              paths.indexOfFirst { it.floorPlan.id == location.floorPlan.id }
            // A floor change starts the chaos detector, which the tolerance choice below consults
            // to allow a wider snap distance during the transition.
            if (correctPathIndex != -1 && correctPathIndex != pathIndex) {
              chaosDetector?.start()
              onPathChangeListener?.invoke(correctPathIndex)
            }
            // indexOfFirst uses the same floor match as routeDetails, so it cannot be -1 here.
            pathIndex = correctPathIndex
            val currentNode = nearestUserPathDetails.nodeForDisplay.tag
            // The listener fires only when the displayed node actually changes, not on every
            // location update.
            if (currentNode != this.currentNode) {
              onCurrentNodeChangeListener?.invoke(currentNode!!)
            }
            this.currentNode = currentNode
            // Only the last entry of the last path's candidates has nodeIndex equal to size - 1,
            // so arrival here requires the nearest candidate to be the final node itself.
            if (pathIndex == paths.size - 1 && nodeIndex == paths[pathIndex].path.nodeList.size - 1) {
              arrived = true
              onDestinationArrivedListener?.invoke()
            }
            val distanceBetweenUserPathAndFloorPlanPath =
              DiglettMath.calculateDistanceBetween2Points(
                floatArrayOf(nearestUserPathDetails.x, nearestUserPathDetails.y),
                floatArrayOf(location.x, location.y)
              )
            Timber.d("[DEBUG] distanceBetweenUserPathAndFloorPlanPath=$distanceBetweenUserPathAndFloorPlanPath")
            // While the chaos detector reports a floor transition, the wider floor-change
            // tolerance applies. Otherwise the detector is ended and the normal tolerance applies.
            val locationTolerance = if (chaosDetector?.isWithin() == true) {
              DiglettConfigs.locationToleranceForFloorChange
            } else {
              chaosDetector?.end()
              DiglettConfigs.locationTolerance
            }
            // For example, with a tolerance of 5 and the route point 3 units away, the location
            // moves onto the route point. At 6 units it stays where the floor-plan snap put it and
            // may trigger the wrong-way callback.
            return if (locationTolerance >= distanceBetweenUserPathAndFloorPlanPath) {
              location.x = nearestUserPathDetails.x
              location.y = nearestUserPathDetails.y
              val node = currentNode as DiglettNode
              location.nodeId = node.id
              location
            } else {
              handleInvalidUserPath(location)
            }
          }
        }
        // Reached when no route path lies on this floor or that path has no nodes.
        return handleInvalidUserPath(location)
      } else {
        return location
      }
    } else {
      return location
    }
  }

  private fun handleInvalidUserPath(location: DiglettLocation): DiglettLocation {
    // wrongWayNoticePeriod is in seconds and is compared against elapsed milliseconds, so a period
    // of 10 suppresses repeat alerts for 10,000 ms after the last one.
    if ((Date().time - lastInvalidUserPathAlert) > DiglettConfigs.wrongWayNoticePeriod * 1000) {
      lastInvalidUserPathAlert = Date().time
      onWrongWayListener?.invoke(location)
    }
    return location
  }

  /**
   * Builds one candidate per route node. Each node except the last contributes its segment to the
   * next node, with the nearest point on that segment and the distance to it. The last node
   * contributes itself as a single point. The candidate with the smallest distance wins.
   */
  private fun getNearestUserPathDetails(
    routeDetails: RouteDetails,
    location: DiglettLocation
  ): UserPathDetails? =
    routeDetails.path.nodeList.mapIndexed { index, viewPathNode ->
      if (index + 1 == routeDetails.path.nodeList.size) {
        val distance =
          DiglettMath.calculateDistanceBetween2Points(
            viewPathNode.location,
            floatArrayOf(
              location.x,
              location.y
            )
          )
        UserPathDetails(
          nodeIndex = index,
          nodeForDisplayIndex = index,
          x = viewPathNode.location[0],
          y = viewPathNode.location[1],
          nodeForDisplay = viewPathNode,
          distance = distance,
          node1 = viewPathNode
        )
      } else {
        val node2 = routeDetails.path.nodeList[index + 1]
        val userPathNearestPoint = calculateNearestPointWithinPath(
          viewPathNode.location,
          node2.location,
          floatArrayOf(
            location.x,
            location.y
          )
        )
        // The search runs backwards from the segment start, so a position on a hidden stretch
        // shows the last displayed node behind it.
        val nearestDisplayNode =
          findPreviousNearestDisplayNode(routeDetails.path.nodeList, index)
        UserPathDetails(
          nodeIndex = index,
          nodeForDisplayIndex = nearestDisplayNode.index,
          x = userPathNearestPoint[0],
          y = userPathNearestPoint[1],
          nodeForDisplay = nearestDisplayNode.node,
          distance = calculateDistanceBetweenPathAndLocation(
            viewPathNode.location,
            node2.location,
            floatArrayOf(location.x, location.y)
          ),
          node1 = viewPathNode,
          node2 = node2
        )
      }
    }.minWithOrNull(Comparator { o1, o2 ->
      if (o1.distance > o2.distance) {
        return@Comparator 1
      } else if (o1.distance < o2.distance) {
        return@Comparator -1
      } else if (o1.distance == o2.distance && o1.nodeIndex > o2.nodeIndex) {
        // Ties on distance favour the larger nodeIndex. For example, a location exactly on node 2
        // is at distance 0 from both segment 1 and segment 2, and segment 2 is chosen; at the
        // route end the final point candidate wins this way.
        return@Comparator -1
      } else if (o1.distance == o2.distance && o1.nodeIndex < o2.nodeIndex) {
        return@Comparator 1
      } else {
        return@Comparator 0
      }
    })

  /**
   * Candidates are all paths of the location's building whose source and destination both lie on
   * the location's floor. The result is null when the cache holds no buildings or no such path
   * exists. The segment closest to the location wins, and on a tie the first one found is kept.
   */
  private fun getShortestDistancePath(location: DiglettLocation): DiglettPath? =
    DiglettCache.buildings?.values?.filter {
      it.building.id == location.floorPlan.buildingId
    }?.flatMap { it.pathList }
      ?.filter { it.path.source.floorPlanId == location.floorPlan.id && it.path.destination.floorPlanId == location.floorPlan.id }
      ?.minByOrNull { diglettTrajectory ->
        val source = diglettTrajectory.path.source
        val destination = diglettTrajectory.path.destination
        calculateDistanceBetweenPathAndLocation(
          floatArrayOf(source.x.toFloat(), source.y.toFloat()),
          floatArrayOf(destination.x.toFloat(), destination.y.toFloat()),
          floatArrayOf(location.x, location.y)
        )
      }

  /**
   *
   * @return The point on the segment between both nodes that is nearest to [point]
   */
  private fun calculateNearestPointWithinPath(
    node1: FloatArray,
    node2: FloatArray,
    point: FloatArray
  ): FloatArray {
    // Project point onto line, producing a line with length u in the direction specified by the end points.
    val x1 = node2[0] - node1[0]
    val y1 = node2[1] - node1[1]
    // A zero-length segment would divide by zero below, so this throws IllegalArgumentException
    // instead. Consecutive route nodes must therefore differ in position, and each building path's
    // source must differ from its destination.
    require(!(x1 == 0f && y1 == 0f)) { "Segment start equals segment end" }
    // u is the projection's position along the segment as a fraction of its length, 0 at node1 and
    // 1 at node2. For example, node1 (0,0), node2 (10,0) and point (4,3) give u = 40/100 = 0.4 and
    // the result (4,0).
    val u = (((point[0] - node1[0]) * x1) + ((point[1] - node1[1]) * y1)) / ((x1 * x1) + (y1 * y1))
    return when {
      u < 0 -> {
        // Outside segment, but on line
        // Point on line is behind the start point So segment start is the closest
        floatArrayOf(node1[0], node1[1])
      }
      u > 1 -> {
        // Outside segment, but on line
        // Point on line is beyond the end point So segment end is the closest
        floatArrayOf(node2[0], node2[1])
      }
      else -> {
        // Inside segment
        floatArrayOf(node1[0] + (u * x1), node1[1] + (u * y1))
      }
    }
  }

  /**
   * Measures the distance to the nearest point of the segment, not of the infinite line through
   * it.
   */
  private fun calculateDistanceBetweenPathAndLocation(
    node1: FloatArray,
    node2: FloatArray,
    point: FloatArray
  ): Double {
    return DiglettMath.calculateDistanceBetween2Points(
      calculateNearestPointWithinPath(node1, node2, point),
      point
    )
  }

  /**
   * Returns the given index if that node is displayed, otherwise the nearest displayed node at or
   * before it. With none, it falls back to the given index and its hidden node, and the index must
   * lie within path.
   */
  private fun findPreviousNearestDisplayNode(
    path: List<DiglettViewPathNode>,
    currentDisplayNode: Int
  ): NearestDisplayNode {
    var result = currentDisplayNode
    var displayNode = path[result]
    if (!displayNode.display) {
      for (i in currentDisplayNode downTo 0) {
        if (path[i].display) {
          result = i
          displayNode = path[result]
          break
        }
      }
    }
    return NearestDisplayNode(result, displayNode)
  }

  /**
   * Works like findPreviousNearestDisplayNode but searches forward, at or after the index, and
   * falls back to the index itself.
   */
  private fun findNextNearestDisplayNode(
    path: List<DiglettViewPathNode>,
    currentDisplayNode: Int
  ): NearestDisplayNode {
    var result = currentDisplayNode
    var displayNode = path[result]
    if (!displayNode.display) {
      val size = path.size
      for (i in currentDisplayNode until size) {
        if (path[i].display) {
          result = i
          displayNode = path[result]
          break
        }
      }
    }
    return NearestDisplayNode(result, displayNode)
  }

  /**
   * Holds the index and node that a display search found.
   */
  private data class NearestDisplayNode(val index: Int, val node: DiglettViewPathNode)

  /**
   * Describes one nearest-route candidate. nodeIndex is the segment start, nodeForDisplay is the
   * displayed node shown for it, x and y are the nearest point on the segment, and distance is the
   * location's distance to that point. node2 is null for the final single-point candidate.
   */
  internal data class UserPathDetails(
    val nodeIndex: Int,
    val nodeForDisplayIndex: Int,
    val nodeForDisplay: DiglettViewPathNode,
    val x: Float,
    val y: Float,
    val distance: Double,
    val node1: DiglettViewPathNode,
    val node2: DiglettViewPathNode? = null
  )
}
