package app.state

object AppState {
    @JvmField
    var enabled: Boolean = false
}
