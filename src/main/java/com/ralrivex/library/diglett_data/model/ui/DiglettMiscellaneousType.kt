/*
 * Kinds of miscellaneous value; NONE covers missing or unmatched types.
 */
package com.ralrivex.library.diglett_data.model.ui

enum class DiglettMiscellaneousType {
    JSON,
    TEXT,
    NONE,
}
