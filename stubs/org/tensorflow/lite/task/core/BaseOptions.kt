// Stand-in for TFLite Task's BaseOptions (Android-only). The stand-in detector runs no model, so
// the thread count has no effect.
package org.tensorflow.lite.task.core

class BaseOptions {
    class Builder {
        fun setNumThreads(numThreads: Int) = this
        fun build() = BaseOptions()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
