/*
 * Builds spoken turn-by-turn guidance for a multi-floor route and reports each guidance step to
 * the React Native side. createVerboseGuide takes the current route segment and node. It then
 * produces either an arrival phrase or a step phrase from convertMessage, which calls appendUnit
 * for walking moves or appendFloorName for floor changes, using the following segment from
 * getNextFloorPath. Every phrase comes from string resources chosen by locale: "zh-Hant" gets the
 * tc variant, "en" the en variant, and any other value the sc variant. The lastMessage field is
 * shared state: a phrase equal to the previous one comes back empty until resetMessage clears it.
 */
package com.dradavex.hendersontouch.qtracker

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.dradavex.hendersontouch.R
import com.ralrivex.library.diglett.model.DiglettViewPathNode
import com.ralrivex.library.diglett_data.model.ui.PathDirection
import com.ralrivex.library.diglett_data.model.ui.PathType
import com.ralrivex.library.diglett_extra.DiglettAccessibilityManager
import com.ralrivex.library.diglett_extra.RouteDetails
import kotlin.math.roundToInt

class ExtendedDiglettAccessibilityManager(
  private val context: ReactContext,
  private val locale: String,
  private val rootView: View
) :
  DiglettAccessibilityManager {

  /**
   * The last non-empty phrase returned by createVerboseGuide, compared with each new phrase to
   * suppress repeats.
   */
  private var lastMessage = ""

  override fun createVerboseGuide(
    angle: Int,
    paths: List<RouteDetails>,
    pathIndex: Int,
    nodeDisplayIndex: Int
  ): String {
    val pathAnswerDetails = paths[pathIndex]

    val node = pathAnswerDetails.path.nodeList[nodeDisplayIndex] as DiglettViewPathNode

    // Arrival is announced only when this is the last segment and the node's displayIndex is -1; a
    // -1 node on an earlier segment goes to the step branch instead.
    val message = if (paths.size == pathIndex + 1 && node.displayIndex == -1) {
      // End of journey
      if (locale == "zh-Hant") {
        context.getString(R.string.diglett_accessibility_arrived_tc)
      } else if (locale == "en") {
        context.getString(R.string.diglett_accessibility_arrived_en)
      } else {
        context.getString(R.string.diglett_accessibility_arrived_sc)
      }
    } else {
      val floorPaths = getNextFloorPath(paths, pathIndex)

      // The transport type comes from the next segment when one exists, otherwise from the current
      // one; for example, on segment 0 of 2 the type of paths[1] is used.
      val baseMessage = convertMessage(node, (floorPaths ?: pathAnswerDetails).pathType, floorPaths)
      // Step numbers are one-based: displayIndex 0 is announced as step 1, and displayIndex 4 as
      // step 5.
      val stepIdentifier = if (locale == "zh-Hant") {
        context.getString(R.string.diglett_accessibility_step_tc)
      } else if (locale == "en") {
        context.getString(R.string.diglett_accessibility_step_en)
      } else {
        context.getString(R.string.diglett_accessibility_step_sc)
      }
      "$stepIdentifier${(node.displayIndex + 1)}: $baseMessage"
    }

    // FIRST_INDEX is chosen for displayIndex 0 on any segment, not only the first one; the
    // LAST_INDEX test is the same as the arrival test above.
    val indexType = if (paths.size == (pathIndex + 1) && node.displayIndex == -1) {
      "LAST_INDEX"
    } else {
      if (node.displayIndex == 0) {
        "FIRST_INDEX"
      } else {
        "MIDDLE_INDEX"
      }
    }

    // Send an event to the JS side that the index has changed
    sendReactNativeEventRouteIndexChanged(node.displayIndex, indexType)

    // Return an empty message when it repeats the previous one
    return if (lastMessage == message) {
      ""
    } else {
      // The index event above has already been sent before a repeat is suppressed, so the JS side
      // hears of every call.
      lastMessage = message
      message
    }
  }

  override fun resetMessage() {
    // Clearing lastMessage lets the next createVerboseGuide call return its phrase even if it
    // matches the previous one.
    lastMessage = ""
  }

  private fun convertMessage(
    node: DiglettViewPathNode,
    pathType: PathType,
    nextFloorPaths: RouteDetails?
  ): String {
    // node.direction is matched against exact enum constant names; a value equal to no name
    // becomes UNDEFINED, which leaves the phrase empty.
    val pathDirection =
      PathDirection.values().firstOrNull { it.name == node.direction } ?: PathDirection.UNDEFINED

    var message = ""
    // The four walking directions get a direction phrase plus a rounded distance; every other
    // defined constant except UNDEFINED is treated as a floor change.
    when (pathDirection) {
      PathDirection.FORWARD -> {
        message = if (locale == "zh-Hant") {
          context.getString(R.string.diglett_accessibility_forward_tc)
        } else if (locale == "en") {
          context.getString(R.string.diglett_accessibility_forward_en)
        } else {
          context.getString(R.string.diglett_accessibility_forward_sc)
        }
        message = appendUnit(node, message)
      }
      PathDirection.BACKWARD -> {
        message = if (locale == "zh-Hant") {
          context.getString(R.string.diglett_accessibility_backward_tc)
        } else if (locale == "en") {
          context.getString(R.string.diglett_accessibility_backward_en)
        } else {
          context.getString(R.string.diglett_accessibility_backward_sc)
        }
        message = appendUnit(node, message)
      }
      PathDirection.LEFT -> {
        message = if (locale == "zh-Hant") {
          context.getString(R.string.diglett_accessibility_left_tc)
        } else if (locale == "en") {
          context.getString(R.string.diglett_accessibility_left_en)
        } else {
          context.getString(R.string.diglett_accessibility_left_sc)
        }
        message = appendUnit(node, message)
      }
      PathDirection.RIGHT -> {
        message = if (locale == "zh-Hant") {
          context.getString(R.string.diglett_accessibility_right_tc)
        } else if (locale == "en") {
          context.getString(R.string.diglett_accessibility_right_en)
        } else {
          context.getString(R.string.diglett_accessibility_right_sc)
        }
        message = appendUnit(node, message)
      }
      PathDirection.UNDEFINED -> {
      }
      else -> {
        // Moving between floors: describe the transport and the target floor
        when (pathType) {
          PathType.ESCALATOR -> {
            message = if (locale == "zh-Hant") {
              context.getString(R.string.diglett_accessibility_escalator_tc)
            } else if (locale == "en") {
              context.getString(R.string.diglett_accessibility_escalator_en)
            } else {
              context.getString(R.string.diglett_accessibility_escalator_sc)
            }
            // Only UPSTAIRS counts as upward; any other floor-change direction is phrased as
            // downward.
            message = appendFloorName(
              nextFloorPaths,
              message,
              pathDirection == PathDirection.UPSTAIRS
            )
          }
          PathType.STAIR -> {
            message = if (locale == "zh-Hant") {
              context.getString(R.string.diglett_accessibility_stair_tc)
            } else if (locale == "en") {
              context.getString(R.string.diglett_accessibility_stair_en)
            } else {
              context.getString(R.string.diglett_accessibility_stair_sc)
            }
            message = appendFloorName(
              nextFloorPaths,
              message,
              pathDirection == PathDirection.UPSTAIRS
            )
          }
          PathType.LIFT -> {
            message = if (locale == "zh-Hant") {
              context.getString(R.string.diglett_accessibility_lift_tc)
            } else if (locale == "en") {
              context.getString(R.string.diglett_accessibility_lift_en)
            } else {
              context.getString(R.string.diglett_accessibility_lift_sc)
            }
            message = appendFloorName(
              nextFloorPaths,
              message,
              pathDirection == PathDirection.UPSTAIRS
            )
          }
          else -> {
            // For any other path type, message is still empty here, so appendFloorName keeps the
            // direction word's resource casing and the phrase starts with it.
            message = appendFloorName(
              nextFloorPaths,
              message,
              pathDirection == PathDirection.UPSTAIRS
            )
          }
        }
      }
    }

    return message
  }

  private fun appendUnit(node: DiglettViewPathNode, message: String): String {
    // Distance is rounded to the nearest whole number, so 12.4 gives 12 and 12.6 gives 13;
    // roundToInt throws on NaN.
    val roundDistance = node.distance.roundToInt()

    val unit = if (locale == "zh-Hant") {
      context.getString(R.string.diglett_accessibility_m_tc)
    } else if (locale == "en") {
      context.getString(R.string.diglett_accessibility_m_en)
    } else {
      context.getString(R.string.diglett_accessibility_m_sc)
    }
    // The number and the unit are joined with no space, while one space separates them from the
    // direction phrase.
    return "$message $roundDistance$unit"
  }

  private fun appendFloorName(
    nextFloorPaths: RouteDetails?,
    message: String,
    isUpward: Boolean
  ): String {
    // An empty message means the direction word opens the phrase and keeps its resource casing;
    // after a transport phrase it is lowercased.
    val isStartOfMessage = message.isEmpty()

    var upwardMessage = if (locale == "zh-Hant") {
      context.getString(R.string.diglett_accessibility_upward_tc)
    } else if (locale == "en") {
      context.getString(R.string.diglett_accessibility_upward_en)
    } else {
      context.getString(R.string.diglett_accessibility_upward_sc)
    }

    var downwardMessage = if (locale == "zh-Hant") {
      context.getString(R.string.diglett_accessibility_downward_tc)
    } else if (locale == "en") {
      context.getString(R.string.diglett_accessibility_downward_en)
    } else {
      context.getString(R.string.diglett_accessibility_downward_sc)
    }

    // With no following segment the floor name is empty, which leaves a trailing space after the
    // direction word.
    var floorName = nextFloorPaths?.floorPlan?.name ?: ""

    if (!isStartOfMessage) {
      upwardMessage = upwardMessage.lowercase()
      downwardMessage = downwardMessage.lowercase()
    }

    // trimStart drops the leading space when message is empty; for example, an empty message with
    // isUpward gives the upward word, a space, then the floor name.
    return if (isUpward) {
      "$message $upwardMessage $floorName".trimStart()
    } else {
      "$message $downwardMessage $floorName".trimStart()
    }
  }

  private fun getNextFloorPath(paths: List<RouteDetails>, pathIndex: Int): RouteDetails? {
    // Returns the segment after pathIndex, or null when pathIndex is the last one; callers must
    // keep pathIndex within the bounds of paths.
    return if (paths.size == pathIndex + 1) {
      // This is the end of the journey for the user.
      null
    } else {
      paths[pathIndex + 1]
    }
  }

  override fun dispose() {

  }

  private fun sendReactNativeEventRouteIndexChanged(
    index: Int,
    type: String
  ) {
    val event = Arguments.createMap()
    event.putInt("index", index)
    event.putString("type", type)

    // The event goes to the component whose view id matches rootView.id, under the name
    // onRouteIndexChanged, and carries the node's displayIndex and the index type string.
    context.getJSModule(RCTEventEmitter::class.java).receiveEvent(
      rootView.id,
      "onRouteIndexChanged",
      event
    )
  }
}
