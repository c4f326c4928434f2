/*
 * Holds one route node prepared for transport: id, number, coordinates, display flag, distance,
 * optional direction and display index, written to a Parcel field by field. equals, hashCode and
 * toString are written by hand because the data-class versions treat the FloatArray by reference.
 * These versions use the array contents, so two nodes with equal coordinates compare equal.
 */
package com.ralrivex.library.diglett_extra

import android.os.Parcel
import android.os.Parcelable

import com.ralrivex.library.diglett_data.model.ui.PathDirection

data class DiglettPathNodeData(
  val nodeId: String,
  val nodeNumber: Int,
  val location: FloatArray,
  val shouldDisplay: Boolean,
  val distance: Double,
  val direction: PathDirection?,
  val displayIndex: Int,
) : Parcelable {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DiglettPathNodeData

    if (nodeId != other.nodeId) return false
    if (nodeNumber != other.nodeNumber) return false
    if (!location.contentEquals(other.location)) return false
    if (shouldDisplay != other.shouldDisplay) return false
    if (distance != other.distance) return false
    if (direction != other.direction) return false
    if (displayIndex != other.displayIndex) return false

    return true
  }

  override fun hashCode(): Int {
    var result = nodeId.hashCode()
    result = 31 * result + nodeNumber
    // Kept consistent with equals: contentHashCode makes equal coordinate arrays hash alike.
    result = 31 * result + location.contentHashCode()
    result = 31 * result + shouldDisplay.hashCode()
    result = 31 * result + distance.hashCode()
    result = 31 * result + (direction?.hashCode() ?: 0)
    result = 31 * result + displayIndex
    return result
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(nodeId)
    dest.writeInt(nodeNumber)
    dest.writeFloatArray(location)
    dest.writeInt(if (shouldDisplay) 1 else 0)
    dest.writeDouble(distance)
    // The nullable direction is written as a 1/0 presence flag, followed by its enum name only
    // when present. createFromParcel reads the flag first to know whether a name follows.
    if (direction != null) {
      dest.writeInt(1)
      dest.writeString(direction.name)
    } else {
      dest.writeInt(0)
    }
    dest.writeInt(displayIndex)
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them, and the assertions rely on the
   * writer always supplying nodeId and location.
   */
  class Creator : Parcelable.Creator<DiglettPathNodeData> {
    override fun createFromParcel(source: Parcel) = DiglettPathNodeData(
      source.readString()!!,
      source.readInt(),
      source.createFloatArray()!!,
      source.readInt() != 0,
      source.readDouble(),
      if (source.readInt() != 0) PathDirection.valueOf(source.readString()!!) else null,
      source.readInt(),
    )

    override fun newArray(size: Int) = arrayOfNulls<DiglettPathNodeData?>(size)
  }

  companion object {
    @JvmField
    val CREATOR = Creator()
  }

  /**
   * Prints the location contents instead of the array's identity string.
   */
  override fun toString(): String {
    return "DiglettPathNodeData(nodeId=$nodeId, nodeNumber=$nodeNumber, location=${location.contentToString()}, shouldDisplay=$shouldDisplay, distance=$distance, direction=$direction, displayIndex=$displayIndex)"
  }
}
