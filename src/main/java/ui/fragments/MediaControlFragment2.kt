/*
 * Binds the play/pause, previous, next and cycle buttons and a seek bar to the media session of
 * BookSoundPlayerService2, reached through a MediaBrowserCompat. The browser connects in onStart
 * and disconnects in onStop. Once connected, a MediaControllerCompat is built and given
 * controllerCallback, whose playback-state updates start or cancel a coroutine that moves the seek
 * bar every updateIntervalMs. NavigationManager LiveData (title and chapters) triggers preparing
 * or playing the current book page and refreshing the buttons. The durationMs and isPlaying fields
 * are shared by updateUi, the polling loop and the seek bar listener.
 */
package ui.fragments

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.book.MediaItem
import app.navigation.NavigationManager
import pritebex.UserSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.audio.BookSoundPlayerService2
import java.io.File

class MediaControlFragment2 : Fragment() {
    /**
     * Delay between seek bar refreshes while playing, in milliseconds.
     */
    val updateIntervalMs = 150L

    private lateinit var mediaBrowser: MediaBrowserCompat
    private var mediaController: MediaControllerCompat? = null
    /**
     * Cached from the last playback state; the polling loop condition and the play/pause icon both
     * read it.
     */
    private var isPlaying: Boolean = false

    private fun onPlayPauseClick(v: View) {
        togglePlayback()
    }

    private fun onPrevClick(v: View) {
        navigatePrevious()
    }

    private fun onNextClick(v: View) {
        navigateNext()
    }

    private fun onCycleClick(v: View) {
        toggleCycle()
    }

    private lateinit var mNavTon: NavigationManager

    // UI elements
    private var playPauseButton: ImageButton? = null
    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    private var cycleButton: ImageButton? = null
    private var soundBar: SeekBar? = null

    private var playbackJob: Job? = null
    /**
     * Length of the current paragraph's audio segment in milliseconds, set by updateUi; while it
     * is 0, seeking and progress updates do nothing. For example, soundStart 2.5 and soundEnd 10
     * give 7500.
     */
    private var durationMs: Float = 0f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_control, container, false)
        val context = requireContext()

        // UI elements
        playPauseButton = view.findViewById(R.id.play_pause_button)
        prevButton = view.findViewById(R.id.prev_button)
        nextButton = view.findViewById(R.id.next_button)
        cycleButton = view.findViewById(R.id.cycle_button)
        soundBar = view.findViewById(R.id.sound_bar)

        mNavTon = NavigationManager.getInstance(context)

        // init MediaBrowser
        mediaBrowser = MediaBrowserCompat(
            context,
            ComponentName(context, BookSoundPlayerService2::class.java),
            connectionCallback,
            null
        )

        // Setup click listeners
        playPauseButton?.setOnClickListener { onPlayPauseClick(it) }
        prevButton?.setOnClickListener { onPrevClick(it) }
        nextButton?.setOnClickListener { onNextClick(it) }
        cycleButton?.setOnClickListener { onCycleClick(it) }
        soundBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set in code by updateSeekBar or resetPlayback is ignored, so those
                // updates never send a seek back to the session.
                if (!fromUser) return
                if (durationMs > 0f) {
                    // Maps bar progress to a position in the segment: with max 1000, progress 400
                    // and durationMs 7500, the seek goes to 3000.
                    val newPos = (durationMs * progress) / seekBar!!.max
                    seekTo(newPos.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // A new title restarts or re-prepares playback from the current book page and puts the bar
        // back to zero.
        mNavTon.titleData
            .observe(viewLifecycleOwner) { this.resetPlayback() }
        mNavTon.chaptersData
            .observe(viewLifecycleOwner) {
                // Prepares the book page without starting it, so the session has it loaded before
                // the user presses play.
                if (mNavTon.isBook) {
                    val bookPage = mNavTon.bookPage
                    if (!bookPage.isNullOrBlank()) {
                        mediaController?.transportControls?.prepareFromMediaId(mNavTon.bookPage, null)
                    }
                }
                this.updateUi()
            }

        return view
    }


    // ---- Callback for connection ----
    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            Log.i(TAG, "Sound service connected")
            val token: MediaSessionCompat.Token = mediaBrowser.sessionToken
            // Registered on the activity so seekTo can get the same controller through
            // getMediaController.
            mediaController = MediaControllerCompat(requireActivity(), token)
            MediaControllerCompat.setMediaController(requireActivity(), mediaController)

            // start to receive updates
            mediaController?.registerCallback(controllerCallback)
        }

        override fun onConnectionFailed() {
            Log.w(TAG, "Sound service connection failed!")
            // After failure or suspension the controller is cleared, and every transport call then
            // returns early on the null check.
            mediaController?.unregisterCallback(controllerCallback)
            mediaController = null
        }

        override fun onConnectionSuspended() {
            Log.w(TAG, "Sound service connection suspended!")
            mediaController?.unregisterCallback(controllerCallback)
            mediaController = null
        }
    }

    // ---- Callback for media controller ----
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onSessionReady() {
            Log.i(TAG, "session is ready")
            // Sends the current state through the normal handler, so the icon and the polling loop
            // match the session as soon as it is ready.
            onPlaybackStateChanged(mediaController?.playbackState)
        }

        override fun onSessionDestroyed() {
            mediaController = null
            // Nothing reconnects until the next onStart.
            mediaBrowser.disconnect()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Buffering counts as playing, so the pause icon and the polling stay on while data
            // loads.
            isPlaying =
                (state != null) && (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING)

            if (isPlaying) {
                // Start a coroutine on lifecycleScope
                if (playbackJob == null || !playbackJob!!.isActive) {
                    playbackJob = lifecycleScope.launch {
                        // The loop also ends by itself once isPlaying turns false, and
                        // lifecycleScope cancels it when the fragment is destroyed.
                        while (isActive && isPlaying) {
                            delay(updateIntervalMs)
                            // While the view is below RESUMED, the loop keeps running but skips
                            // touching the seek bar.
                            if (viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                updateSeekBar()
                            }
                        }
                    }
                }
            } else {
                // Not playing - cancel coroutine
                playbackJob?.cancel()
            }
            updateUi()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i(TAG, "connecting mb")
        mediaBrowser.connect()
    }

    override fun onStop() {
        super.onStop()
        Log.i(TAG, "disconnecting mb")
        // The polling restarts only when a later playing state arrives through controllerCallback
        // after reconnection.
        playbackJob?.cancel()
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        mediaBrowser.disconnect()
    }

    private fun togglePlayback() {
        // Reads the session's live state rather than the cached isPlaying flag.
        val controller = mediaController ?: return
        val state = controller.playbackState
        if (state?.state == PlaybackStateCompat.STATE_PLAYING ||
            state?.state == PlaybackStateCompat.STATE_BUFFERING
        ) {
            controller.transportControls.pause()
        } else {
            controller.transportControls.play()
        }
    }

    /**
     * Uses the controller registered on the activity, not the field. A seek is sent only in the
     * playing, paused, buffering or rewinding states; in any other state it is dropped.
     */
    fun seekTo(position: Long) {
        val act = activity ?: return
        val controller = MediaControllerCompat.getMediaController(act) ?: return
        val state = controller.playbackState ?: return
        if (state.state == PlaybackStateCompat.STATE_PLAYING ||
            state.state == PlaybackStateCompat.STATE_PAUSED ||
            state.state == PlaybackStateCompat.STATE_BUFFERING ||
            state.state == PlaybackStateCompat.STATE_REWINDING
        ) {
            controller.transportControls.seekTo(position)
        }
    }

    private fun navigateNext() {
        // Next goes to the delegate's nextCurrentParagraph and does nothing when there is none.
        val item : MediaItem = mNavTon.delegate.nextCurrentParagraph ?: return
        mNavTon.navigate(
            "book",
            mNavTon.bookId,
            item.parId,
            true
        )
    }

    private fun navigatePrevious() {
        // Previous goes to the delegate's currentParagraph, not to a paragraph before it.
        val item : MediaItem = mNavTon.delegate.currentParagraph ?: return
        mNavTon.navigate(
            "book",
            mNavTon.bookId,
            item.parId,
            true
        )
    }

    fun updateUi() {
        Log.i(TAG, "updating UI")
        // Callbacks and LiveData can fire while the fragment has no activity, so the UI is left as
        // it is.
        if (activity == null) {
            Log.i(TAG, "not updating UI - no activity yet")
            return
        }
        val delegate = mNavTon.delegate
        val item = delegate?.currentParagraphRaw
        // Both flags stay false when the delegate or its current paragraph is null.
        val hasNext = if (item != null) delegate.getNextParagraph(item) != null else false
        val hasPrev = if (item != null) delegate.getPreviousParagraph(item) != null else false
        var hasTrack = false
        if (item != null) {
            durationMs = (item.soundEnd * 1000f) - (item.soundStart * 1000f)

            val audioPath = delegate.getAudioFileUri(item.parId)
            // A track counts as available only when chapters are loaded and the audio path points
            // to an existing local file.
            if (audioPath != null && mNavTon.chaptersData.value.orEmpty().isNotEmpty()) {
                hasTrack = File(audioPath).exists()
            }
        }

        playPauseButton?.apply {
            setImageResource(
                if (isPlaying) R.drawable.sound_pause
                else R.drawable.sound_play
            )

            isEnabled = hasTrack
            // Disabled buttons are dimmed to 30% opacity.
            alpha = if (hasTrack) 1f else 0.3f
        }

        nextButton?.apply {
            isEnabled = hasNext
            alpha = if (isEnabled) 1f else 0.3f
        }

        prevButton?.apply {
            isEnabled = hasPrev
            alpha = if (isEnabled) 1f else 0.3f
        }

        soundBar?.apply {
            // The bar is locked whenever play is disabled, so no seek can be attempted without a
            // track.
            isEnabled = hasTrack
        }

        // The icon follows the stored cycle-paragraphs setting.
        cycleButton?.setImageResource(
            if (UserSettings.getSettings().getCycleParagraphs()) R.drawable.cycle_paragraphs_on
            else R.drawable.cycle_paragraphs_off
        )
    }

    private fun toggleCycle() {
        val act : FragmentActivity = activity ?: return
        val settings = UserSettings.getSettings()

        // Flips and saves the setting, then redraws the icon through updateUi.
        settings.saveCycleParagraphs(act,!settings.getCycleParagraphs())
        updateUi()
    }

    private fun updateSeekBar() {
        if (durationMs > 0f) {
            val pos = getPlaybackPosition()
            // Scales the session position to 0–1000 of the segment: position 3000 with durationMs
            // 7500 gives 400.
            val progress = ((pos * 1000f) / durationMs).toInt()
            soundBar?.progress = progress
        }
    }

    private fun getPlaybackPosition(): Long {
        if (activity == null) return 0L
        val state = mediaController?.playbackState
        // These states report 0 instead of a stale stored position.
        return when (state?.state) {
            PlaybackStateCompat.STATE_NONE,
            PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_CONNECTING -> 0L
            else -> state?.position ?: 0L
        }
    }

    private fun resetPlayback() {
        // With no controller connected, this returns before the bar is reset or the UI refreshed.
        val controller = mediaController ?: return

        val state = controller.playbackState
        if (state != null) {
            val controls = mediaController?.transportControls
            if (controls != null && mNavTon.isBook) {
                // Keeps the current play/pause mode: a playing session starts the new page at
                // once, any other state only prepares it.
                if ((state.state == PlaybackStateCompat.STATE_PLAYING) ||
                    (state.state == PlaybackStateCompat.STATE_BUFFERING)) {
                    controls.playFromMediaId(mNavTon.bookPage, null)
                }
                else {
                    controls.prepareFromMediaId(mNavTon.bookPage, null)
                }
            }
        }
        // Set in code, so the seek bar listener ignores this change.
        soundBar?.progress = 0
        updateUi()
    }

    companion object {
        private const val TAG = "MediaControlFragment2"

        /**
         * Factory for creating the fragment with no arguments.
         */
        fun newInstance(): MediaControlFragment2 {
            return MediaControlFragment2()
        }
    }
}
