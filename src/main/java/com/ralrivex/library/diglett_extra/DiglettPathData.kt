/*
 * Carries one floor's segment of a route as ordered node entries plus floor metadata and the
 * segment's place in the route, and flattens it for Parcel transport. writeToParcel and
 * Creator.createFromParcel must handle fields in the same order and format: a node count comes
 * first, then the serialized node pairs, then the scalar fields, with booleans sent as 0/1 ints.
 */
package com.ralrivex.library.diglett_extra

import android.os.Parcel
import android.os.Parcelable

import com.ralrivex.library.diglett_data.model.ui.PathType

data class DiglettPathData(
  val nodeList: MutableList<Pair<String, DiglettPathNodeData>> = mutableListOf(),
  val floorPlanId: String,
  var buildingId: String = "",
  var floorPlanRelativeHeight: Int = 0,
  var pathType: PathType = PathType.NORMAL,
  var floorPlanImageId: String = "",
  var floorPlanName: String = "",
  var distance: Double = 0.0,
  var goUpward: Boolean = false,
  var isLastPath: Boolean = false,
  var isFirstPath: Boolean = false
) : Parcelable {

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // The count is written first so the reader knows how many serialized entries follow.
    dest.writeInt(nodeList.size)
    nodeList.forEach {
      // Each Pair goes through Java serialization, so both of its components must themselves be
      // serializable for this write to succeed.
      dest.writeSerializable(it)
    }
    dest.writeString(floorPlanId)
    dest.writeString(buildingId)
    dest.writeInt(floorPlanRelativeHeight)
    // The enum is stored by name, and PathType.valueOf on the reading side throws if that name no
    // longer exists.
    dest.writeString(pathType.name)
    dest.writeString(floorPlanImageId)
    dest.writeString(floorPlanName)
    dest.writeDouble(distance)
    dest.writeInt(if (this.goUpward) 1 else 0)
    dest.writeInt(if (this.isLastPath) 1 else 0)
    dest.writeInt(if (this.isFirstPath) 1 else 0)
  }

  /**
   * Returns only the node coordinates in route order and drops the string keys.
   */
  fun toPureNodeLocation(): List<FloatArray> {
    return nodeList.map { it.second.location }.toList()
  }

  class Creator : Parcelable.Creator<DiglettPathData> {
    override fun createFromParcel(source: Parcel): DiglettPathData {
      val nodeList = mutableListOf<Pair<String, DiglettPathNodeData>>()
      val count = source.readInt()
      // 1..count runs count times, and with a count of 0 the range is empty, so the list stays
      // empty.
      for (i in 1..count) {
        @Suppress("UNCHECKED_CAST")
        nodeList.add(source.readSerializable() as Pair<String, DiglettPathNodeData>)
      }
      // These assertions hold because writeToParcel always writes these strings from non-null
      // properties.
      val floorPlanId = source.readString()!!
      val buildingId = source.readString()!!
      val floorPlanRelativeHeight = source.readInt()
      val pathType = PathType.valueOf(source.readString()!!)
      val floorPlanImageId = source.readString()!!
      val floorPlanName = source.readString()!!
      val distance = source.readDouble()
      val goUpward = source.readInt() != 0
      val isLastPath = source.readInt() != 0
      val isFirstPath = source.readInt() != 0
      return DiglettPathData(
        nodeList, floorPlanId, buildingId, floorPlanRelativeHeight, pathType, floorPlanImageId,
        floorPlanName, distance, goUpward, isLastPath, isFirstPath
      )
    }

    override fun newArray(size: Int) = arrayOfNulls<DiglettPathData?>(size)
  }

  companion object {
    @JvmField
    val CREATOR = Creator()
  }
}
