/*
 * Plays one video fullscreen in a VideoView placed in a RelativeLayout built in code. onCreate
 * reads the source, start position and flags from the Intent and calls setup. setup either builds
 * a new VideoView, resolving the URL through VideoUrlCache unless the video comes from an embedded
 * player, or reuses one retained across a configuration change. The activity is the player's own
 * listener: onPrepared seeks and starts, and onSeekComplete starts. Completion, a skip tap or a
 * back press while playing run playbackFinished, which tears the view down and posts
 * onPlaybackFinished to the object registered through setFullscreenVideoObject.
 */
package it.quariza.objects;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import it.quariza.objects.videoembedded.VideoUrlCache;
import it.quariza.reader.OnLineDialogManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeQuarizaApplication;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;

/**
 * Fullscreen video activity based on VideoView.
 */
@SuppressWarnings("deprecation")
public class LegacyFullscreenVideoActivity extends FullscreenObjectActivity 
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public static final String RESOURCEURI_INTENT_KEY = "resourceUri";
	public static final String FROMEMBEDDED_INTENT_KEY = "fromembedded";
	public static final String CURRENTPOSITION_INTENT_KEY = "currentPosition";
    public static final String CLICKTOSKIP_INTENT_KEY = "clickToSkip";
	public static final String FULLSCREENVIDEO_OBJECT_KEY = "fullScreenVideoObject";
	
	/**
	 * Static, so it can be set before the activity starts, and shared by all instances. Weak, so
	 * the activity does not keep the object alive. It is set to null after one finish
	 * notification, so each launch needs a new call to setFullscreenVideoObject.
	 */
	private static WeakReference<FullscreenVideoObject> videoObject = null;
	
	private boolean clickToSkip = false;
	
    private VideoView videoView;
    
    /**
     * True when onCreate recovered a VideoView from getLastCustomNonConfigurationInstance.
     */
    private boolean videoViewAlreadySet;

    private String uri;
    /**
     * Reset to false before each decode and set to true by the VideoUrlCache delegate once
     * resourceUri holds the resolved address.
     */
    boolean urlDecoded = false;
    private boolean fromEmbedded = false;
    /**
     * Start offset in milliseconds, taken from the Intent and overridden by saved state. For a
     * non-embedded video, 0 means no seek.
     */
    private int currentPosition = 0;
    ProgressBar progressBar;
    RelativeLayout rootLayout;

	
	 @Override
	    public String getPreferenceKeyForFreeRotation() {
	    	return "free_rotation_fullscreen_video";
	    }

	/**
	 * Resolves the URL through VideoUrlCache under the key "FULL_" + source. The delegate stores
	 * the result in resourceUri and sets urlDecoded, which setup waits on.
	 */
	private void decodeUrl(String source) {
		// The cache key is the source with a FULL_ prefix, for example clip.mp4 gives
		// FULL_clip.mp4. The second argument is the raw source to resolve.
		VideoUrlCache.getInstance(TreeQuarizaApplication.getReaderReferenceInstance()).getDecodedUrlFullScreen("FULL_" + source, source, new VideoUrlCache.Delegate() {

			@Override
			public void triggerAction(String decodedUrl) {
				resourceUri = Uri.parse(decodedUrl);
				urlDecoded = true;
			}

			@Override
			public void preAction() {

			}

		});
	}

	private Uri resourceUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.gc();
        
        // Paired with lockScreenSaver(false) in onStop.
        ReaderActivity.lockScreenSaver(true);
        
        
        
        
        try {
            super.onCreate(savedInstanceState);
            
            Intent intent = getIntent();
            if (intent != null) {
                // Missing extras fall back to false, null and 0. A null uri skips URL resolution
                // in setup, which leaves resourceUri null.
                clickToSkip = intent.getBooleanExtra(CLICKTOSKIP_INTENT_KEY, false);
                uri = intent.getStringExtra(RESOURCEURI_INTENT_KEY);
               
                
                currentPosition = intent.getIntExtra(CURRENTPOSITION_INTENT_KEY, 0);
                fromEmbedded = intent.getBooleanExtra(FROMEMBEDDED_INTENT_KEY, false);
                
                // Every later view (progress bar, video, skip button) is added to this layout.
                rootLayout=new RelativeLayout(this);

                this.setContentView(rootLayout);
            } 
                

        }
        catch (IllegalStateException e) {
            finish();
        }
        
        // try searching for retained view
        videoView = (VideoView)getLastCustomNonConfigurationInstance();
        
        // if we have one...
        videoViewAlreadySet = (videoView != null);

        // recover the current position
        if (savedInstanceState != null ) {
        	// A position in saved state replaces the one read from the Intent.
        	if(savedInstanceState.containsKey(CURRENTPOSITION_INTENT_KEY)) {
                currentPosition = savedInstanceState.getInt(CURRENTPOSITION_INTENT_KEY); 
        	}
        }
        
        setup();
        
    }
    
    /**
     * A null argument is ignored, so any previously registered object stays in place.
     */
    public static void setFullscreenVideoObject(FullscreenVideoObject fullscreenVideoObject) {
    	if(fullscreenVideoObject != null) {
    		videoObject = new WeakReference<FullscreenVideoObject>(fullscreenVideoObject);
    	}
    }
	
	/**
	 * Stops playback, drops the controller and removes the VideoView before the object is told. An
	 * IllegalStateException from the player is swallowed, so callers still go on to finish.
	 */
	private void playbackFinished() {
		
		try {
			videoView.stopPlayback();
			videoView.setMediaController(null);
			rootLayout.removeView(videoView);
			// notify the object on a later message loop iteration
			if (videoObject!=null) {
        	    final FullscreenVideoObject obj = videoObject.get();
            	if(obj != null) {
            		new Handler().post(new Runnable() {
            			@Override
            			public void run() {
                			obj.onPlaybackFinished();
            				DLog.d(LegacyFullscreenVideoActivity.class.getSimpleName(), "onPlayBackFinished");
            				try {
                				// After the first notification the static reference is cleared, so
                				// a later call on this or any other instance sends nothing.
                				videoObject.clear();
            				}
            				catch(Exception e) {}
            				videoObject=null;
            			}
            		});
            	}
        	}
			
		} catch (IllegalStateException e) {
		}

	}
	
	/**
	 * Removes any existing bar first so repeated calls never add it twice. The same bar instance
	 * is reused across calls.
	 */
	public void addProgress(){
		removeProgress();
		if (progressBar==null) {
			progressBar=new ProgressBar(this);
		}
		try {
			progressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

			progressBar.setLayoutParams(progressParams);
			rootLayout.addView(progressBar);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.requestLayout();
			// Raised above any view already in the layout.
			rootLayout.bringChildToFront(progressBar);
			rootLayout.requestLayout();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Any exception is ignored, so this can be called whether or not the bar is in the layout.
	 */
	public void removeProgress(){
		
		try {
			rootLayout.removeView(progressBar);
		} catch(Exception e) {
			
		}

	}
	

    @Override
    protected void onStart() {
        super.onStart();

    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
        
    /**
     * Runs from onCreate. A spinner is shown for network sources. For a new VideoView, resourceUri
     * is set by parsing the Intent uri directly when fromEmbedded, or through decodeUrl otherwise.
     * Listeners are attached before setVideoURI. A retained VideoView is reattached and resumed
     * instead.
     */
    private void setup() {
    	
    	if(OnLineDialogManager.isAnUrl(uri)){
    		addProgress();
    	}
        if (videoView == null) { // a new one
        	if (uri!=null) {
        		urlDecoded = false;
	        	if (!fromEmbedded) {
	        		decodeUrl(uri);
	        	}
        		
        		if (!fromEmbedded) {
	        		while (!urlDecoded) {
	        			
	        		}
        		}
	        	else {
	        		resourceUri = Uri.parse(uri);
	        	}
        	}
        	
        	// Uses the application context, so the view does not reference this activity when it
        	// is retained into the next instance.
        	videoView = new VideoView(getApplicationContext());
            attachVideo();
            videoView.setVideoURI(resourceUri);
        }
        else { // retained VideoView
            attachVideo();
            
            videoView.resume();
            
        }

        RelativeLayout.LayoutParams vidParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        vidParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(vidParams);
        
        rootLayout.addView(videoView);
        

        // The VideoView was added after the bar, so the bar is raised again to stay on top.
        if(progressBar!=null && progressBar.getVisibility()==View.VISIBLE)
        	rootLayout.bringChildToFront(progressBar);
        
        rootLayout.setBackgroundColor(Color.BLACK);
        
        // With clickToSkip, a transparent full-size button covers the video, so any tap ends
        // playback, and no MediaController is set. Otherwise the standard controller handles taps.
        if (clickToSkip) {
        	Button skipButton = new Button(this);
        	skipButton.setBackgroundColor(Color.TRANSPARENT);
        	skipButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

        	skipButton.setSoundEffectsEnabled(false);
        	
        	rootLayout.addView(skipButton);

        	skipButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playbackFinished();
					finish();
				}
        	});
        }
        else {
        	videoView.setMediaController(new MediaController(this));
        }
    }
    
    @Override
    protected void onPause() {
        // detach the listeners while paused
        detachVideo();
        // Listeners are attached again only by setup, which runs from onCreate.
        super.onPause();       
    }
    
    /**
     * The seek-complete listener is not set here. onPrepared sets it on the MediaPlayer directly,
     * because VideoView has no setter for it.
     */
    private void attachVideo() {
        if (videoView != null) {
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
        }
    }
    
    private void detachVideo() {
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
        }        
    }

	public void onCompletion(MediaPlayer mp) {
		playbackFinished();
		finish();
	}

	/**
	 * Fires after the seekTo in onPrepared. This is where an embedded-origin video starts, since
	 * onPrepared does not call start for it.
	 */
	public void onSeekComplete(MediaPlayer mp) {
		
		removeProgress();
		videoView.start();
	}

	/**
	 * Example: a fromEmbedded video at position 0 still seeks to 0 and starts in onSeekComplete. A
	 * non-embedded video at 12000 seeks and starts at once, and start runs again in
	 * onSeekComplete.
	 */
	public void onPrepared(MediaPlayer mp) {

		mp.setOnSeekCompleteListener(this);
		removeProgress();
		if (fromEmbedded) {
			videoView.seekTo(currentPosition);
		} 
		else {
			if (currentPosition>0) {
				videoView.seekTo(currentPosition);
		
			}
			videoView.start();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// if an error occurs, finish the activity
		finish();
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}
	
	@Override
	protected void onStop() {
        ReaderActivity.lockScreenSaver(false);
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// store the last position in Intent
		if (videoView != null) {
			// The position is written to this activity's Intent extra, not to outState. onCreate
			// reads the same key from the Intent and from saved state.
			getIntent().putExtra(CURRENTPOSITION_INTENT_KEY, videoView.getCurrentPosition());
		}
		super.onSaveInstanceState(outState);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Pauses the view and detaches it from its parent so the next instance can add it to its
    	// own rootLayout. Returns null when no view was created.
    	if (videoView != null) {
    		videoView.pause();
    		
            videoView.setMediaController(null);
            
            ViewGroup viewParent = (ViewGroup)videoView.getParent();
            
            viewParent.removeView(videoView);
            
    	}
        
    	return videoView;
    }
    
    @Override
    public void onBackPressed() {
    	// if back pressed by the user, stop the playback and finish activity
        stopAndExit();
    	super.onBackPressed();
    }
    
    private void stopAndExit() {
        try {
            // Ends playback only if the view reports playing. A paused video finishes through
            // onBackPressed without stopping or notifying the registered object.
            if (videoView.isPlaying()) {
                playbackFinished();
            }            
        } catch (IllegalStateException e) {
   
        }
		
	}
}
