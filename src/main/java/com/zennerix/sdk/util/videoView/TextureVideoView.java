/*
 * Feeds a MediaPlayer's output into this TextureView's SurfaceTexture, whichever of the two is
 * ready first. setVideoPath attaches a surface that is already available, and the surface listener
 * attaches one that appears later. isPrepared and startWhenPrepared together decide whether start
 * plays now or once preparation ends. stopPlayback releases the player and clears both flags, so
 * each new path starts from scratch.
 */
package com.zennerix.sdk.util.videoView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video with a MediaPlayer onto this view's surface once the surface is there. start()
 * asked before the player is prepared starts playback as soon as it is.
 */
public class TextureVideoView extends TextureView {
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private boolean isPrepared = false;
    /**
     * The caller's last request to play: set by start and cleared by pause and stopPlayback, so a
     * pause before preparation keeps the video from starting.
     */
    private boolean startWhenPrepared = false;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    // The player has nothing to draw on until this point, so a new Surface wraps
                    // the texture each time it becomes available.
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mediaPlayer != null) {
                    // Detaches the player before the texture goes; returning true lets the
                    // TextureView release the SurfaceTexture.
                    mediaPlayer.setSurface(null);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    public void setVideoPath(String path) {
        // Releasing the earlier player also clears any start request, so start must be called
        // again after a new path.
        stopPlayback();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                // The listener runs before the automatic start, so it sees the prepared player
                // before playback begins.
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            if (isAvailable()) {
                mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("BXM SDK", "video open failed: " + path, e);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void start() {
        startWhenPrepared = true;
        if (isPrepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        // isPlaying is checked only once prepared, keeping the call off an unprepared player.
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        start();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPrepared = false;
        startWhenPrepared = false;
    }

    /**
     * @param isMute true静音，false恢复声音
     */
    public void setSound(boolean isMute) {
        if (mediaPlayer != null) {
            float volume = isMute ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
