/*
 * Holds a printer's display name and the Bluetooth address used to reach it.
 */
package com.ralderel.rutapan

data class ThermalPrinterDevice(val name: String, val address: String)
