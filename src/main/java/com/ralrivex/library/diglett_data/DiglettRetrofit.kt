/*
 * Builds a Retrofit implementation of DiglettAPI on top of OkHttp. The client gets a 20 MiB disk
 * cache in a per-config folder and logs full bodies when debug is set. A network interceptor
 * rewrites response cache headers. Each api() call builds a new client and Cache over the same
 * folder.
 */
package com.ralrivex.library.diglett_data

import android.content.Context

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import okio.ByteString

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

import timber.log.Timber

class DiglettRetrofit(
    context: Context,
    private val debug: Boolean,
    private val config: DiglettConfigs,
    private val cacheAge: Int
) {
  /**
   * The folder name is "diglett-" plus the 32-character MD5 hex of appId joined with secret, so
   * each app and secret pair gets its own cache.
   */
  private val cacheDir = File(context.cacheDir, "diglett-${
  ByteString.encodeUtf8(
      config.appId + config.secret
  ).md5().hex()
  }")

  fun api(): DiglettAPI {
    // 20 * 1024 * 1024 is 20,971,520 bytes; the L suffix keeps the size a Long.
    val size = 20 * 1024 * 1024L
    val cache = Cache(cacheDir, size)

    val client = OkHttpClient().newBuilder()
    client.readTimeout(1, TimeUnit.MINUTES)
    if (debug) {
      val logger = HttpLoggingInterceptor()
      logger.level = HttpLoggingInterceptor.Level.BODY
      client.addInterceptor(logger)
    }
    // As a network interceptor it rewrites server responses before OkHttp's cache stores them, so
    // the rewritten headers decide what is cached.
    client.addNetworkInterceptor(CacheInterceptor(cacheAge))
    client.cache(cache)
    val httpClient = client.build()

    // Jackson parses JSON bodies, and the RxJava2 adapter lets DiglettAPI methods return
    // Observables.
    val retrofit = Retrofit.Builder()
        .baseUrl(config.server)
        .addConverterFactory(JacksonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(httpClient)
        .build()

    return retrofit.create(DiglettAPI::class.java)
  }

  // Token and routing responses are never cached; everything else is cached for cacheAge seconds.
  private class CacheInterceptor(private val cacheAge: Int) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
      val url = chain.request().url().uri().path
      // The match is a substring test on the URL path only, so any path containing one of these
      // fragments is exempt.
      val cacheExempt = url.contains("oauth/token")
          || url.contains("api/v1/lbs/route")
          || url.contains("api/v1/lbs/multiRoutes")
      val response = when {
        cacheExempt -> {
          Timber.d("[DEBUG] interceptor endpoint=$url no cache")
          chain.proceed(chain.request())
        }
        else -> {
          Timber.d("[DEBUG] interceptor endpoint=$url cache=$cacheAge")
          chain.proceed(chain.request()).newBuilder()
              .header("Cache-Control", "public, max-age=$cacheAge")
              .removeHeader("Pragma")
              .build()
        }
      }
      return response
    }
  }
}
