/*
 * Diglett is a singleton that builds a repository from configs, given directly or read from
 * manifest meta-data, and then starts a background chain that logs in and downloads map data into
 * DiglettCache. It reports readiness through DiglettStatusTracker. The download step combines
 * seven repository fetches into a single cache write. uploadFile reads the tenant id from that
 * cached project info. route and multipleRoutes forward requests to the repository. login,
 * download and uploadFile throw unless an init method has already run.
 */
package com.ralrivex.library.diglett_data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.ralrivex.library.diglett_data.model.request.DiglettMultipleRouteRequest
import com.ralrivex.library.diglett_data.model.request.DiglettRouteRequest
import com.ralrivex.library.diglett_data.model.ui.DiglettBuilding
import com.ralrivex.library.diglett_data.model.ui.DiglettBuildingDetails
import com.ralrivex.library.diglett_data.model.ui.DiglettCategory
import com.ralrivex.library.diglett_data.model.ui.DiglettEntityNode
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettMiscellaneous
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_data.model.ui.DiglettPath
import com.ralrivex.library.diglett_data.model.ui.DiglettPathType
import com.ralrivex.library.diglett_data.model.ui.DiglettReaction
import com.ralrivex.library.diglett_data.model.ui.DiglettRoute
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

object Diglett {

    /**
     * These are the manifest meta-data keys read by loadMetaDataFromManifest; a missing key makes
     * init throw with the key's name.
     */
    private const val META_SERVER = "diglett-server"
    private const val META_SERVER_AUTH = "diglett-server-auth"
    private const val META_SECRET = "diglett-secret"
    private const val META_APP_ID = "diglett-app-id"

    /**
     * Holds only the background login-and-download chain, and is cleared on every re-init.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Set only after repository is assigned; login, download and uploadFile check it before
     * touching the repository.
     */
    private var inited = false

    private lateinit var repository: DiglettRepository

    @JvmStatic
    fun initWithConfigs(
        context: Context,
        server: String,
        authServer: String,
        secret: String,
        appId: String,
        debug: Boolean,
        cacheAge: Int = 60
    ) {
        // The secret goes through DiglettGuard.unlock before it is stored, the same as on the
        // manifest path.
        val config = DiglettConfigs(server, authServer, DiglettGuard.unlock(secret), appId)
        initInternal(context, config, debug, cacheAge)
    }

    @JvmStatic
    fun init(
        context: Context,
        debug: Boolean,
        cacheAge: Int = 60,
    ) {
        val config = loadMetaDataFromManifest(context)
        initInternal(context, config, debug, cacheAge)
    }

    @JvmStatic
    fun login(): Single<Boolean> {
        // Throws synchronously at call time instead of returning a failed Single.
        if (!inited) throw RuntimeException("You must call init() before calling login().")

        // If obtainToken completes without emitting, single(false) yields false; if it emits more
        // than one item, the Single fails.
        return repository.obtainToken().single(false)
    }

    @JvmStatic
    fun download(): Single<Boolean> {
        if (!inited) throw RuntimeException("You must call init() before calling download().")

        // Once the cache is filled this returns true without any network calls. A re-init cleans
        // the cache, so the next call downloads again.
        if (DiglettCache.hasCache) return Single.just(true)

        val mapBuildingDetails: Observable<Map<String, DiglettBuildingDetails>> =
            downloadBuildingDetails()
        val mapMisc: Observable<Map<String, DiglettMiscellaneous>> =
            downloadMiscellaneous()
        val listCategories: Observable<Map<String, DiglettCategory>> =
            downloadCategories()
        val listReactions: Observable<Map<String, DiglettReaction>> =
            downloadReactions()
        val projectInfo = repository.getProjectInfo()
        val pathType = downloadPathTypes()
        val entityNode = downloadEntityNodes()

        // zip waits for one item from each of the seven sources. Any single error fails the whole
        // zip, so DiglettCache.cache runs only when every fetch succeeded.
        return Observable.zip(
            projectInfo,
            mapBuildingDetails,
            listCategories,
            mapMisc,
            listReactions,
            pathType,
            entityNode,
        ) { info, buildingDetails, categories, miscellaneous, reactions, pathType, entityNode ->
            DiglettCache.cache(
                info,
                buildingDetails,
                categories,
                miscellaneous,
                reactions,
                pathType,
                entityNode
            )
            true
        }.single(false)
    }

    @JvmStatic
    fun uploadFile(
        fileKey: String,
        file: File
    ): Single<String> {
        if (!inited) throw RuntimeException("You must call init() before calling upload().")
        // Project info is cached by download, so an upload fails unless a download has already
        // completed.
        if (DiglettCache.projectInfo == null) throw RuntimeException("Project info is not found.")

        return repository.upload(DiglettCache.projectInfo!!.tenantId, fileKey, file).singleOrError()
    }

    @JvmStatic
    fun route(
        fromNode: Int,
        toNode: Int,
        pathTypes: List<Int> = emptyList()
    ): Single<DiglettRoute> {
        // singleOrError fails if the repository observable completes empty or emits more than one
        // route.
        return repository.getRouting(DiglettRouteRequest(fromNode, toNode, pathTypes))
            .singleOrError()
    }

    @JvmStatic
    fun multipleRoutes(
        fromNode: Int,
        toNode: List<Int>,
        pathTypes: List<Int> = emptyList()
    ): Single<List<DiglettRoute>> {
        return repository.getMultipleRoutes(DiglettMultipleRouteRequest(fromNode, toNode, pathTypes))
            .singleOrError()
    }

    private fun initInternal(
        context: Context,
        config: DiglettConfigs,
        debug: Boolean,
        cacheAge: Int
    ) {
        // Observers see false from this point until the new chain finishes.
        DiglettStatusTracker.status.onNext(false)

        // Disposing the previous chain before cleaning the cache stops an earlier in-flight
        // download from writing into the fresh cache.
        compositeDisposable.clear()
        DiglettCache.clean()
        DiglettCache.server = config.server

        val retrofit = DiglettRetrofit(context, debug, config, cacheAge)
        repository = DiglettRepositoryImpl(retrofit.api(), config, DiglettExceptionHandler())
        // inited must be true before downloadMapData, because login() is called eagerly there and
        // checks it.
        inited = true

        downloadMapData()
    }

    /**
     * retryWhen delays each error by five seconds and then resubscribes to the whole
     * login-then-download chain. Each retry calls download() again, so the hasCache check is
     * repeated. Because the handler never errors, the chain keeps retrying until it succeeds or is
     * disposed, and the Timber branch is not reached by ordinary failures.
     */
    private fun downloadMapData() = compositeDisposable.add(
        login()
            .flatMap { download() }
            .retryWhen { errors -> errors.delay(5, TimeUnit.SECONDS) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { status: Boolean? -> DiglettStatusTracker.status.onNext(true) }
            ) { error -> Timber.e(error) }
    )

    private fun downloadMiscellaneous(): Observable<Map<String, DiglettMiscellaneous>> {
        return repository.getMiscellaneous()
    }

    /**
     * Flattens the list into a map keyed by id; if two categories share an id, the later one
     * overwrites the earlier.
     */
    private fun downloadCategories(): Observable<Map<String, DiglettCategory>> {
        return repository.getCategories()
            .flatMapIterable { it }
            .toMap { it.id }
            .toObservable()
    }

    private fun downloadBuildingDetails(): Observable<Map<String, DiglettBuildingDetails>> {
        // For each building, floor plans, nodes and paths are fetched together and zipped into one
        // details object. For example, three buildings mean nine requests. flatMap merges the
        // results as they finish, and the final map is keyed by building id, so completion order
        // does not matter.
        return repository.getBuildings()
            .flatMapIterable { it }
            .flatMap { building: DiglettBuilding ->
                Observable.zip(
                    repository.getFloorPlansByBuildingId(building.id)
                        .flatMapIterable { it }
                        .toMap { it.id }
                        .toObservable(),
                    repository.getNodesByBuildingId(building.id)
                        .flatMapIterable { it }
                        .toMap { it.id }
                        .toObservable(),
                    repository.getPathsByBuildingId(building.id)
                ) { floorPlanMap: MutableMap<String, DiglettFloorPlan>, nodeMap: MutableMap<String, DiglettNode>, paths: List<DiglettPath> ->
                    DiglettBuildingDetails(
                        building,
                        floorPlanMap,
                        nodeMap,
                        paths
                    )
                }
            }
            .toMap { it.building.id }
            .toObservable()
    }

    /**
     * Same list-to-map step as categories, keyed by reaction id.
     */
    private fun downloadReactions(): Observable<Map<String, DiglettReaction>> {
        return repository.getReactions()
            .flatMapIterable { it }
            .toMap { it.id }
            .toObservable()
    }

    private fun downloadPathTypes(): Observable<List<DiglettPathType>> {
        return repository.getPathType()
    }

    private fun downloadEntityNodes(): Observable<List<DiglettEntityNode>> {
        return repository.getEntityNodes()
    }


    private fun loadMetaDataFromManifest(context: Context): DiglettConfigs {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // A missing meta-data bundle is treated as empty, so the checks below report which key is
        // absent.
        val metaData = info.metaData ?: Bundle()

        if (!metaData.containsKey(META_SERVER)) throw RuntimeException("$META_SERVER is not declared in AndroidManifest meta!")
        // A key that is present with a null or non-string value makes getString return null, and
        // the !! then throws NullPointerException.
        val server = metaData.getString(META_SERVER)!!
        if (!metaData.containsKey(META_SERVER_AUTH)) throw RuntimeException("$META_SERVER_AUTH is not declared in AndroidManifest meta!")
        val serverAuth = metaData.getString(META_SERVER_AUTH)!!
        if (!metaData.containsKey(META_SECRET)) throw RuntimeException("$META_SECRET is not declared in AndroidManifest meta!")
        val secret = metaData.getString(META_SECRET)!!
        if (!metaData.containsKey(META_APP_ID)) throw RuntimeException("$META_APP_ID is not declared in AndroidManifest meta!")
        val appId = metaData.getString(META_APP_ID)!!

        // The manifest secret gets the same DiglettGuard.unlock step as the one passed to
        // initWithConfigs.
        return DiglettConfigs(server, serverAuth, DiglettGuard.unlock(secret), appId)
    }
}
