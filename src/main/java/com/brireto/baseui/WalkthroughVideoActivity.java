/*
 * Plays a bundled walkthrough video with playback controls and shows a non-cancelable loading
 * dialog until the player is prepared. The playback position is saved when state is saved and
 * restored before onResume. onResume hands it to a fresh MediaPreparedListener, which dismisses
 * the dialog and then either starts from the beginning or seeks to the saved point and stays
 * paused.
 */
package com.brireto.baseui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brireto.R;

import java.lang.ref.WeakReference;

public class WalkthroughVideoActivity extends Activity {


	private VideoView mVideoView;
	private ProgressDialog mProgressDialog;
	private MediaPreparedListener mListener;
	private MediaController mVidController;

	/**
	 * Milliseconds into the video; it stays 0 on a fresh launch.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough_video);

		mVideoView = findViewById(R.id.video_view);
		String uriPath = "android.resource://com.brireto/raw/inappflow_small";
		Uri uri = Uri.parse(uriPath);
		mVideoView.setVideoURI(uri);

		if (mVidController == null) {
			mVidController = new MediaController(this);
		}
		mVideoView.setMediaController(mVidController);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mVideoView.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Created here rather than in onCreate so it picks up the position that
		// onRestoreInstanceState, which runs earlier, has just set.
		mListener = new MediaPreparedListener(mVideoView, mProgressDialog,position);
		mVideoView.setOnPreparedListener(mListener);

	}

	@Override
	protected void onPause() {
		super.onPause();
		mListener = null;
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current playback position and pauses playback.
		outState.putInt("Position", mVideoView.getCurrentPosition());
		mVideoView.pause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		position = savedInstanceState.getInt("Position", 0);
		mVideoView.seekTo(position);
	}

	/**
	 * Static and holding only weak references, so a pending prepare callback does not keep the
	 * view or the dialog from being collected.
	 */
	public static class MediaPreparedListener implements MediaPlayer.OnPreparedListener {

		private WeakReference<VideoView> mVidView;
		private WeakReference<ProgressDialog> pd;
		private int position;

		public MediaPreparedListener(VideoView vidView, ProgressDialog pd,int position) {
			this.mVidView = new WeakReference<VideoView>(vidView);
			this.pd = new WeakReference<ProgressDialog>(pd);
			this.position = position;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			if(this.pd.get() != null) {
				this.pd.get().dismiss();
			}
			if(this.mVidView.get() != null) {
				this.mVidView.get().seekTo(position);

				// A saved position of, say, 12000 ms seeks there and leaves playback paused for
				// the user to resume through the controller; 0 starts playing at once.
				if(position == 0) {
					this.mVidView.get().start();
				} else {
					this.mVidView.get().pause();
				}
			}
		}

	}

}
