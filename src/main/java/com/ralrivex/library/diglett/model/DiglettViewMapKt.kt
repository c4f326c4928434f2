/*
 * Runs the block on a new Builder and then builds it, e.g. diglettMap { id("a") }.
 */
@file:JvmName("DiglettViewMapKt")

package com.ralrivex.library.diglett.model

fun diglettMap(dsl: DiglettViewMap.Builder.() -> Unit): DiglettViewMap {
    val builder = DiglettViewMap.Builder()
    dsl(builder)
    return builder.build()
}
