package app.enhancement.model

/** One processing run: a frame per call, the time each step took, and the output size. */
data class EnhancementResult(
    val frames: MutableList<EnhancementFrame>,
    val timings: Array<Long>,
    val width: Int,
    val height: Int
)
