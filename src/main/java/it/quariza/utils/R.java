package it.quariza.utils;

public final class R {
	public static final class attr {
		public static final int defaultSrc = 0x7f0100a0;
		public static final int inDensity = 0x7f0100a2;
		public static final int url = 0x7f0100a1;
	}
	public static final class drawable {
		public static final int ios_activity_indicator=0x7f020081;
	}
	public static final class id {
		public static final int hdpi=0x7f0c0026;
		public static final int ldpi=0x7f0c0027;
		public static final int mdpi=0x7f0c0028;
		public static final int xhdpi=0x7f0c0029;
	}
	public static final class string {
		public static final int alert_dialog_cancel=0x7f060031;
		public static final int alert_dialog_ok=0x7f0600cf;
	}
	public static final class styleable {
		public static final int[] AsyncImageView = {
			0x7f0100a0, 0x7f0100a1, 0x7f0100a2
		};
		/**
		 * <p>Offset of the defaultSrc attribute in the {@link #AsyncImageView} array.
		 */
		public static final int AsyncImageView_defaultSrc = 0;
		/**
		 * <p>Offset of the inDensity attribute in the {@link #AsyncImageView} array.
		 */
		public static final int AsyncImageView_inDensity = 2;
		/**
		 * <p>Offset of the url attribute in the {@link #AsyncImageView} array.
		 */
		public static final int AsyncImageView_url = 1;
	}
}
