/*
 * EditText that applies a font loaded from the app's assets when its font attribute names an asset
 * path. Typefaces go in a static map keyed by that path and shared by every instance, so each font
 * asset is read once per process.
 */
package com.rendaro.androidutils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rendaro.androidutils.ResourceIds;

import java.util.HashMap;

/**
 * Extended Edit text with automatic font support.
 *
 */
public class EditTextEx extends EditText {

	private static HashMap<String,Typeface> typefaceCache = new HashMap<String,Typeface>();
    
    public EditTextEx( Context context, AttributeSet attr ) {
        super(context, attr);

        // Load the font named in the attributes, if any
        TypedArray a = context.obtainStyledAttributes( attr, ResourceIds.Attrs.EditTextEx );        
        
        String fontName = a.getString( ResourceIds.Attrs.EditTextEx_fontName );
        // The attribute array is recycled as soon as the string is read, before any font work.
        a.recycle();
        
       	if ( fontName != null ) {        	
       		loadFont( context, fontName );       		
       	}
    }

	public void loadFont( Context context, String fontName ) {
		
		// If createFromAsset throws, nothing is put in the map, so a later call tries the same
		// path again.
		if ( !typefaceCache.containsKey( fontName ) ) {
			
			Typeface typeface = Typeface.createFromAsset( context.getAssets(), fontName );
			typefaceCache.put( fontName, typeface );
		}
		
        setTypeface( typefaceCache.get( fontName ) );
	}    
}
