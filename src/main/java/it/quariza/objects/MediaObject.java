/*
 * Base for page media objects that forwards lifecycle events to configured actions. setActions
 * builds an ActionableObject over the weakly held targets map. onClick, onAppear, onDisappear and
 * onPlaybackFinished each run the matching named action through it, so setActions must be called
 * before any of them fire. It also parses the source into a URI, holds a loop count and a reader
 * reference, sends analytics for the current page, and announces playback with a local broadcast
 * carrying an id.
 */
package it.quariza.objects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import it.quariza.pages.ObjectElement;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class MediaObject extends BaseObject implements MediaObjectEvents,ActionableObject.Actionable {
	
	/** Static String for broadcast message when a VideoObject is playing */
	protected static final String MEDIA_OBJECT_PLAYING="it.quariza.objects.videoembedded.VideoObject.MEDIA_OBJECT_PLAYING";
	protected static final String MEDIA_OBJECT_ID="it.quariza.objects.videoembedded.VideoObject.MEDIA_OBJECT_ID";
	
	protected String src;
	protected String basePath;
	
	protected Uri resourceUri;
	
	// local copy of OBJECT's field
	protected List<Map<String, Object>> actions;
	protected ActionableObject actionable;
	
	//reference to reader
	protected ReaderViewPager reader;

	/**
	 * Weak, so this object does not keep the targets map alive. It stays null when the constructor
	 * gets no map.
	 */
	protected WeakReference<Map<String, BaseObject>> weakTargets;
	
	protected int mMediaLoop = 0;
	
	// Constructor 
	public MediaObject(List<String> defaultImages, String src, String basePath,  Map<String, BaseObject> targets,
			Context context, boolean playing, boolean hidden) {
		
		super(defaultImages, context, playing, hidden);
		this.basePath = basePath;
		this.src = src;
		
		if(src != null){
			// resourceUri stays null when src is null.
			resourceUri = Uri.parse(src);
		}
		
		if(targets != null){
			weakTargets = new WeakReference<Map<String, BaseObject>>(targets);
		}
	}

	public List<Map<String, Object>> actions()
	{
		return actions;
	}
	
	public void setActions(List<Map<String, Object>> actions) {
		
		this.actions = actions;
		// Replaces any previous ActionableObject. The list is stored as given, so later changes to
		// it are seen here.
		this.actionable = new ActionableObject(weakTargets, actions, this);
		
		// always clickable
		eventsButton.setClickable(true);
		eventsButton.setSoundEffectsEnabled(false);
		
	}
	
	public View reader() {
		return reader;
	}
	
	public void setReader(ReaderViewPager reader) {
		this.reader = reader;
	}
	
	public void close(){
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Actions run before the base class handles the click.
		actionable.doAction("onClick");
		
		super.onClick(v);
	}
	
	@Override
	public void onAppear(ObjectEvents.VisibilityChangeType type){
		super.onAppear(type);
		// Playback is turned on again at every appearance when the object started in the playing
		// state.
		if (initialPlayingState) {
			setPlaying(true);
		}
		actionable.doAction("onAppear");
	}
	
	@Override
	public void onDisappear(ObjectEvents.VisibilityChangeType type){
		// close, empty here, runs before the onDisappear actions and before the base handler.
		close();
		actionable.doAction("onDisappear");
		
		super.onDisappear(type);
	}
	public void setMediaInLoop(int loop){
		mMediaLoop = loop;
	
	}
	public int getMediaInLoop(){
		return mMediaLoop;

	}
	
	@Override
	public void onPlaybackFinished() {

		actionable.doAction("onPlaybackFinished");
	}
	
	/**
	 * Walks up two parents from the PageView to reach the ReaderViewPager, so the casts depend on
	 * that nesting. Nothing is sent when the object has no parent or no ObjectElement.
	 */
	public void sendAnalytics(){
		PageView pageView=(PageView)getParent();
		if (pageView!=null) {
			
			ReaderViewPager readerView=(ReaderViewPager)pageView.getParent().getParent();
			EventTracker tracker = new EventTracker(getContext());
			ObjectElement obj = getObjectElement();
			
			if(obj != null && readerView != null){
				tracker.sendAnalytics(readerView.getCurrentItem(), obj);
			}
			
		}
	}
	
	@Override
	public String toString(){
		return String.format("defaultImages: %s - basePath %s - src: %s", defaultImages().toString(), basePath, src);
	}
	
	@Override
	public boolean interceptReaderTouchEvent(){
		return true;
	}
	
	protected void tellImPlaying(int mediaObjectId){
		
		// Local to the app process. The extra carries the given id under MEDIA_OBJECT_ID.
		Intent i = new Intent(MEDIA_OBJECT_PLAYING);
		i.putExtra(MEDIA_OBJECT_ID, mediaObjectId);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
		Log.d("PXB","Broadcast:"+MEDIA_OBJECT_PLAYING+":"+mediaObjectId);
	}
}
