/*
 * Implements the Diglett data repository on top of a Retrofit-style API with RxJava observables,
 * turning API responses into UI models through each model's fromApi. Every public query first runs
 * ensureTokenAvailable, which logs in when no unexpired token is held, and then reads the shared
 * token field to authorise its call. Each chain ends with wrapException, so HTTP failures reach
 * subscribers as handler-extracted errors where possible. Single-route requests also pass through
 * an in-memory route cache.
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
import com.ralrivex.library.diglett_data.model.ui.DiglettToken

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function

import java.io.File
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.HttpException

import timber.log.Timber

/**
 * Holds one login token and one route cache per instance, shared by all calls made through it.
 */
internal class DiglettRepositoryImpl(
    private val api: DiglettAPI,
    private val config: DiglettConfigs,
    private val errorHandler: DiglettExceptionHandler
) : DiglettRepository {

    /**
     * Null until the first successful login, then replaced by each later login; every API call
     * below reads it with token!!.
     */
    private var token: DiglettToken? = null
    /**
     * Lives only in memory for this repository's lifetime and is keyed by
     * DiglettRouteRequest.cacheKey().
     */
    private var routeCache: DiglettRouteCache = DiglettRouteCacheImpl(3)

    /**
     * Logs in with the configured app id and secret as username and password against serverAuth
     * plus "oauth/token", then stores the mapped token as a side effect and emits true.
     */
    override fun obtainToken(): Observable<Boolean> = api.login(
        auth = config.serverAuth + "oauth/token",
        clientId = CLIENT_ID,
        grantType = GRANT_TYPE,
        clientSecret = CLIENT_SECRET,
        scope = SCOPE,
        username = config.appId,
        password = config.secret
    )
        .map { DiglettToken.fromApi(it) }.map {
            token = it
            true
        }.compose(wrapException())

    override fun getProjectInfo(): Observable<DiglettProjectInfo> = ensureTokenAvailable()
        .flatMap {
            // Relies on ensureTokenAvailable having set token earlier in this chain; the emitted
            // Boolean itself is ignored.
            api.getProjectInfo(token!!.tokenWithType)
                .map { DiglettProjectInfo.fromApi(it) }
        }.compose(wrapException())

    override fun getPathType(): Observable<List<DiglettPathType>> = ensureTokenAvailable()
        .flatMap {
            // Flattens the response list, maps each item, then collects the items back into one
            // list emission; an empty response gives one empty list.
            api.getPathTypes(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettPathType.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    override fun getFloorPlans(): Observable<List<DiglettFloorPlan>> = ensureTokenAvailable()
        .flatMap {
            api.getFloorPlans(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettFloorPlan.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    override fun getFloorPlansByBuildingId(buildingId: String): Observable<List<DiglettFloorPlan>> =
        ensureTokenAvailable()
            .flatMap {
                api.getFloorPlansByBuildingId(token!!.tokenWithType, buildingId)
                    .flatMapIterable { it }
                    .map { DiglettFloorPlan.fromApi(it) }.toList().toObservable()
            }.compose(wrapException())

    override fun getNodesByBuildingId(buildingId: String): Observable<List<DiglettNode>> =
        ensureTokenAvailable()
            .flatMap {
                api.getNodesByBuildingId(token!!.tokenWithType, buildingId)
                    .flatMapIterable { it }
                    .map { DiglettNode.fromApi(it) }.toList().toObservable()
            }.compose(wrapException())

    override fun getPathsByBuildingId(buildingId: String): Observable<List<DiglettPath>> =
        ensureTokenAvailable()
            .flatMap {
                api.getPathsByBuildingId(token!!.tokenWithType, buildingId)
                    .flatMapIterable { it }
                    .map { DiglettPath.fromApi(-1, -1, it) }.toList().toObservable()
            }.compose(wrapException())

    override fun getBuildings(): Observable<List<DiglettBuilding>> = ensureTokenAvailable()
        .flatMap {
            api.getBuildings(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettBuilding.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    override fun getCategories(): Observable<List<DiglettCategory>> = ensureTokenAvailable()
        .flatMap {
            api.getCategories(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettCategory.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    /**
     * Only this route query goes through the memory cache; getMultipleRoutes always calls the API.
     */
    override fun getRouting(request: DiglettRouteRequest): Observable<DiglettRoute> =
        ensureTokenAvailable()
            .flatMap { enableRoutingMemoryCache(request) }
            .compose(wrapException())

    override fun getMultipleRoutes(request: DiglettMultipleRouteRequest): Observable<List<DiglettRoute>> =
        ensureTokenAvailable()
            .flatMap {
                api.getMultipleRoutes(token!!.tokenWithType, request)
                    .flatMapIterable { it }
                    .map { DiglettRoute.fromApi(it) }.toList().toObservable()
            }.compose(wrapException())

    override fun getMiscellaneous(): Observable<Map<String, DiglettMiscellaneous>> =
        ensureTokenAvailable()
            .flatMap {
                // scan emits its seed first and then the same mutable map after every entry, so a
                // response of three entries yields four emissions of a growing map; a repeated key
                // overwrites the earlier entry.
                api.getMiscellaneous(token!!.tokenWithType)
                    .flatMapIterable { it }
                    .scan(mutableMapOf<String, DiglettMiscellaneous>(), { map, res ->
                        map[res.key] = DiglettMiscellaneous.fromApi(res); map
                    })
            }.compose(wrapException())

    override fun getReactions(): Observable<List<DiglettReaction>> = ensureTokenAvailable()
        .flatMap {
            api.getReactions(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettReaction.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    /**
     * Sends the file as a multipart part and emits the id field of the API response.
     */
    override fun upload(
        tenantId: String,
        fileKey: String,
        file: File
    ): Observable<String> = ensureTokenAvailable()
        .map {
            // The body streams the file's contents, so the file must still exist and be readable
            // when the request runs.
            val fileBody = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                file
            )
            // Uses fileKey as the form field name and the file's own name as the part's filename.
            MultipartBody.Part.createFormData(fileKey, file.name, fileBody)
        }
        .flatMap { api.upload(tenantId, token!!.tokenWithType, it) }
        .map { it.id }
        .compose(wrapException())

    override fun getEntityNodes(): Observable<List<DiglettEntityNode>> = ensureTokenAvailable()
        .flatMap {
            api.getAllEntityNodes(token!!.tokenWithType)
                .flatMapIterable { it }
                .map { DiglettEntityNode.fromApi(it) }.toList().toObservable()
        }.compose(wrapException())

    private fun enableRoutingMemoryCache(request: DiglettRouteRequest): Observable<DiglettRoute> {
        // On a miss the route is fetched and stored; on a hit no request is made, so a cached
        // route is served until the cache no longer reports the key.
        return if (!routeCache.has(request.cacheKey())) {
            Timber.d("[DEBUG] called route() request=$request API")
            api.getRoute(token!!.tokenWithType, request)
                .map { DiglettRoute.fromApi(it) }
                .map {
                    // Runs only on a successful mapping, so failed requests are never cached and
                    // the next call retries the API.
                    routeCache.cache(request.cacheKey(), it)
                    it
                }
        } else {
            Timber.d("[DEBUG] called route() cacheKey=${request.cacheKey()} Cache")
            return Observable.just(routeCache.retrieve(request.cacheKey()))
        }
    }

    private fun <T> wrapException(): ObservableTransformer<T, T> =
        ObservableTransformer<T, T> {
            // Logs every error, then for HTTP errors lets errorHandler extract a domain error,
            // falling back to the original HttpException when extract returns null; other errors
            // pass through unchanged.
            it.onErrorResumeNext(Function<Throwable, ObservableSource<out T>> { err ->
                Timber.e(err)
                if (err is HttpException) {
                    val error = errorHandler.extract(err)
                    if (error != null) Observable.error(error) else Observable.error(err)
                } else {
                    Observable.error(err)
                }
            })
        }

    // Emits a signal reusing the current token while it is still valid, otherwise a fresh login
    private fun ensureTokenAvailable(): Observable<Boolean> = Observable.defer {
        // defer makes this check run at each subscription rather than when the chain is built;
        // expireDate is read as epoch milliseconds, so a token with expireDate one second before
        // now triggers obtainToken.
        if (token != null && !Date(token!!.expireDate).before(Date())) {
            Observable.just(true)
        } else obtainToken()
    }

    /**
     * Fixed client parameters sent with every login in obtainToken.
     */
    companion object {
        const val CLIENT_ID = "qtracker-sdk"
        const val GRANT_TYPE = "password"
        const val CLIENT_SECRET = "secret"
        const val SCOPE = "qtracker.mobile.sdk"
    }
}
