/*
 * Carries a user-facing printer error message thrown by the printing code.
 */
package com.ralderel.rutapan

class ThermalPrinterException(message: String) : Exception(message)
