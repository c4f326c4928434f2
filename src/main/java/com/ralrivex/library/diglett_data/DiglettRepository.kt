/*
 * Declares the data operations callers use to fetch project, building, category, floor-plan, path,
 * node, entity and reaction data, to request routes and to upload a file. Every operation returns
 * an RxJava Observable, so each result arrives through a subscription rather than as a return
 * value.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.model.request.DiglettMultipleRouteRequest
import com.ralrivex.library.diglett_data.model.request.DiglettRouteRequest
import com.ralrivex.library.diglett_data.model.ui.DiglettBuilding
import com.ralrivex.library.diglett_data.model.ui.DiglettCategory
import com.ralrivex.library.diglett_data.model.ui.DiglettEntityNode
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettMiscellaneous
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_data.model.ui.DiglettPath
import com.ralrivex.library.diglett_data.model.ui.DiglettPathType
import com.ralrivex.library.diglett_data.model.ui.DiglettProjectInfo
import com.ralrivex.library.diglett_data.model.ui.DiglettReaction
import com.ralrivex.library.diglett_data.model.ui.DiglettRoute

import io.reactivex.Observable

import java.io.File

interface DiglettRepository {

  /**
   * Emits only a Boolean, so a caller learns whether the token was obtained but never sees the
   * token itself.
   */
  fun obtainToken(): Observable<Boolean>

  fun getProjectInfo(): Observable<DiglettProjectInfo>

  fun getBuildings(): Observable<List<DiglettBuilding>>

  fun getCategories(): Observable<List<DiglettCategory>>

  /**
   * Unlike the other fetches, this emits a map keyed by String rather than a list.
   */
  fun getMiscellaneous(): Observable<Map<String, DiglettMiscellaneous>>

  fun getFloorPlans(): Observable<List<DiglettFloorPlan>>

  /**
   * Takes the building id as a plain String, the same as the paths and nodes lookups below.
   */
  fun getFloorPlansByBuildingId(buildingId: String): Observable<List<DiglettFloorPlan>>

  fun getPathType(): Observable<List<DiglettPathType>>

  fun getPathsByBuildingId(buildingId: String): Observable<List<DiglettPath>>

  fun getNodesByBuildingId(buildingId: String): Observable<List<DiglettNode>>

  fun getEntityNodes(): Observable<List<DiglettEntityNode>>

  /**
   * Emits a single route for one request.
   */
  fun getRouting(request: DiglettRouteRequest): Observable<DiglettRoute>

  /**
   * Takes one request object but emits a list of routes.
   */
  fun getMultipleRoutes(request: DiglettMultipleRouteRequest): Observable<List<DiglettRoute>>

  fun getReactions(): Observable<List<DiglettReaction>>

  /**
   * Takes a tenant id, a key for the file and the file itself, and emits one String.
   */
  fun upload(tenantId: String, fileKey: String, file: File): Observable<String>
}
