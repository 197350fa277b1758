/*
 * Total units split into full boxes plus leftover loose pieces, flagging a partly filled box.
 */
package com.ralderel.rutapan

data class ProductQuantityBreakdown(
    val totalUnits: Int,
    val boxes: Int,
    val loosePieces: Int,
    val unitsPerBox: Int
) {
    val hasIncompleteBox: Boolean
        get() = unitsPerBox > 1 && loosePieces > 0
}
