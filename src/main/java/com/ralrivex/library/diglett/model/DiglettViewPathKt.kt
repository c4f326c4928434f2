/*
 * Builds a DiglettViewPath by applying a configuration block to a fresh Builder.
 */
@file:JvmName("DiglettViewPathKt")

package com.ralrivex.library.diglett.model

/**
 * Create instance of [DiglettViewPath]
 */
fun diglettViewPath(dsl: DiglettViewPath.Builder.() -> Unit): DiglettViewPath {
    return DiglettViewPath.Builder().apply(dsl).build()
}
