/*
 * Plays one audio source at a time in a MediaPlayer and exposes that player to a standard
 * MediaController through the MediaPlayerControl methods. setup releases any earlier player,
 * prepares the new one asynchronously and starts it in onPrepared, then tells the delegate;
 * completion is passed on to the delegate too. Every control method tolerates a missing player, so
 * the controller keeps working after stopPlayback.
 */
package it.quariza.objects.videoembedded;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import it.quariza.utils.DLog;

import java.io.IOException;

/**
 * Audio player of a page object: a MediaPlayer with a MediaController anchored to this view. Tapping
 * the view shows the controls.
 */
public class MyMediaPlayerController extends FrameLayout implements MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public interface MyMediaPlayerControllerDelegate {
        /** Playback has started. */
        void preparing(MediaPlayer mp);
        void completing();
    }

    private static final String TAG = "MyMediaPlayerController";
    private final MediaController mController;
    /**
     * Null before the first setup and after stopPlayback.
     */
    private MediaPlayer mPlayer;
    private MyMediaPlayerControllerDelegate mDelegate;

    public MyMediaPlayerController(Context context) {
        super(context);
        mController = new MediaController(context);
        mController.setMediaPlayer(this);
        // Anchored to this view, so the controls appear over it when shown.
        mController.setAnchorView(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaController();
            }
        });
    }

    /**
     * Prepares the source and starts it once prepared.
     */
    public void setup(String src, MyMediaPlayerControllerDelegate delegate) {
        // Releases the previous player first, so an earlier source never keeps playing beside the
        // new one.
        stopPlayback();
        mDelegate = delegate;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        try {
            mPlayer.setDataSource(src);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught: the player then never prepares, and the delegate hears
            // nothing.
            DLog.e(TAG, "audio " + src + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced by a later setup are ignored.
        if (mp == mPlayer) {
            mp.start();
            mDelegate.preparing(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mPlayer) {
            mDelegate.completing();
        }
    }

    public void showMediaController() {
        mController.show();
    }

    public void stopPlayback() {
        mController.hide();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        // With no player the controller sees a zero-length, stopped track.
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayer != null) {
            mPlayer.seekTo(pos);
        }
    }

    @Override
    public int getBufferPercentage() {
        // Zero: the controls show no buffering progress.
        return 0;
    }

    @Override
    public boolean canPause() {
        // All three are true without checks; the control methods themselves do nothing when there
        // is no player.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }
}
