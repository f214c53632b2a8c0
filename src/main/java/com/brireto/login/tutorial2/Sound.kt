/*
 * Plays raw sound resources through Android MediaPlayer instances that are pooled per activity in
 * a weak map, so players are reused instead of created for every sound. Each play call takes a
 * player from the pool, loads the resource by file descriptor, prepares it asynchronously and
 * starts it in the prepared callback. When playback completes or the timer fires, the player is
 * reset and pooled again through returnMediaPlayer. Any failure is logged and the player is
 * released instead of pooled. The View and LottieAnimationView overloads forward to the activity
 * only when the view's context is an ActivityAccess.
 */
package com.brireto.login.tutorial2

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.beltemex.butterfly.android.ActivityAccess
import com.brireto.library.BriretoCrashLogger
import io.reactivex.rxkotlin.subscribeBy
import java.util.Random
import java.util.WeakHashMap

// Free media players per activity, reused instead of creating new ones for each sound.
private val mediaPlayerCache = WeakHashMap<ActivityAccess, ArrayList<MediaPlayer>>()

/**
 * Pops the last pooled player for this activity. If the pool is empty, it creates a new player
 * that releases itself on the first onDestroy emission. Pooled players already carry that
 * subscription from when they were created.
 */
fun ActivityAccess.getMediaPlayer(): MediaPlayer {
    val list = mediaPlayerCache.getOrPut(this) { arrayListOf() }
    return if (list.isNotEmpty()) {
        list.removeAt(list.lastIndex)
    } else MediaPlayer().apply {
        onDestroy.take(1).subscribeBy(
                onError = {
                    BriretoCrashLogger.logException(it)
                    it.printStackTrace()
                }
        ) {
            release()
        }
    }
}

/**
 * reset() puts the player back in the idle state, so the next play call can call setDataSource on
 * it. If stop or reset throws, the player is released and never re-enters the pool.
 */
fun ActivityAccess.returnMediaPlayer(mediaPlayer: MediaPlayer) {
    try {
        if (!mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.reset()
        mediaPlayerCache.getOrPut(this) { arrayListOf() }.add(mediaPlayer)
    } catch (e: Exception) {
        BriretoCrashLogger.logException(e)
        e.printStackTrace()
        try {
            mediaPlayer.release()
        } catch (e: Exception) {
        }
    }
}

fun ActivityAccess.play(soundResource: Int) {
    val mp = getMediaPlayer()
    try {
        // A raw resource is a slice of a larger file, so the offset and length must go to
        // setDataSource along with the descriptor. The player no longer needs the descriptor once
        // that call returns.
        val soundUri = this.context.resources.openRawResourceFd(soundResource)!!
        mp.setDataSource(soundUri.fileDescriptor, soundUri.startOffset, soundUri.length)
        soundUri.close()
        mp.prepareAsync()
        // Playback can only start once preparation finishes. The completion listener then hands
        // the player back to the pool.
        mp.setOnPreparedListener {
            try {
                mp.start()
                mp.setOnCompletionListener {
                    returnMediaPlayer(mp)
                }
            } catch (e: Exception) {
                BriretoCrashLogger.logException(e)
                e.printStackTrace()
                try {
                    mp.release()
                } catch (e: Exception) {
                }
            }
        }
    } catch (e: Exception) {
        BriretoCrashLogger.logException(e)
        e.printStackTrace()
        try {
            mp.release()
        } catch (e: Exception) {
        }
    }
}

// Loops the sound until forLength milliseconds have passed.
fun ActivityAccess.play(soundResource: Int, forLength: Long) {
    val mp = getMediaPlayer()
    try {
        val soundUri = this.context.resources.openRawResourceFd(soundResource)!!
        mp.setDataSource(soundUri.fileDescriptor, soundUri.startOffset, soundUri.length)
        soundUri.close()
        mp.isLooping = true
        mp.prepareAsync()
        mp.setOnPreparedListener {
            try {
                mp.start()
            } catch (e: Exception) {
                try {
                    mp.release()
                } catch (e: Exception) {
                    BriretoCrashLogger.logException(e)
                    e.printStackTrace()
                }
            }
            // The timer starts when preparation finishes, not when play is called. For example,
            // forLength 3000 stops the loop 3000 ms after the prepared callback runs on the main
            // looper.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                try {
                    mp.stop()
                    // Looping is cleared before the player goes back into the pool, so the next
                    // sound that reuses it does not loop.
                    mp.isLooping = false
                    returnMediaPlayer(mp)
                } catch (e: Exception) {
                    try {
                        mp.release()
                    } catch (e: Exception) {
                    }
                }
            }, forLength)
        }
    } catch (e: Exception) {
        BriretoCrashLogger.logException(e)
        e.printStackTrace()
        try {
            mp.release()
        } catch (e: Exception) {
        }
    }
}

/**
 * Plays the first resource and, on completion, recurses on the rest. For example, (a, b, c) plays
 * a, then playChain(b, c), then playChain(c), and stops after c. An empty argument makes first()
 * throw, which is logged, and the player is released.
 */
fun ActivityAccess.playChain(vararg soundResources: Int) {
    val mp = getMediaPlayer()
    try {
        val soundUri = this.context.resources.openRawResourceFd(soundResources.first())!!
        mp.setDataSource(soundUri.fileDescriptor, soundUri.startOffset, soundUri.length)
        soundUri.close()
        mp.prepareAsync()
        mp.setOnPreparedListener {
            try {
                mp.start()
                mp.setOnCompletionListener {
                    returnMediaPlayer(mp)
                    if (soundResources.size >= 2) {
                        // Drops the head, so each step shortens the chain by one.
                        playChain(*soundResources.copyOfRange(1, soundResources.size))
                    }
                }
            } catch (e: Exception) {
                BriretoCrashLogger.logException(e)
                e.printStackTrace()
                try {
                    mp.release()
                } catch (e: Exception) {
                }
            }
        }
    } catch (e: Exception) {
        BriretoCrashLogger.logException(e)
        e.printStackTrace()
        try {
            mp.release()
        } catch (e: Exception) {
        }
    }
}

/**
 * Plays nothing and returns null when the context is not an ActivityAccess.
 */
fun View.play(soundResource: Int) = (this.context as? ActivityAccess)?.play(soundResource)

fun View.play(soundResource: Int, forLength: Long) = (this.context as? ActivityAccess)?.play(soundResource, forLength)

fun View.playChain(vararg soundResources: Int) = (this.context as? ActivityAccess)?.playChain(*soundResources)

/**
 * Wraps the call in a block passed to onAnimStarted, so no sound plays here; it plays only when
 * that block runs.
 */
fun LottieAnimationView.play(soundResource: Int) = onAnimStarted {
    (this.context as? ActivityAccess)?.play(soundResource)
}

fun LottieAnimationView.play(soundResource: Int, forLength: Long) = onAnimStarted {
    (this.context as? ActivityAccess)?.play(soundResource, forLength)
}

fun LottieAnimationView.playChain(vararg soundResources: Int) = onAnimStarted {
    (this.context as? ActivityAccess)?.playChain(*soundResources)
}

private val ListRandom = Random()

/**
 * Uses one shared Random. For size 4 it picks an index from 0 to 3, and an empty list throws
 * because nextInt(0) is invalid.
 */
fun <T> List<T>.random() = get(ListRandom.nextInt(size))

/**
 * Ignores the builder and only makes list picking callable inside its scope.
 */
fun <T> AnimationTimeline.Builder.random(list: List<T>) = list.random()

/**
 * Gives Java callers a top-level playOn(view, resource).
 */
@JvmName("playOn")
fun play(view: View, soundResource: Int) = view.play(soundResource)
