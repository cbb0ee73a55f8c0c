// Stand-in for TFLite Support's Category (Android-only).
package org.tensorflow.lite.support.label

class Category(val label: String, val score: Float)
