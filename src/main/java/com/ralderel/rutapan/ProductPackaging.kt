/*
 * Whether box sales apply to a product and how many units fill a box.
 */
package com.ralderel.rutapan

data class ProductPackaging(
    val enabled: Boolean,
    val unitsPerBox: Int
)
