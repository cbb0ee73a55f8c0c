package app.state

object AppState {
    @JvmField
    var enabled: Boolean = false

    /** Gives the log tag of the SDK's messages. */
    fun interface TagProvider { fun tag(): String }

    val tagProvider = TagProvider { "ScanLog" }
}
