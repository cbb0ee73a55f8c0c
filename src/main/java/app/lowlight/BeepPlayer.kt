/*
 * Plays a short sound from a raw resource and vibrates on request, keeping one prepared
 * MediaPlayer and the Vibrator between calls. The constructor runs initialize, which builds and
 * prepares the player from beepResource or the default beep and fetches the vibrator service.
 * alert then beeps and/or vibrates according to the two flags. close releases the player, and
 * onError closes and reinitializes so a failed player is replaced. All four methods synchronize on
 * the instance.
 */
package app.lowlight

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.util.Log
import app.state.AppState
import com.ralbedex.demo.R
import java.io.Closeable

/**
 * Encapsulates beep + vibration with an initialize/close lifecycle.
 */
class BeepPlayer(val context: Context, var beepResource: Int?) : MediaPlayer.OnErrorListener,
    Closeable {
    var beepEnabled = false
    var vibrateEnabled = false
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null


    init {
        initialize()
    }

    @Synchronized
    fun alert() {
        // The field is read once so the null check and start use the same player; it stays null
        // when initialize failed, so the beep is silently skipped.
        val mediaPlayer = player
        if (beepEnabled && mediaPlayer != null) {
            mediaPlayer.start()
        }
        if (vibrateEnabled) {
            vibrator!!.vibrate(VIBRATE_DURATION)
        }
    }

    @Synchronized
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        // Reset if it crashed for some reason
        close()
        initialize()
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true
    }

    @Synchronized
    override fun close() {
        try {
            player?.let { player ->
                player.release()
                // Clearing the field lets a later initialize build a fresh player.
                this.player = null
            }
        } catch (uae: Exception) {
            AppState.tagProvider.tag()
                .apply { Log.e(this, Log.getStackTraceString(uae)) }
        }
    }

    @Synchronized
    fun initialize() {
        // A player is only built when none exists, so repeated calls keep the current one.
        if (player == null) {
            val mediaPlayer = MediaPlayer()
            player = try {
                // A custom beep resource replaces the default sound
                val file = beepResource ?: R.raw.beep
                val afd = context.resources.openRawResourceFd(
                    file
                )
                mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                mediaPlayer.setOnErrorListener(this)
                mediaPlayer.setAudioStreamType(
                    AudioManager.STREAM_MUSIC
                )
                mediaPlayer.isLooping = false
                // prepare runs synchronously, so alert can call start with no further setup.
                mediaPlayer.prepare()

                mediaPlayer
            } catch (ioe: Exception) {
                AppState.tagProvider.tag()
                    .apply { Log.w(this, Log.getStackTraceString(ioe)) }
                // On any failure the partly configured player is released and player is left null.
                mediaPlayer.release()
                null
            }
        }
        if (vibrator == null) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    companion object {
        private const val VIBRATE_DURATION = 200L
    }
}
