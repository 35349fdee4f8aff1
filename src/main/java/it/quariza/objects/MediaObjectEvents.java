package it.quariza.objects;

/**
 * Events of a page object that plays media.
 */
public interface MediaObjectEvents {

	void onPlaybackFinished();
}
