/*
 * Horizontal alignment choices for text print elements.
 */
package com.ralderel.rutapan

enum class PrintAlign {
    LEFT,
    CENTER,
    RIGHT
}
