/*
 * Holds factories for the PDF layer; the text store factory ignores its context and returns a new
 * TextStore from each create call.
 */
package it.quariza.pdf;

import android.content.Context;

import it.quariza.searcher.TextStore;

/**
 * Entry point of the PDF layer.
 */
public class PdfCore {

	public interface Factory<T> {
		T create();
	}

	public static class Factories {

		public static Factory<TextStore> createTextStoreFactory(Context ctx) {
			return new Factory<TextStore>() {
				@Override
				public TextStore create() {
					return new TextStore();
				}
			};
		}
	}
}
