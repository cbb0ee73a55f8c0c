package com.ralbedex.scanner.model

/** A code seen in one-of-many mode; equal text and format make the same code in a set. */
data class OneOFManyCodesScanResults(val text: String, val format: String)
