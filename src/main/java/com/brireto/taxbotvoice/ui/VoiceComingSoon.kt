/*
 * Builds a promotional screen from a layout whose buttons either open a Custom Tab or slide to
 * ComingSoonVideo, while a raw video resource loops on a SurfaceView behind them. One MediaPlayer
 * field is shared by the surface callbacks and the subscriber. It is created each time the surface
 * is created and released when the surface is destroyed or replaced. generate must set
 * backgroundUri before calling setupBackgroundSurface, because the subscriber reads that field
 * when it builds the player. The surface subscription lasts until the view is removed.
 */
package com.brireto.taxbotvoice.ui

import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.util.Util
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.until
import com.beltemex.butterfly.rx.getRemoved
import com.brireto.R
import com.brireto.BriretoViewGenerator
import com.brireto.baseui.BaseViewContainerActivity

import io.reactivex.Observable

class VoiceComingSoon: BriretoViewGenerator() {

    private val backgroundId = R.raw.voice_coming_soon
    /**
     * Null whenever no surface exists or MediaPlayer.create failed, so every use goes through a
     * safe call.
     */
    private var backgroundPlayer: MediaPlayer? = null
    private var userAgent: String? = null
    private var backgroundUri: Uri? = null

    override fun generate(dependency: ActivityAccess): View {
        val v = LayoutInflater.from(dependency.context).inflate(R.layout.voice_coming_soon, null)
        val details = v.findViewById<Button>(R.id.preOrder)
        details.setOnClickListener {
            preOrderClicked(it)
        }

        // Builds an android.resource URI from the package name and the raw resource id, which
        // MediaPlayer.create can open.
        backgroundUri = Uri.parse("android.resource://${v.context!!.packageName}/$backgroundId")
        userAgent = Util.getUserAgent(v.context, "VoiceApp")

        setupBackgroundSurface(v)

        v.findViewById<Button>(R.id.learnMore).setOnClickListener {
            dependency.container.goTo(ComingSoonVideo(), BaseViewContainerActivity.slideUpDown)
        }

        return v
    }

    private fun preOrderClicked(v: View) {
        val builder = CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(v.context, R.color.briretoDarkBlue))
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(v.context, Uri.parse("https://product.example/voice"))
    }

    // Starts the looping background video once the surface has been created.
    private fun setupBackgroundSurface(view: View) {
        // The observable never completes by itself; it emits once for every surfaceCreated, so a
        // surface that is destroyed and recreated starts a new player.
        Observable.create<SurfaceHolder> { emitter ->
            val backgroundSurface = view.findViewById<SurfaceView>(R.id.backgroundSurface)
            backgroundSurface.holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {

                }

                // The player's display surface is gone, so it is released here rather than left
                // rendering to a dead holder.
                override fun surfaceDestroyed(p0: SurfaceHolder) {
                    backgroundPlayer?.release()
                    backgroundPlayer = null
                }

                override fun surfaceCreated(holder: SurfaceHolder) {
                    emitter.onNext(holder)
                }

            })
        }.subscribe {
            // Releasing any earlier player first keeps at most one player alive if a new surface
            // arrives before the old one was destroyed.
            backgroundPlayer?.release()
            backgroundPlayer = MediaPlayer.create(view.context, backgroundUri, it)
            backgroundPlayer?.isLooping = true
            backgroundPlayer?.start()
        } until view.getRemoved()
    }

}
