/*
 * Path step directions; node building falls back to UNDEFINED for unmatched direction text.
 */
package com.ralrivex.library.diglett_data.model.ui

enum class PathDirection {
    UPSTAIRS, DOWNSTAIRS, RIGHT, BACKWARD, LEFT, FORWARD, UNDEFINED
}
