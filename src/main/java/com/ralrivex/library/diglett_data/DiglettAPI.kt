/*
 * Declares the Retrofit HTTP contract for a backend that serves token login, file upload, building
 * map data and route queries. Retrofit generates the implementation, and each method returns an
 * Observable that runs its request when subscribed. Login posts form fields to a URL the caller
 * supplies and yields a TokenResponse. Every other method takes the Authorization header value as
 * its first string argument and sends it as passed. Building-scoped lookups add a buildingId query
 * parameter, and the two route calls post a request object as the body.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.model.request.DiglettMultipleRouteRequest
import com.ralrivex.library.diglett_data.model.request.DiglettRouteRequest
import com.ralrivex.library.diglett_data.model.response.BuildingResponse
import com.ralrivex.library.diglett_data.model.response.CategoryResponse
import com.ralrivex.library.diglett_data.model.response.EntityNodeResponse
import com.ralrivex.library.diglett_data.model.response.FloorPlanResponse
import com.ralrivex.library.diglett_data.model.response.MiscellaneousResponse
import com.ralrivex.library.diglett_data.model.response.NodeResponse
import com.ralrivex.library.diglett_data.model.response.PathResponse
import com.ralrivex.library.diglett_data.model.response.PathTypeResponse
import com.ralrivex.library.diglett_data.model.response.ProjectInfoResponse
import com.ralrivex.library.diglett_data.model.response.ReactionResponse
import com.ralrivex.library.diglett_data.model.response.RouteResponse
import com.ralrivex.library.diglett_data.model.response.TokenResponse
import com.ralrivex.library.diglett_data.model.response.UploadResponse

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * With the RxJava 2 call adapter, each subscription sends one request, emits the parsed body once
 * and completes, or errors on a non-2xx status.
 */
interface DiglettAPI {
    /**
     * The constants are compile-time values so annotation arguments can use them; relative paths
     * resolve against the base URL set on the Retrofit instance.
     */
    companion object {
        const val API_TOKEN = "oauth/token"
        const val API_TOKEN_GRANT_TYPE = "grant_type"
        const val API_TOKEN_CLIENT_ID = "client_id"
        const val API_TOKEN_CLIENT_SECRET = "client_secret"
        const val API_TOKEN_SCOPE = "scope"
        const val API_TOKEN_USERNAME = "username"
        const val API_TOKEN_PASSWORD = "password"

        const val API_UPLOAD = "api/v1/file/{tenantId}"
        const val API_UPLOAD_TENANT_ID = "tenantId"

        const val API_PROJECT_INFO = "api/v1/project/me"

        const val API_BUILDING = "api/v1/building/all"
        /**
         * Both floor-plan methods share this path; one sends it bare and the other adds the
         * buildingId query parameter.
         */
        const val API_FLOOR_PLAN = "api/v1/floor-plan/all"
        const val API_FLOOR_PLAN_BUILDING_ID = "buildingId"
        const val API_NODE = "api/v1/node/allInBuilding"
        const val API_NODE_BUILDING_ID = "buildingId"
        const val API_ALL_ENTITY_NODE = "api/v1/node/entity/all"
        const val API_PATH = "api/v1/path/allInBuilding"
        const val API_PATH_BUILDING_ID = "buildingId"
        const val API_PATH_TYPES = "api/v1/path/types"
        const val API_REACTION = "api/v1/reaction/all"
        const val API_CATEGORY = "api/v1/category/all"
        const val API_MISCELLANEOUS = "api/v1/miscellaneous/all"

        const val API_MULTIPLE_ROUTE = "api/v1/lbs/multiRoutes"
        const val API_BEACON = "api/v1/lbs/beacons"
        const val API_ROUTE = "api/v1/lbs/route"
        /**
         * Header name under which every method except login sends the caller's token string.
         */
        const val AUTHORIZATION = "Authorization"
    }

    @FormUrlEncoded
    @POST
    fun login(
            @Url auth: String,
            @Field(API_TOKEN_CLIENT_ID) clientId: String,
            @Field(API_TOKEN_GRANT_TYPE) grantType: String,
            @Field(API_TOKEN_CLIENT_SECRET) clientSecret: String,
            @Field(API_TOKEN_SCOPE) scope: String,
            @Field(API_TOKEN_USERNAME) username: String,
            @Field(API_TOKEN_PASSWORD) password: String
    ): Observable<TokenResponse>

    @Multipart
    @POST(API_UPLOAD)
    fun upload(
            @Path(API_UPLOAD_TENANT_ID) tenantId: String,
            @Header(AUTHORIZATION) token: String,
            @Part file: MultipartBody.Part
    ): Observable<UploadResponse>

    /**
     * The header value is sent exactly as passed, so the caller must format the full Authorization
     * value.
     */
    @GET(API_BUILDING)
    fun getBuildings(@Header(AUTHORIZATION) token: String): Observable<List<BuildingResponse>>

    @GET(API_PROJECT_INFO)
    fun getProjectInfo(@Header(AUTHORIZATION) token: String): Observable<ProjectInfoResponse>

    @GET(API_FLOOR_PLAN)
    fun getFloorPlans(@Header(AUTHORIZATION) token: String): Observable<List<FloorPlanResponse>>

    /**
     * Same endpoint as getFloorPlans, with buildingId appended as a query parameter.
     */
    @GET(API_FLOOR_PLAN)
    fun getFloorPlansByBuildingId(
            @Header(AUTHORIZATION) token: String,
            @Query(API_FLOOR_PLAN_BUILDING_ID) buildingId: String): Observable<List<FloorPlanResponse>>

    @GET(API_NODE)
    fun getNodesByBuildingId(
            @Header(AUTHORIZATION) token: String,
            @Query(API_NODE_BUILDING_ID) buildingId: String
    ): Observable<List<NodeResponse>>

    @GET(API_ALL_ENTITY_NODE)
    fun getAllEntityNodes(@Header(AUTHORIZATION) token: String): Observable<List<EntityNodeResponse>>

    @GET(API_PATH)
    fun getPathsByBuildingId(
            @Header(AUTHORIZATION) token: String,
            @Query(API_PATH_BUILDING_ID) buildingId: String
    ): Observable<List<PathResponse>>

    @GET(API_PATH_TYPES)
    fun getPathTypes(@Header(AUTHORIZATION) token: String): Observable<List<PathTypeResponse>>

    @GET(API_REACTION)
    fun getReactions(@Header(AUTHORIZATION) token: String): Observable<List<ReactionResponse>>

    @GET(API_CATEGORY)
    fun getCategories(@Header(AUTHORIZATION) token: String): Observable<List<CategoryResponse>>

    @GET(API_MISCELLANEOUS)
    fun getMiscellaneous(@Header(AUTHORIZATION) token: String): Observable<List<MiscellaneousResponse>>

    /**
     * The request object is serialized by the converter configured on the Retrofit instance, and
     * the reply is parsed as a list.
     */
    @POST(API_MULTIPLE_ROUTE)
    fun getMultipleRoutes(@Header(AUTHORIZATION) token: String, @Body request: DiglettMultipleRouteRequest): Observable<List<RouteResponse>>

    /**
     * Unlike getMultipleRoutes, the reply here is parsed as a single RouteResponse.
     */
    @POST(API_ROUTE)
    fun getRoute(@Header(AUTHORIZATION) token: String, @Body request: DiglettRouteRequest): Observable<RouteResponse>
}
