/*
 * Keeps up to maxCache routes in a map, with a queue holding keys in insertion order so the oldest
 * entry is evicted first. The map and the queue must always change together.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.model.ui.DiglettRoute

import java.util.LinkedList

class DiglettRouteCacheImpl(
  private val maxCache: Int
) : DiglettRouteCache {

  private val cache = mutableMapOf<String, DiglettRoute>()
  private val queue = LinkedList<String>()

  override fun cache(key: String, value: DiglettRoute) {
    // A key cached again is moved to the end of the queue rather than queued twice.
    if (has(key)) remove(key)
    // With maxCache 2 holding a and b, caching c polls a and removes it from the map.
    val full = cache.size == maxCache
    if (full) {
      queue.poll()?.apply {
        cache.remove(this)
      }
    }
    queue.add(key)
    cache[key] = value
  }

  override fun has(key: String): Boolean {
    return cache.containsKey(key)
  }

  override fun retrieve(key: String): DiglettRoute {
    // Throws NullPointerException when the key is absent, so callers check has first.
    return cache[key]!!
  }

  override fun remove(key: String): DiglettRoute {
    queue.remove(key)
    return cache.remove(key)!!
  }

  override fun clear() {
    queue.clear()
    cache.clear()
  }

}
