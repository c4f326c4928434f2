package com.ralrivex.library.diglett_data

/**
 * A server error as DiglettExceptionHandler reads it from an error body: its code and message.
 */
class DiglettException(val code: String, override val message: String) : RuntimeException(message)
