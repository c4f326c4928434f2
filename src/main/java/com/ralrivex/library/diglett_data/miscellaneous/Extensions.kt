/*
 * Provides helpers that test for an enum constant by name or look one up with a fallback, and one
 * that resolves an error message by resource name.
 */
package com.ralrivex.library.diglett_data.miscellaneous

import android.content.Context

import com.ralrivex.library.diglett_data.R

inline fun <reified T : Enum<T>> enumContains(name: String): Boolean {
  return enumValues<T>().any { it.name == name }
}

inline fun <reified T : Enum<T>> enumValueOf(name: String?, defaultValue: T): T {
  return try {
    // first throws when nothing matches, including when name is null, and that case yields
    // defaultValue.
    enumValues<T>().first { it.name == name }
  } catch (e: NoSuchElementException) {
    defaultValue
  }
}

fun Context.getDiglettError(name: String): String {
  return try {
    // For example, name timeout looks up diglett_error_timeout. An unknown name gives identifier
    // 0, getString then throws, and the undefined message is returned.
    getString(resources.getIdentifier("diglett_error_$name", "string", packageName))
  } catch (e: Exception) {
    getString(R.string.diglett_error_undefined)
  }
}
