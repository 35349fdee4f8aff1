/*
 * Shows one embedded media item as a view. A source that decodes to an .mp3, .wav, .aiff or .caf
 * URL plays through a MyMediaPlayerController child. Any other source plays through a MediaPlayer
 * that draws onto a TextureView. A main-thread setPlaying(true) goes to triggerAction, then
 * setupAndStart, which asks VideoUrlCache for the decoded URL; its callback builds the player and
 * calls prepareAsync, and onPrepared starts playback. applyStateToChildrenVisibility turns the
 * hidden, playing and prepared flags into the visibility of the placeholder, play button, texture
 * and progress bar. Calls to setPlaying or setHidden from other threads are queued as Messages and
 * replayed after the next onLayout, and a local broadcast stops this object when another one
 * reports that it is playing.
 */
package it.quariza.objects.videoembedded;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import it.quariza.R;
import it.quariza.objects.BaseObject;
import it.quariza.objects.LegacyFullscreenVideoActivity;
import it.quariza.objects.MediaObject;
import it.quariza.objects.ObjectEvents;
import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.OnLineDialogManager;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

public class VideoObject extends MediaObject
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MyMediaController.OnMediaControllerInteractionListener,
        MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener, Handler.Callback, MediaPlayer.OnSeekCompleteListener {

    private static final boolean DISPLAY_MEDIACONTROLLER_VALUE = false;
    /**
     * Bound to the main looper with this object as its callback, so queued SETPLAYING and
     * SETHIDDEN messages run handleMessage on the UI thread.
     */
    private final Handler uiHandler;
    /**
     * Holds messages built by setPlaying or setHidden when those are called off the main thread.
     * They wait here until onLayout calls applyPendingStateChanges, and close discards them.
     */
    private ConcurrentLinkedDeque<Message> pendingStateChanges;

    /**
     * When true, a tap on the video toggles play and pause, and onPrepared builds no
     * MediaController. When false, a tap shows or hides the controller instead.
     */
    protected boolean hideControls = false;

    private MediaController mediaController;
    private TextureView videoTexture;
    private SurfaceTexture videoSurfaceTexture;
    private Surface videoSurface;

    protected ImageButton playButton;
    private MediaPlayer videoPlayer;
    private ProgressBar progressBar;
    private MyMediaPlayerController audioPlayer;

    protected ImageView defaultPlaceHolderBackground;

    /**
     * When set and media is playing, pauseVideo stops and hides the object instead of pausing it.
     */
    protected boolean clickToSkip = false;

    protected boolean isInPause = false;

    /**
     * The movie size reported by the player. It is 0 until onVideoSizeChanged and is reset to 0 by
     * cleanOutVideoPlayer; videoSetupSize replaces a 0 with a 16x9 ratio.
     */
    private int movieWidth = 0;
    private int movieHeight = 0;
    private String obj_id;
    /**
     * The decode task from VideoUrlCache. setupAndStart drops it if it is cancelled or unfinished;
     * if it is finished and kept, setupAndStart reuses the already decoded src without decoding
     * again.
     */
    private AsyncTask<?, ?, ?> decodeTask;

    private int mVideoLoop = 0;
    private boolean urlDecoded = false;
    /**
     * Set by the decode callback when the decoded URL ends in an audio extension. It sends close,
     * pause, stop, onLayout and isMediaPlaying down the audio path instead of the video path.
     */
    private boolean have_to_hide_video = false;
    /**
     * Set by setHidden(true). pauseVideo then restarts through setPlaying(true) instead of
     * resuming the stopped player.
     */
    boolean play_from_start = false;
    private List<String> placeholders;
    /**
     * True only from a matching onPrepared until close, stop, end of playback or destruction of
     * the surface. applyStateToChildrenVisibility uses it to show the progress bar while playing
     * but not yet prepared.
     */
    private boolean isVideoPlayerPrepared;
    private BroadcastReceiver broadCastReceiver;
    protected Drawable playDrawable;
    /**
     * Message codes handled by handleMessage. arg1 carries the boolean as 1 or 0.
     */
    private static final int SETHIDDEN = 240;
    private static final int SETPLAYING = 241;

    public VideoObject(
            List<String> placeholders,
            String src,
            String basePath,
            Map<String, BaseObject> targets,
            boolean hideControls,
            Context context,
            boolean playing,
            boolean hidden,
            String obj_id) {

        super(placeholders, src, basePath, targets, context, playing, hidden);
        Utils.setId(this);
        // Created before any state change can be queued, because setPlaying and setHidden build
        // their messages on this handler.
        uiHandler = new Handler(Looper.getMainLooper(), this);
        pendingStateChanges = new ConcurrentLinkedDeque<>();
        this.obj_id = obj_id;
        // Must be assigned before setupChildren, which reads it through hasOnlyDefaultPlaceHolder
        // to decide whether the play button gets an image.
        this.placeholders = placeholders;
        setHideControls(hideControls);
        isVideoPlayerPrepared = false;
        setupChildren();

    }

    @Override
    protected void onAttachedToWindow() {
        // A new receiver is made on each attach and unregistered on detach. Detaching also calls
        // close, so a detached view keeps no player.
        broadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceive(context, intent);
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(broadCastReceiver,
                new IntentFilter(MEDIA_OBJECT_PLAYING));
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(broadCastReceiver);
        broadCastReceiver = null;
        close();
        super.onDetachedFromWindow();
    }

    /**
     * setPlaying(true) and onPrepared call tellImPlaying with this view's id. An intent with any
     * other id stops this object, and an intent without the extra counts as id 0.
     */
    private void onBroadcastReceive(Context context, Intent intent){
        if(MEDIA_OBJECT_PLAYING.equals(intent.getAction())){
            int whoIsPlaying = intent.getIntExtra(MEDIA_OBJECT_ID, 0);
            if(getId()!=whoIsPlaying){
                stop();
            }
        }
    }

    private void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }


    @NonNull
    private ImageButton createPlayButton() {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setSoundEffectsEnabled(false);
        imageButton.layout(0, 0, getWidth(), getHeight());
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Utils.setId(imageButton);
        return imageButton;
    }

    @NonNull
    private ImageView createDefaultPlaceHolderBackground() {
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.playvideo);
        ColorDrawable defaultColorDrawable = AppSettingsManager
                .getInstance(getContext())
                .getColorDrawableForKey("default_video_placeholder_background_color");

        ImageView placeHolder = new ImageView(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            placeHolder.setBackground(defaultColorDrawable);
        }else {
            placeHolder.setBackgroundDrawable(defaultColorDrawable);
        }
        placeHolder.layout(0, 0, getWidth(), getHeight());
        placeHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        placeHolder.setImageDrawable(defaultDrawable);
        placeHolder.setVisibility(View.GONE);
        Utils.setId(placeHolder);
        return placeHolder;
    }

    /**
     * Starts GONE. onLayout gives it its real centered bounds, and applyStateToChildrenVisibility
     * shows it only while playing but not yet prepared.
     */
    private ProgressBar createProgress() {
        ProgressBar progress = new ProgressBar(getContext());
        progress.layout(0, 0, getWidth(), getHeight());
        progress.setVisibility(View.GONE);
        progress.bringToFront();
        Utils.setId(progress);

        return progress;
    }


    public boolean clickToSkip() {
        return this.clickToSkip;
    }


    private synchronized MyMediaPlayerController getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * Sets isVideoPlayerPrepared to false first, so that visibility updates made during teardown
     * do not treat the old player as ready.
     */
    @Override
    public void close() {
        debugLog("PXB", "VideoObject("+getId()+").close()");
        isVideoPlayerPrepared = false;
        // Audio path: stops the controller and takes it out of the hierarchy. Video path:
        // setPlaying(false) stops and releases the player and removes the texture.
        if (have_to_hide_video) {
            getAudioPlayer().stopPlayback();
            try {
                removeView(getAudioPlayer());
            } catch (Exception e) {
            }
        } else if (getVideoPlayer() != null) {
            setPlaying(false);
        }
        hideMediaController();
        isInPause = false;
        // Drops queued state changes so that a later onLayout cannot replay them against a closed
        // object.
        pendingStateChanges.clear();
        super.close();
    }

    /**
     * Resets and then releases the player and drops the controller and the texture. It also zeroes
     * the movie size, so the next video takes its size from its own onVideoSizeChanged.
     */
    private void cleanOutVideoPlayer() {
        debugLog("PXB","cleanOutVideoPlayer("+getId()+")");
        if (getVideoPlayer() != null) {
            getVideoPlayer().reset();
            getVideoPlayer().release();
            setVideoPlayer(null);
        }
        if (mediaController != null) {
            mediaController.hide();
            mediaController = null;
        }
        cleanoutVideoTexture();
        movieHeight = 0;
        movieWidth = 0;
    }

    private void stopVideoPlayer() {
        if (getVideoPlayer() != null && getVideoPlayer().isPlaying()) {
            getVideoPlayer().stop();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // update/construct the surface
        videoSurfaceTexture = surface;
        videoSurface = new Surface(surface);
        debugLog("PXB", "onSurfaceTextureAvailable: did create surface");
        if(getVideoPlayer() != null) {
            getVideoPlayer().setSurface(videoSurface);
            debugLog("PXB", "new surface attached to MediaPlayer");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        debugLog("PXB", "onSurfaceTextureDestroyed");
        if(surface == videoSurfaceTexture) {
            videoSurfaceTexture = null;
            isVideoPlayerPrepared = false;
            if(getVideoPlayer() != null) {
                getVideoPlayer().setSurface(null);
            }
            videoSurface.release();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        debugLog("PXB", "onBufferingUpdate("+mp.hashCode()+"): " +percent+"%");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        debugLog("PXB", "onVideoSizeChanged:" + width + ":" + height);
        videoSetupSize(mp);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp){
        if(mp.getCurrentPosition() >= mp.getDuration()) {
            onVideoReachedEnd();
        }
    }

    /**
     * When getMediaInLoop() is 1, the prepared player restarts without being prepared again.
     * Otherwise the object reports the finished playback and setPlaying(false) tears the player
     * down.
     */
    private void  onVideoReachedEnd() {
        if (this.getMediaInLoop() != 1) {
            isVideoPlayerPrepared = false;
            onPlaybackFinished();
            setPlaying(false);
        } else {
            startVideoPlayer();
            applyStateToChildrenVisibility();
        }

    }

    public MediaPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public void setVideoPlayer(MediaPlayer mp) {
        this.videoPlayer = mp;
    }

    public interface ReadyDelegate {
        void ready();
        void pre();
    }

    private AsyncTask<?, ?, ?> decodeUrlTask(String obj_id, String source, final ReadyDelegate readyDelegate ){
        // The delegate replaces src with the decoded URL and updates resourceUri only when that
        // URL is not null. It then chooses the audio or video path by extension: for example,
        // "…/track.mp3" takes the audio path and "…/clip.mp4" the video path. The delegate finally
        // calls readyDelegate.ready().
        return VideoUrlCache.getInstance(getContext()).getDecodedUrl(obj_id, source, new VideoUrlCache.Delegate() {

            @Override
            public void preAction() {
                readyDelegate.pre();
            }

            @Override
            public void triggerAction(String decodedUrl) {
                src = decodedUrl;
                if (src != null){
                    resourceUri = Uri.parse(src);
                }
                have_to_hide_video = src != null && (src.endsWith(".mp3") || src.endsWith(".wav") || src.endsWith(".aiff") || src.endsWith(".caf"));
                urlDecoded = true;
                readyDelegate.ready();
            }
        });
    }

    /**
     * Get scaled rect relative to containerWidth and containerHeight
     * @param maxWidth container width
     * @param maxHeight container height
     * @return scaled rect
     */
    private Rect getCorrectAspectRectForMovie(int maxWidth, int maxHeight, int pMovieWidth, int pMovieHeight){
        Point newDimensions = Utils.RectUtils.getScaledSizeToFillContainerSize(new Point(maxWidth, maxHeight), new Point(pMovieWidth, pMovieHeight));

        Rect rect = null;
        if (newDimensions != null) {
            rect = new Rect(0, 0, newDimensions.x, newDimensions.y);
            Utils.RectUtils.setCenter(rect, Math.round(maxWidth / 2.0f), Math.round(maxHeight/ 2.0f));
        }
        return rect;
    }

    private View getVideoView() {
        return videoTexture;
    }

    public boolean hideControls() {
        return hideControls;
    }

    /**
     * Adds the audio controller as a child the full size of this view, then hands it the decoded
     * src and the delegate that reacts to preparing and completing.
     */
    private void initAudioStreaming(final MyMediaPlayerController.MyMediaPlayerControllerDelegate delegate) {
        addView(getAudioPlayer());
        getAudioPlayer().layout(0, 0, getWidth(), getHeight());
        getAudioPlayer().setup(src, delegate);
    }

    private void audioAppear() {
        getAudioPlayer().showMediaController();
    }

    @Override
    public void onAppear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onAppear(visibilityChange);
        applyStateToChildrenVisibility();
    }


    @Override
    public void onClick(View v) {
        if (v == playButton) {
            playToggle();
        } else {
            if (v == videoTexture) {
                if (hideControls) {
                    playToggle();
                } else {
                    toggleMediaController();
                }
            }
            super.onClick(v);
        }

    }

    /**
     * Pausing goes through pause(), which acts only on video. Starting goes through
     * setPlaying(true) and therefore through a full decode and prepare.
     */
    private void playToggle() {
        if (playing()) {
            pause();
        }else {
            setPlaying(true);
        }
    }

    void toggleMediaController() {
        if (mediaController !=null) {
            if (mediaController.isShowing()){
                mediaController.hide();
            }else {
                mediaController.show();
            }
        }
    }

    @Override
    public void onDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onDisappear(visibilityChange);
        try {
            stop();
        } catch (Exception ex) {
            // Ignore
        }
    }

    void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * The placeholder is added before the play button, so the button draws above it. The button
     * gets the play image only when the object is not initially hidden and has no custom
     * placeholders; otherwise it stays a transparent tap target.
     */
    void setupChildren(){
        debugLog("PXB" ,"videoObject willCreateChildren");
        defaultPlaceHolderBackground = createDefaultPlaceHolderBackground();
        addView(defaultPlaceHolderBackground);

        playButton = createPlayButton();
        playButton.setOnClickListener(this);
        addView(playButton);

        if (!initialHiddenState && hasOnlyDefaultPlaceHolder()) {
            playDrawable = getResources().getDrawable(R.drawable.playvideo);
            playButton.setImageDrawable(playDrawable);
        } else {
            playButton.setImageDrawable(null);
        }
    }

    /**
     * The texture starts invisible with zero bounds. layoutVideo or videoSetupSize gives it its
     * real bounds once the view and movie sizes are known.
     */
    private void setupVideoTexture() {
        debugLog("PXB", "setupVideoTexture("+getId()+")");
        videoTexture = new TextureView(getContext());
        Utils.setId(videoTexture);
        setVideoTextureVisibility(INVISIBLE);
        addView(videoTexture);
        videoTexture.setSurfaceTextureListener(this);
        videoTexture.setOnClickListener(this);
        videoTexture.layout(0, 0, 0, 0);
    }

    /**
     * The Surface is released here only if onSurfaceTextureDestroyed has not already cleared
     * videoSurfaceTexture and released it.
     */
    private void cleanoutVideoTexture(){
        if(videoTexture != null) {
            videoTexture.setSurfaceTextureListener(null);
            videoTexture.setOnClickListener(null);
            removeView(videoTexture);
            videoTexture = null;
            if(videoSurfaceTexture != null) {
                videoSurfaceTexture = null;
                videoSurface.release();
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (audioPlayer == null) audioPlayer = new MyMediaPlayerController(getContext());
        if (progressBar == null) {
            progressBar = createProgress();
            addView(progressBar);
        }
        defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());
        if (playButton != null) {
            playButton.layout(0, 0, getWidth(), getHeight());
        }
        if (!have_to_hide_video) {
            layoutVideo(changed, left, top, right, bottom);
        }else{
            layoutAudio(changed, left, top, right, bottom);
        }
        // The progress bar takes a third of each dimension, centered. For example, a 900x600 view
        // gives a 300x200 bar at (300, 200).
        int barWidth = getWidth() / 3;
        int barHeight = getHeight() / 3;
        int barLeft = getWidth() / 2 - barWidth / 2;
        int barTop = getHeight() / 2 - barHeight / 2;
        progressBar.layout(barLeft, barTop, barLeft + barWidth, barTop + barHeight);
        // Replayed last, so that queued state changes act on children that have just been laid
        // out.
        applyPendingStateChanges();
    }

    /**
     * Sends every queued message to the main-thread handler, then empties the queue.
     * pushPendingStateChange locks the same monitor, so no message can be added between the send
     * loop and the clear and then lost.
     */
    private void applyPendingStateChanges() {
        if(!pendingStateChanges.isEmpty()) {
            synchronized (pendingStateChanges) {
                for(Iterator<Message> messageIterator = pendingStateChanges.iterator(); messageIterator.hasNext();) {
                    uiHandler.sendMessage(messageIterator.next());
                }
                pendingStateChanges.clear();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SETPLAYING:
                setPlaying(msg.arg1 == 1);
                break;
            case SETHIDDEN:
                setHidden(msg.arg1 == 1);
            break;

        }
        return false;
    }

    /**
     * Sizes the texture from the movie size known so far, then brings the texture, play button and
     * progress bar to the front in that order.
     */
    private void layoutVideo(boolean changed, int left, int top, int right, int bottom)
    {
     if (videoTexture != null){
        Rect videoRect = getCorrectAspectRectForMovie(right - left, bottom - top, movieWidth, movieHeight);
        getVideoView().layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
        getVideoView().requestFocus();
        bringVideoViewToFront();
        }

    }

    private void bringVideoViewToFront() {
        bringChildToFront(getVideoView());
        bringChildToFront(playButton);
        bringChildToFront(progressBar);
    }

    private void layoutAudio(boolean changed, int left, int top, int right, int bottom)
    {
        getAudioPlayer().layout(0, 0, getWidth(), getHeight());

        try {
            bringChildToFront(getAudioPlayer());
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * A playing video with clickToSkip is stopped and hidden. A playing video with controls only
     * shows the controller. A playing video without controls is paused and shows the play image. A
     * video that is not playing restarts through setPlaying(true) if it was hidden, and otherwise
     * resumes the existing player.
     */
    private void pauseVideo() {

        if (getVideoView() != null) {
            if (isMediaPlaying() && clickToSkip()) {
                setPlaying(false);
                setHidden(true);
            } else if (isMediaPlaying()) {
                if (!hideControls) {
                    if (mediaController != null) {
                        mediaController.show();
                    }
                } else {
                    getVideoPlayer().pause();
                    isInPause = true;
                    if(playButton != null && playDrawable != null) {
                        playButton.setImageDrawable(playDrawable);
                    }
                }
            } else {
                if (play_from_start) {
                    setPlaying(true);
                } else {
                    startVideoPlayer();
                }
                hideDefaultImages();
                play_from_start = false;
                isInPause = false;
                playButton.setImageDrawable(null);
            }
        }
    }

    private void startVideoPlayer() {
        if (getVideoPlayer() != null) {
            getVideoPlayer().start();
            debugLog("PXB", "mediaPlayer  start:("+getId()+")");
        }
    }

    /**
     * With clickToSkip set and media playing, this only stops. Otherwise it pauses the audio
     * controller and sets isInPause.
     */
    private void pauseAudio() {

        if (isMediaPlaying() && clickToSkip()) {
            setPlaying(false);
        } else {
            getAudioPlayer().pause();
            isInPause = true;
            if(playButton != null && playDrawable !=null) {
                playButton.setImageDrawable(playDrawable);
            } else {
                getAudioPlayer().start();
                isInPause = false;
                playButton.setImageDrawable(null);
            }

        }
    }

    /**
     * Audio objects ignore this call; only the video path pauses.
     */
    public void pause() {
        if (!have_to_hide_video) {
            pauseVideo();
        }
    }

    @Override
    public boolean playing() {
        return super.playing();
    }

    /**
     * Asks whichever player matches the current path. The video answer is false when either the
     * texture or the player is missing.
     */
    public boolean isMediaPlaying() {
        boolean r = false;
        if (have_to_hide_video) {
            r = getAudioPlayer().isPlaying();
        } else {
            if ((getVideoView() != null && getVideoPlayer() != null)) {
                r = getVideoPlayer().isPlaying();
            }
        }
        return r;
    }

    public void setClickToSkip(boolean clickToSkip) {
        this.clickToSkip = clickToSkip;
    }

    @Override
    public void setContentMode(FadeImageView.FadeImageViewContentMode p_contentMode) {
        if (hasOnlyDefaultPlaceHolder()) {
            super.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeOriginal);
        }else {
            super.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio);
        }

    }

    public void setHideControls(boolean hideControls) {
        this.hideControls = hideControls;
    }

    @Override
    public void setPlaying(final boolean playing) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Message msg = Message.obtain(uiHandler, SETPLAYING, (playing)? 1 : 0, 0);
            pushPendingStateChange(msg);
        } else {
            debugLog("PXB", "VideoObject("+getId()+").setPlaying(" + playing + ")");
            super.setPlaying(playing);
            if (playing) {
                try {
                    tellImPlaying(getId());
                    setHidden(false);
                    if (OnLineDialogManager.isAnUrl(resourceUri) && !Utils.Device.isOnline(getContext())) {
                        OnLineDialogManager.showOffLineToast(getContext());
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    triggerAction();
                }
            } else {
                // Stopping makes an initially hidden object hidden again, then stops and fully
                // releases the player and texture.
                if(initialHiddenState()) {
                    setHidden(true);
                }
                isVideoPlayerPrepared = false;
                isInPause = false;
                stopVideo();
                cleanOutVideoPlayer();
            }
            applyStateToChildrenVisibility();
        }
    }

    private void pushPendingStateChange(Message msg) {
        synchronized (pendingStateChanges) {
            pendingStateChanges.add(msg);
        }
    }

    /**
     * Cancels and drops a decode task that is cancelled or still running. A finished task is kept,
     * and its decoded src is reused by calling ready directly. Otherwise a new decode starts, and
     * ready arrives through the cache delegate.
     */
    private void setupAndStart(final boolean shouldStart) {

        if (decodeTask != null && (decodeTask.isCancelled() || decodeTask.getStatus() != AsyncTask.Status.FINISHED) ){
            decodeTask.cancel(true);
            decodeTask = null;
        }
        ReadyDelegate readyDelegate = new ReadyDelegate() {
            @Override
            public void ready() {
                if (have_to_hide_video) {
                    setupAndStartAudio(shouldStart);
                } else {
                    setupAndStartVideo(shouldStart);
                }
            }

            @Override
            public void pre() {
            }
        };
        if (decodeTask == null) {
            decodeTask = decodeUrlTask(obj_id, src, readyDelegate);
        } else {
            readyDelegate.ready();
        }
    }

    private void setupAndStartAudio(final boolean shouldStart) {
        // preparing clears the paused flag and hides the default images, the progress bar and the
        // play button. completing restarts the audio when getMediaInLoop() is 1 and reports
        // finished playback otherwise.
        MyMediaPlayerController.MyMediaPlayerControllerDelegate myMediaPlayerControllerDelegate = new MyMediaPlayerController.MyMediaPlayerControllerDelegate() {

            @Override
            public void preparing(MediaPlayer mp) {
                isInPause =false;
                hideDefaultImages();
                try {
                    dismissProgress();
                    hidePlayButton();
                } catch (Exception ex) {
                    // Ignore
                }
            }

            @Override
            public void completing() {
                if (getMediaInLoop() != 1) {
                    onPlaybackFinished();
                } else {
                    getAudioPlayer().start();
                }
            }
        };

        initAudioStreaming(myMediaPlayerControllerDelegate);
        if(shouldStart) {
            getAudioPlayer().setVisibility(VISIBLE);
            audioAppear();
            bringChildToFront(getAudioPlayer());
            showPlayButtonOnTop();
        }
    }

    /**
     * Builds a player only when none exists, start was requested and a URI is known. That is why
     * triggerAction closes first.
     */
    private void setupAndStartVideo(boolean shouldStart) {

        if (getVideoPlayer() == null && shouldStart && resourceUri != null) {

                try {
                    // The texture and listeners are set up before setDataSource and prepareAsync,
                    // so that the size, prepared and error callbacks reach this object. A failure
                    // in setDataSource closes the object.
                    setVideoPlayer(new MediaPlayer());
                    setupVideoTexture();
                    bringVideoViewToFront();
                    attachVideoListeners();
                    getVideoPlayer().setDataSource(resourceUri.toString());
                    getVideoPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
                    getVideoPlayer().prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                }
        }
    }

    private void setVideoTextureVisibility(int visibility) {
        if(videoTexture != null) {
            videoTexture.setVisibility(visibility);
        }
    }

    /**
     * Connects every callback of the current player to this object; detachVideoListeners below is
     * its exact inverse.
     */
    private void attachVideoListeners() {
        if(getVideoPlayer() != null) {
            getVideoPlayer().setOnPreparedListener(this);
            getVideoPlayer().setOnBufferingUpdateListener(this);
            getVideoPlayer().setOnCompletionListener(this);
            getVideoPlayer().setOnVideoSizeChangedListener(this);
            getVideoPlayer().setOnErrorListener(this);
            getVideoPlayer().setOnSeekCompleteListener(this);
        }
    }

    private void detachVideoListeners() {
        if(getVideoPlayer() != null) {
            getVideoPlayer().setOnPreparedListener(null);
            getVideoPlayer().setOnBufferingUpdateListener(null);
            getVideoPlayer().setOnCompletionListener(null);
            getVideoPlayer().setOnVideoSizeChangedListener(null);
            getVideoPlayer().setOnErrorListener(null);
            getVideoPlayer().setOnSeekCompleteListener(null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        debugLog("PXB", String.format("mediaPlayer Error (%d : %d)", what, extra));
        close();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        tellImPlaying(getId());
        if (getVideoPlayer() != mp) {
            debugLog("PXB", "onPrepared:("+getId()+") ZOMBIE");
        }else {
            requestLayout();
            debugLog("PXB", "onPrepared:("+getId()+")");
            isVideoPlayerPrepared = true;
            isInPause = false;
            hideDefaultImages();
            if (!hideControls) {
                if (mediaController == null) {
                    mediaController = new MyMediaController(getContext());
                    ((MyMediaController) mediaController).setListener(this);
                    attachMediaController();
                }
                mediaController.setAnchorView(getVideoView());
            }
            startVideoPlayer();
            applyStateToChildrenVisibility();
        }
    }

    /**
     * Needs both a player and a controller. The adapter reads the current player on each call and
     * returns 0 or false when there is none. Buffer percentage is always reported as 0. The
     * controller is enabled only while this object is playing and not hidden.
     */
    private void attachMediaController() {
        if(getVideoPlayer() == null || mediaController == null) {
            return;
        }
        mediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {

            public void start() {
                if(getVideoPlayer() != null) {
                    getVideoPlayer().start();
                }
            }

            public void pause() {
                if(getVideoPlayer() != null) {
                    getVideoPlayer().pause();
                }
            }

            public int getDuration() {
                return getVideoPlayer() == null ? 0 : getVideoPlayer().getDuration();
            }

            public int getCurrentPosition() {
                return getVideoPlayer() == null ? 0 : getVideoPlayer().getCurrentPosition();
            }

            public void seekTo(int pos) {
                if(getVideoPlayer() != null) {
                    getVideoPlayer().seekTo(pos);
                }
            }

            public boolean isPlaying() { return getVideoPlayer() == null ? false : getVideoPlayer().isPlaying(); }

            public int getBufferPercentage() {
                return 0;
            }

            public boolean canPause() {
                return true;
            }

            public boolean canSeekBackward() {
                return true;
            }

            public boolean canSeekForward() {
                return true;
            }

            public int getAudioSessionId() {
                return  getVideoPlayer() == null ? 0 : getVideoPlayer().getAudioSessionId();
            }
        });
        mediaController.setAnchorView(videoTexture);
        mediaController.setEnabled(isInPlaybackState());
    }

    private boolean isInPlaybackState() {
        return playing() && !hidden();
    }

    @Override
    public void onRequestFullScreen() {
        Intent intent = new Intent(getContext(), LegacyFullscreenVideoActivity.class);
        intent.putExtra(LegacyFullscreenVideoActivity.CLICKTOSKIP_INTENT_KEY, false);
        intent.putExtra(LegacyFullscreenVideoActivity.RESOURCEURI_INTENT_KEY, src);
        intent.putExtra(LegacyFullscreenVideoActivity.CURRENTPOSITION_INTENT_KEY, getVideoPlayer().getCurrentPosition());
        intent.putExtra(LegacyFullscreenVideoActivity.FROMEMBEDDED_INTENT_KEY, true);
        close();

        getContext().startActivity(intent);
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        debugLog("PXB", "onCompletion");
        if (!hidden()){
            onVideoReachedEnd();
        }
    }

    /**
     * Listeners are detached before stopping, so this player sends no further callbacks to the
     * object during teardown.
     */
    private void stopVideo() {
        detachVideoListeners();
        stopVideoPlayer();
        debugLog("STOP", "video in stop");
    }

    /**
     * Calls super.setPlaying directly, skipping this class's thread check and video teardown.
     */
    private void stopAudio() {
        super.setPlaying(false);
        getAudioPlayer().stopPlayback();
        debugLog("STOP", "audio in stop");
        try {
            removeView(getAudioPlayer());
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Any exception inside the try silently skips the remaining steps. Visibility is updated in
     * every case.
     */
    public void stop() {
        try {
            decodeTask.cancel(true);
            if (have_to_hide_video) {
                stopAudio();
            } else {
                setPlaying(false);
                removeView(mediaController);
            }
            isVideoPlayerPrepared = false;
        } catch (Exception e) {
        }
        applyStateToChildrenVisibility();
    }

    @Override
    public void setHidden(final boolean hidden) {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Message msg = Message.obtain(uiHandler, SETHIDDEN, (hidden)? 1 : 0, 0);
            pushPendingStateChange(msg);
        } else {
            super.setHidden(hidden);
            if(hidden) {
                play_from_start = true;
                stopVideoPlayer();
            }
            applyStateToChildrenVisibility();
        }

    }

    /**
     * close tears down any earlier player first, because setupAndStartVideo only builds a new
     * MediaPlayer when getVideoPlayer() is null. The playing state that its setPlaying(false)
     * cleared is set again.
     */
    private void triggerAction() {
        close();
        super.setPlaying(true);
        setHidden(false);
        // Setup errors that throw IllegalStateException are printed. The visibility update after
        // them still runs.
        sendAnalytics();
        try {
            setupAndStart(true);
        } catch (java.lang.IllegalStateException ex) {
            ex.printStackTrace();
        }
        applyStateToChildrenVisibility();
    }


    /**
     * A reported size of 0 in either dimension is replaced by 16x9. The texture is then fitted to
     * the current view size, and its layout is skipped when no rectangle can be computed.
     */
    private void videoSetupSize(MediaPlayer mp) {
        if (movieWidth != mp.getVideoWidth()) {
            movieWidth = mp.getVideoWidth();
        }
        if (movieHeight != mp.getVideoHeight()) {
            movieHeight = mp.getVideoHeight();
        }
        if (movieWidth == 0 || movieHeight == 0) {
            debugLog("PXB", "Missing video size ");
            movieWidth = 16;
            movieHeight = 9;
        }
        Rect videoRect = getCorrectAspectRectForMovie(getWidth(), getHeight(), movieWidth, movieHeight);

        if (videoRect != null) {
            getVideoView().layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
            getVideoView().requestLayout();
        }
    }

    /**
     * Returns the default placeholder only when there are no custom placeholders. Otherwise it
     * returns null, and the show and hide helpers do nothing.
     */
    View getPlaceHolder() {
        return hasOnlyDefaultPlaceHolder() ? defaultPlaceHolderBackground : null;
    }

    private boolean hasOnlyDefaultPlaceHolder() {
        return placeholders == null || placeholders.size() == 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        debugLog("PXB", "VideoObject onSaveInstanceState");
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.setHidden(hidden());
        ss.setPlaying(playing());

        close();

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        debugLog("PXB", "VideoObject onRestoreInstanceState:"+getId());
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Hidden is restored before playing. setPlaying(true) then unhides the object itself if
        // needed.
        setHidden(ss.isHidden());
        setPlaying(ss.isPlaying());
    }

    /**
     * Holds both flags as 1 or 0. writeToParcel and the Parcel constructor use the same order,
     * hidden then playing, and must stay in step.
     */
    static class SavedState extends BaseSavedState {
        int hidden;
        int playing;

        public int getHidden(){
            return hidden;
        }
        public void setHidden(int p_hidden){
            hidden = p_hidden;
        }
        public int getPlaying(){
            return playing;
        }
        public void setPlaying(int p_playing){
            playing = p_playing;
        }
        public void setHidden(boolean p_hidden){
            hidden = p_hidden ? 1 : 0;
        }
        public void setPlaying(boolean p_playing){
            playing = p_playing ? 1 : 0;
        }
        boolean isHidden() {
            return hidden == 1;
        }
        boolean isPlaying() {
            return playing == 1;
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            hidden = in.readInt();
            playing = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(hidden);
            out.writeInt(playing);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        debugLog("PXB", "VideoObject dispatchSaveInstanceState: " + getId());
        super.dispatchSaveInstanceState(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        debugLog("PXB", "VideoObject dispatchRestoreInstanceState");
        super.dispatchRestoreInstanceState(container);

    }

    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container){
        super.restoreHierarchyState(container);
    }

    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container){
        super.saveHierarchyState(container);
    }

    @Override
    public void setScale(double scale_) {
        if (scale_ != this.scale()){
            hideMediaController();
        }
        super.setScale(scale_);
    }
    @Override
    public void onActivityPause() {

    }


    /**
     * Off the main thread this only logs. In both hidden cases everything is hidden. When the
     * object is not playing, the default images are shown, with the play button unless the object
     * was initially hidden. While playing, the texture is visible, with the progress bar until the
     * player is prepared. Every branch hides the default placeholder.
     */
    public void applyStateToChildrenVisibility(){
        if(Looper.myLooper() != Looper.getMainLooper()) {
            debugLog("PXB", "WARNING: VideoObject.applyStateToChildrenVisibility() called from wrong thread");
        } else {
            if (hidden() && initialHiddenState) {
                hideDefaultPlaceHolder();
                hidePlayButton();
                setVideoTextureVisibility(INVISIBLE);
                dismissProgress();
            } else if (hidden()) {
                hideDefaultPlaceHolder();
                hidePlayButton();
                setVideoTextureVisibility(INVISIBLE);
                dismissProgress();
            } else if (!playing() && initialHiddenState) {
                hideDefaultPlaceHolder();
                hidePlayButton();
                setVideoTextureVisibility(INVISIBLE);
                dismissProgress();
                showDefaultImages();
            } else if (!playing()) {
                hideDefaultPlaceHolder();
                showPlayButtonOnTop();
                setVideoTextureVisibility(INVISIBLE);
                dismissProgress();
                showDefaultImages();
            } else if (playing() && !isVideoPlayerPrepared) {
                hideDefaultPlaceHolder();
                hidePlayButton();
                setVideoTextureVisibility(VISIBLE);
                showProgressOnTop();
            } else if (playing() && isVideoPlayerPrepared) {
                hideDefaultPlaceHolder();
                hidePlayButton();
                setVideoTextureVisibility(VISIBLE);
                dismissProgress();
            }
        }
    }

    private void hidePlayButton() {
        playButton.setVisibility(INVISIBLE);
    }

    /**
     * Brought to the front so the button stays tappable above the texture and the audio
     * controller.
     */
    private void showPlayButtonOnTop() {
        playButton.setVisibility(VISIBLE);
        bringChildToFront(playButton);
    }

    /**
     * Brought to the front so the progress bar draws above a texture that is visible but not yet
     * drawing.
     */
    private void showProgressOnTop() {
        progressBar.setVisibility(VISIBLE);
        bringChildToFront(progressBar);
    }

    private void dismissProgress() {
        progressBar.setVisibility(INVISIBLE);
    }

    private void showPlaceHolder() {
        View placeHolder = getPlaceHolder();
        if(placeHolder != null) {
            placeHolder.setVisibility(VISIBLE);
        }
    }

    private void hideDefaultPlaceHolder() {
        View placeHolder = getPlaceHolder();
        if (placeHolder != null) {
            placeHolder.setVisibility(View.GONE);
        }
    }

    private void hideMediaController() {
    if (mediaController !=null && mediaController.isShowing()){
        mediaController.hide();
    }
    }
}
