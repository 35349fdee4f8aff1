package it.quariza.newsstand;

import it.quariza.entities.Magazine;
import it.quariza.market.Store;

import java.util.List;

/**
 * The online newsstand: its catalogue of issues, promo codes and purchases.
 */
public interface Newsstand {

	/**
	 * Observer of the newsstand, called on the main thread.
	 */
	interface NewsstandCallback {
		void newsstandUpdated(Newsstand newsstand, List<Magazine> mags, boolean error);
		void issuePurchased(Newsstand newsstand, Magazine mag);
	}

	/**
	 * Answer to a promo code, on the main thread: error when it could not be checked, else the
	 * issues it unlocks (empty for an invalid code).
	 */
	interface PromocodeCallback {
		void promoCodeGotResponse(Newsstand newsstand, List<Magazine> promoMagazines, boolean error);
	}

	/**
	 * Observers are held weakly.
	 */
	void addObserver(NewsstandCallback observer);

	void checkOnlineMagazines();

	/**
	 * The issues of the last catalogue loaded; never null.
	 */
	List<Magazine> getOnlineMagazines();

	void getMagazinesForPromoCode(String promoCode, PromocodeCallback callback);

	void restorePurchases();

	Store getStore();
}
