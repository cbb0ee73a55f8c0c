package app.enhancement.model

/** Where the super-resolution model runs. */
enum class Device { CPU, GPU, NNAPI }
