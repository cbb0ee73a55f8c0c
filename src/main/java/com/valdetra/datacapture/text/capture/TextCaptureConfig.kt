/*
 * Lists the document kinds a capture session can be configured for.
 */
package com.valdetra.datacapture.text.capture

enum class TextCaptureConfig {
    IDCARD,
    PASSPORT,
    DRIVER_LICENSE,
    ANY
}
