/*
 * Constant resource ids for two styles and four custom views' attributes. Each int array is the
 * set passed to obtainStyledAttributes. Each index constant after an array is the position of one
 * attribute in that array.
 */
package com.rendaro.androidutils;

/**
 * Resource ids mirroring the android R file.
 */
public final class ResourceIds {


	public static final class Styles {
	    public static final int doNotDim = 0x7f0a013e;
	    public static final int noTitle = 0x7f0a013f;
	}

	public static final class Attrs {

		// Bitmap button attributes
		public static final int[] BitmapButton = { 0x7f010095,
				0x7f010096, 0x7f010097 };
		/**
		 * The indexes must match array order: index 2 reads the third id.
		 */
		public static final int BitmapButton_normalImage = 0;
		public static final int BitmapButton_pressedImage = 1;
		public static final int BitmapButton_disabledImage = 2;

		// BitmapRadioButton attributes
		public static final int[] BitmapRadioButton = { 0x7f010098, 0x7f010099 };
		public static final int BitmapRadioButton_groupName = 0;
		public static final int BitmapRadioButton_associatedControl = 1;

        // Custom attributes for EditTextEx
        public static final int[] EditTextEx = { 0x7f010001 };
        /**
         * EditTextEx and TextViewEx arrays begin with the same id, so both views read one shared
         * font attribute at index 0.
         */
        public static final int EditTextEx_fontName = 0;

        // Custom attributes for TextViewEx
        public static final int[] TextViewEx = { 0x7f010001, 0x7f0100c3};
        public static final int TextViewEx_fontName = 0;
        public static final int TextViewEx_htmlText = 1;
	}
}
