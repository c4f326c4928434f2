package com.ralrivex.library.diglett

/**
 * This data class will contain the data parameter to return to listener
 */
data class CustomValueSelected(
    val value: Any?
)
