/*
 * Builds a view that streams a fixed remote MP4 over HTTP into an ExoPlayer shown in the layout's
 * PlayerView. generate inflates the layout and computes the user agent, then setupMainVideo
 * creates the player, prepares a progressive media source whose HTTP data source reports its
 * transfers back to this object, and binds the player to the PlayerView. The player is released
 * when the view's removed event fires. The TransferListener callbacks only print each transfer
 * stage to standard output.
 */
package com.brireto.taxbotvoice.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util
import com.beltemex.butterfly.android.ActivityAccess
import com.beltemex.butterfly.rx.DisposableLambda
import com.beltemex.butterfly.rx.getRemoved
import com.brireto.R
import com.brireto.BriretoViewGenerator

class ComingSoonVideo : BriretoViewGenerator(), TransferListener {

    private var userAgent: String? = null

    private var mainVideoUri =
        Uri.parse("https://media.example/coming-soon.mp4")

    private var simplePlayer: SimpleExoPlayer? = null

    override fun generate(dependency: ActivityAccess): View {
        val view = LayoutInflater.from(dependency.context)
            .inflate(R.layout.video_coming_soon, null)

        // Must run before setupMainVideo, because the HTTP data source factory built there reads
        // userAgent.
        userAgent = Util.getUserAgent(view.context, "Brireto")
        setupMainVideo(view)
        return view
    }

    private fun setupMainVideo(view: View) {
        simplePlayer =
            SimpleExoPlayer.Builder(view.context).build()
        // Passing this as the TransferListener routes the network transfer events of the media
        // download to the callbacks below.
        val dataSource = DefaultHttpDataSourceFactory(userAgent, this)
        val audioSource = ProgressiveMediaSource.Factory(dataSource)
            .createMediaSource(mainVideoUri)
        simplePlayer?.prepare(audioSource)

        val playerView = view.findViewById<PlayerView>(R.id.playerView)
        // Binding the player to the PlayerView gives it a surface to render the prepared video on.
        playerView.player = simplePlayer

        // Release the player once the view is removed
        view.removed.call(DisposableLambda {
            // The surface is cleared before release so the player lets go of the PlayerView's
            // surface first; nulling the field afterwards makes any later ?. call on it a no-op.
            simplePlayer?.clearVideoSurface()
            simplePlayer?.release()
            simplePlayer = null
        })
    }

    override fun onTransferInitializing(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean
    ) {
        """
            TRANSFER INITIALIZING
            SOURCE: $source,
            DATA_SPEC: $dataSpec,
            IS_NETWORK: $isNetwork
        """.trimIndent().let { println(it) }
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        """
            TRANSFER START
            SOURCE: $source,
            DATA_SPEC: $dataSpec,
            IS_NETWORK: $isNetwork
        """.trimIndent().let { println(it) }
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        """
            TRANSFER END
            SOURCE: $source,
            DATA_SPEC: $dataSpec,
            IS_NETWORK: $isNetwork
        """.trimIndent().let { println(it) }
    }

    /**
     * Runs as chunks of media data arrive, so it can print many times during one transfer.
     */
    override fun onBytesTransferred(
        source: DataSource,
        dataSpec: DataSpec,
        isNetwork: Boolean,
        bytesTransferred: Int
    ) {
        """
            BYTES TRANSFERRED
            SOURCE: $source,
            DATA_SPEC: $dataSpec,
            IS_NETWORK: $isNetwork
        """.trimIndent().let { println(it) }
    }
}
