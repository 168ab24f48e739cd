package com.rendaro.androidutils.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.rendaro.androidutils.ResourceIds;

/**
 * Dialog showing a content view on top of a background resource.
 */
public class CustomDialog {

	/**
	 * Controlling variable generated during creation
	 */
	private Dialog dialog;
	/**
	 * Reference to any view to be searched inside.
	 */
	protected View contentView;
	/**
	 * Reference to the used context.
	 */
	protected Context context;
	/**
	 * Background resource id
	 */
	private int backgroundResId;
	/**
	 * Container view used to contain the content view.
	 */
	private RelativeLayout container;
	/**
	 * Gravity of the dialog
	 */
	private Gravity gravity = Gravity.Center;


	/**
	 * Instances are only made through create().
	 */
	private CustomDialog() {
	}


	public static CustomDialog create( Context context, int backgroundResId, int contentResId ) {

		// Inflated with a null root, so the layout params of the content's root element are not
		// applied. show() supplies its own.
		return create( context, backgroundResId, LayoutInflater.from( context ).inflate( contentResId, null ) );
	}


	/**
	 * Create a dialog with the given background resource and content view.
	 * 
	 * @param context
	 * @param backgroundResId
	 * @param content
	 */
	public static CustomDialog create( Context context, int backgroundResId, View content ) {

		CustomDialog instance = new CustomDialog();

		instance.context = context;
		instance.contentView = content;

		// Create the container view with the background image
		instance.container = new RelativeLayout( context );
		instance.container.setBackgroundResource( backgroundResId );
		instance.backgroundResId = backgroundResId;

		// A custom dialog style needs to be set at construction time.
		instance.dialog = new Dialog( context, ResourceIds.Styles.doNotDim );

		return instance;
	}


	/**
	 * Returns a child by id
	 */
	public View findView( int id ) {
		return contentView.findViewById( id );
	}


	public void dismiss() {
		dialog.dismiss();
	}


	/**
	 * Adds contentView to the container on every call, so call this once per instance. A view that
	 * already has a parent cannot be added again.
	 */
	public void show( Integer width, Integer height ) {

		// Focus the content
		contentView.requestFocus();
		// Fill the container with the content
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		container.addView( contentView, layoutParams );

		// Set the view and show dialog
		dialog.setContentView( container );
		
		// Size the dialog to the background drawable
		Drawable d = context.getResources().getDrawable( backgroundResId );
        if ( d instanceof BitmapDrawable ) {

            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
        	// The window's attributes are changed in place before show(), which applies them.
        	dialog.getWindow().getAttributes().width = bitmap.getWidth();
        	dialog.getWindow().getAttributes().height = bitmap.getHeight();
        }
        else if ( d instanceof NinePatchDrawable ) {

            // Other backgrounds (shapes, colours, vectors) leave the window's default size.
            NinePatchDrawable npd = (NinePatchDrawable) d;
        	dialog.getWindow().getAttributes().width = npd.getMinimumWidth();
        	dialog.getWindow().getAttributes().height = npd.getMinimumHeight();
        }		

        if ( width != null ) {
        	dialog.getWindow().getAttributes().width = width;
        }
        
        if ( height != null ) {
        	dialog.getWindow().getAttributes().height = height;
        }

        // Top has no case here, so it leaves the window's default gravity.
        switch ( gravity ) {
        
        case Center:
            dialog.getWindow().getAttributes().gravity = android.view.Gravity.CENTER;        	
        	break;
       	
        case Bottom:
        	dialog.getWindow().getAttributes().gravity = android.view.Gravity.BOTTOM;
        	break;
   
        case Left:
            dialog.getWindow().getAttributes().gravity = android.view.Gravity.LEFT;        	
        	break;
      
        case Right:
            dialog.getWindow().getAttributes().gravity = android.view.Gravity.RIGHT;        	
        	break;
        }
		
		dialog.show();
	}
    
    public enum Gravity {
    	
    	Center,
    	Top,
    	Left,
    	Right,
    	Bottom
    	
    };
}
