package com.rendaro.androidutils.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rendaro.androidutils.ResourceIds;

/**
 * ImageView that swaps between normal, pressed and disabled bitmaps. It keeps its own enabled flag
 * and click listener instead of View's.
 */
public class BitmapButton extends ImageView {

	// Images of button states
	protected Bitmap normalBitmap;
	protected Bitmap pressedBitmap;
	protected Bitmap disabledBitmap;
	// Clicked event listener
	private View.OnClickListener clickListener;
	// Determines if the button is enabled (user can click)
	private boolean enabled = true;


	public BitmapButton( Context context, AttributeSet attr ) {
		super(context, attr);

		// Each image is optional. A resource id of 0 means the attribute was not set.
		TypedArray a = context.obtainStyledAttributes( attr, ResourceIds.Attrs.BitmapButton );

		int id;
		if ( ( id = a.getResourceId( ResourceIds.Attrs.BitmapButton_normalImage, 0 ) ) != 0 ) {
			normalBitmap = BitmapFactory.decodeResource( getResources(), id );
		}

		if ( ( id = a.getResourceId( ResourceIds.Attrs.BitmapButton_pressedImage, 0 ) ) != 0 ) {
			pressedBitmap = BitmapFactory.decodeResource( getResources(), id );
		}

		if ( ( id = a.getResourceId( ResourceIds.Attrs.BitmapButton_disabledImage, 0 ) ) != 0 ) {
			disabledBitmap = BitmapFactory.decodeResource( getResources(), id );
		}
		a.recycle();

		if ( normalBitmap != null ) {
			setImageBitmap( normalBitmap );
		}
	}


	/**
	 * Reports the local flag, not View's own enabled state.
	 */
	@Override
	public boolean isEnabled() {
		return enabled;
	}


	@Override
	public boolean onTouchEvent( MotionEvent event ) {

		String action = event.getAction() == MotionEvent.ACTION_DOWN ? "DOWN" :
						event.getAction() == MotionEvent.ACTION_UP ? "UP" :
						event.getAction() == MotionEvent.ACTION_MOVE ? "MOVE" : "OTHER";

		Log.d( "com.rendaro.androidutils", action );

		// While disabled, events are still consumed, but no image changes and no click happen.
		if ( enabled ) {

			// See if the pointer location is still over the button
			boolean outsideButton = event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight();

			// If the event represents a button press then show the pressed button bitmap
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {

				if ( pressedBitmap != null ) {
					setImageBitmap( pressedBitmap );
				}
			}
			else if ( event.getAction() == MotionEvent.ACTION_UP ) {
	
				// Change to normal bitmap if one exists
				if ( normalBitmap != null ) {
					setImageBitmap( normalBitmap );
				}
	
				// If there's a click listener, call it only on button up inside the button
		
				if ( !outsideButton && clickListener != null ) {
					clickListener.onClick( this );
				}
			}
			else if ( outsideButton ) {
				
				if ( normalBitmap != null ) {
					setImageBitmap( normalBitmap );
				}
			}
			else if ( pressedBitmap != null ) {
				
				setImageBitmap( pressedBitmap );
			}
		}

		// Consuming every event keeps the whole gesture, including move and up, coming to this
		// view.
		return true;
	}

	@Override
	public void setEnabled( boolean enabled ) {

		// super.setEnabled is not called, so View's own enabled state is left unchanged.
		this.enabled = enabled;

		// Change the bitmap; a state without its own image keeps the one shown
		if ( ( enabled ? normalBitmap : disabledBitmap ) != null ) {
			setImageBitmap( enabled ? normalBitmap : disabledBitmap );
		}
	}


	/**
	 * The listener is kept here and only invoked from onTouchEvent on ACTION_UP.
	 */
	@Override
	public void setOnClickListener( View.OnClickListener l ) {
		clickListener = l;
	}
}
