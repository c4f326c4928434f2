/*
 * Takes text through input and is torn down through dispose.
 */
package com.ralrivex.library.diglett_extra

interface MessageProvider {
    fun input(text: String)
    fun dispose()
}
