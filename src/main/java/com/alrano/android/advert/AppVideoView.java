/*
 * Wraps VideoView for a video ad: start() also posts the onStarted callback, and onPause and
 * onResume save the playback position and seek back to it before playing again. The MediaPlayer
 * field is only stored and handed back, and the skip time is read from the ad.
 */
package com.alrano.android.advert;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.alrano.android.module.AppAd;

/**
 * The video ad's player: keeps its position across pause and resume
 */
@SuppressLint("ViewConstructor")
public class AppVideoView extends VideoView {

	private final AppAd ad;
	private final Runnable onStarted;
	private int lastPausedPosition;
	private MediaPlayer mediaPlayer;

	public AppVideoView(Activity activity, AppAd ad, Runnable onStarted) {
		super(activity);
		this.ad = ad;
		this.onStarted = onStarted;
	}

	// runs onStarted once playback has started
	@Override
	public void start() {
		super.start();
		post(onStarted);
	}

	public void onPause() {
		// Read before pause() so that resume can seek back; paused at 12500 ms, onResume seeks to
		// 12500 and starts again.
		lastPausedPosition = getCurrentPosition();
		pause();
	}

	public void onResume() {
		seekTo(lastPausedPosition);
		// start() posts onStarted again, so the callback also runs on every resume.
		start();
	}

	public int getSkipAllowTime() {
		return ad.getAllowSkip();
	}

	public int getLastPausedPosition() {
		return lastPausedPosition;
	}

	public void setLastPausedPosition(int lastPausedPosition) {
		this.lastPausedPosition = lastPausedPosition;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
}
