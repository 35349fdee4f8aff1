/*
 * Process-wide singleton that records which kind of receiver took the last tap and fans reader
 * taps out to listeners. setLastTapReceiverType with READER triggers that notification. Listeners
 * are held weakly: one that has been garbage-collected is skipped during notification but stays in
 * the list, since removeListener matches only live entries. It also keeps a set of seen event
 * times capped at 500, and a flag saying whether a tapped object lets the touch pass.
 */
package it.quariza.objects;

import android.view.MotionEvent;

import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObjectTouchEventsManager {
    private TapEventReceiverType mLastReceiver = TapEventReceiverType.UNDEFINED;
    private List<WeakReference<ReaderTouchEventListener>> listeners = new ArrayList<WeakReference<ReaderTouchEventListener>>();
    private Set<Long> touchEventIdPool = new HashSet<Long>(500);
    private Lock lock = new ReentrantLock();
    private static ObjectTouchEventsManager mInstance;
    private boolean mCanPass = false;
    
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ObjectTouchEventsManager getInstance() {
        if (mInstance==null) {
            mInstance = new ObjectTouchEventsManager();
        }
        return mInstance;
    }
    
    /**
     * Set the last receiver for the tap event which allows to consume it.
     * @param type the receiver of the last tap
     * @param e the touch event
     */
    public void setLastTapReceiverType(TapEventReceiverType type,MotionEvent e) {
    	// A null type leaves mLastReceiver unchanged.
    	if (type != null)
    	{
    		mLastReceiver = type;
    		// Only READER taps notify listeners. Other types are just recorded.
    		if (type == TapEventReceiverType.READER) {
				notifyObserversForReaderTouchEvent(e);
			}
    	}
    	else
    		type = TapEventReceiverType.READER;
    }
    
    public TapEventReceiverType getLastTapReceiverType() {
        return mLastReceiver;
    }
    
    /**
     * Define a new listener which react to reader's touch events
     * @param lis
     */
    public void addListener(ReaderTouchEventListener lis) {
        if (lis!=null) {
        	// Held weakly, so registering does not keep the listener alive.
        	WeakReference<ReaderTouchEventListener> weakLis = new WeakReference<ObjectTouchEventsManager.ReaderTouchEventListener>(lis);
        	synchronized (lock) {
                listeners.add(weakLis);
			}
        }
    }
    
    /**
     * Remove defined listener from list of listeners for this event
     * @param lis
     */
    public void removeListener(ReaderTouchEventListener lis) {
        Iterator<WeakReference<ReaderTouchEventListener>> it;
        if (lis!=null) {
        	synchronized (lock) {              
                // Removes only the first live entry that is the same instance. The break right
                // after remove stops the iterator from advancing over the changed list.
                for (it = listeners.iterator();it.hasNext();) {
                    WeakReference<ReaderTouchEventListener> wlis = it.next();
                    ReaderTouchEventListener toucheventListener = wlis.get();
                    if (toucheventListener != null)
                    {
                    	if (toucheventListener == lis) {
                        	listeners.remove(wlis);
                        	break;
                    	}
                    }
                }
            }
        	
            
        }
    }
    
    /**
     * Notify all listener for a new reader touch event
     * @param e
     */
    public void notifyObserversForReaderTouchEvent(MotionEvent e) {
        Iterator<WeakReference<ReaderTouchEventListener>> it;
        
        if (listeners != null) {
        	try{
        		it = listeners.iterator();
            	
            	while (it.hasNext()) {
	                WeakReference<ReaderTouchEventListener> wlis = it.next();
	                if (wlis != null)
	                {
	                	ReaderTouchEventListener toucheventListener = wlis.get();
		                if (toucheventListener!=null) {
		                    toucheventListener.onReaderTouchEvent(e);
		                }
	                }
	            }
        	}catch (ConcurrentModificationException e2) {
				DLog.d("ObjectTouchEventsManager", "concorrenza");
			}
        }
    }
    
    /**
     * Listener which receives the reader's touch events
     */
    public interface ReaderTouchEventListener {
        void onReaderTouchEvent(MotionEvent e);
    }

    public enum TapEventReceiverType {
        OBJECTEVENTSBUTTON,
        OTHER,
        UNDEFINED,
        READER;
    }
    
    /**
     * Keys are event times. When the set holds 500 entries it is emptied before the add. For
     * example, the 501st distinct time leaves a set of one.
     */
    public void addPointerId(long eventTime) {
        if (touchEventIdPool.size()>=500) {
            touchEventIdPool.clear();
        }
        if (!touchEventIdPool.contains(eventTime)) {
            touchEventIdPool.add(eventTime);   
        }
        
    }
    
    public boolean touchIdAlreadyPresent(long id) {
        // Also returns false for times dropped by the clear in addPointerId.
        return touchEventIdPool.contains(id);
    }
    
    public void setObjectTappedCanPass(boolean canPass)
    {
    	// Kept until the next call. Nothing here resets it per tap.
    	mCanPass = canPass;
    }
    
    public boolean getObjectTappedCanPass()
    {
    	return mCanPass;
    }
}
