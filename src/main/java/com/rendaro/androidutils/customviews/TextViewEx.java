/*
 * TextView that can load an asset font and show HTML text given in its attributes. Fonts are
 * cached in a static map keyed by asset path. That map is separate from the one in EditTextEx, so
 * a font used by both classes is loaded once for each. The HTML attribute, if present, is parsed
 * into styled text that replaces the text set by the superclass constructor.
 */
package com.rendaro.androidutils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rendaro.androidutils.ResourceIds;

import java.util.HashMap;

/**
 * Extended text view with automatic font support.
 *
 */
public class TextViewEx extends TextView {

	private static HashMap<String,Typeface> typefaceCache = new HashMap<String,Typeface>();

	@SuppressWarnings( "deprecation" )
	public TextViewEx( Context context, AttributeSet attr ) {
		super(context, attr);

        // Try to load custom TextView with the specified font
        TypedArray a = context.obtainStyledAttributes( attr, ResourceIds.Attrs.TextViewEx );
        
        String fontName = a.getString( ResourceIds.Attrs.TextViewEx_fontName );
        
        if ( fontName != null ) {
        
        	loadFont( context, fontName );
       	}

        String htmlText = a.getString( ResourceIds.Attrs.TextViewEx_htmlText );
        // Recycling waits until both attributes have been read.
        a.recycle();
        if ( htmlText != null ) {

        	// fromHtml turns the markup into styled text, so tags such as bold become spans
        	// instead of literal text.
        	setText( Html.fromHtml( htmlText ) );
        }
    }

	public void loadFont( Context context, String fontName ) {

		// The same path always returns the one cached Typeface across all TextViewEx instances.
		if ( !typefaceCache.containsKey( fontName ) ) {

			Typeface typeface = Typeface.createFromAsset( context.getAssets(), fontName );
			typefaceCache.put( fontName, typeface );
		}

        setTypeface( typefaceCache.get( fontName ) );
	}
}
