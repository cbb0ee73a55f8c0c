// Stand-in for TFLite Task vision's Detection (Android-only).
package org.tensorflow.lite.task.vision.detector

import android.graphics.RectF
import org.tensorflow.lite.support.label.Category

class Detection(val boundingBox: RectF, val categories: List<Category>)
