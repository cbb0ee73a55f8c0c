/*
 * Holds one shared index range, from 0 up to but not including 256*1024.
 */
package app.buffer

object BufferConfig {
    @JvmField
    val bufferRange:IntRange = 0 until 256*1024
}
