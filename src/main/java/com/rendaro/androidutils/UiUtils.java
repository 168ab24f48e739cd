package com.rendaro.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Collection;
import java.util.Iterator;

public class UiUtils {

	/**
	 * Returns the baseline y that centres the string's measured bounds on y. For example, bounds
	 * with top -20 and height 24 at y 100 give 100 - 12 + 20 = 108.
	 */
	public static int getCenteredTextY( TextPaint paint, String detailStr, int y ) {

        // Used to determine the actual height of a string
        Rect bounds = new Rect();
        paint.getTextBounds( detailStr, 0, detailStr.length(), bounds );
        // This positions the text
        return y - ( bounds.height() / 2 ) - bounds.top;
	}

    /**
     * Describes a point.
     */
    public static class Point {

        public int x;
        public int y;

        public Point( int x, int y ) {

            this.x = x;
            this.y = y;
        }
    }

    /**
     * Returns on-screen coordinates of a view. The view must be within a layout.
     */
    public static Rect getScreenRect( View view ) {

        // A hit rect is relative to the parent, so the parent's screen position is added to it. A
        // parent that is not a ViewGroup throws ClassCastException.
        Point basePoint = getScreenLocation( (ViewGroup) view.getParent() );

        Rect rect =  new Rect();
        view.getHitRect( rect );

        rect.left += basePoint.x;
        rect.right += basePoint.x;
        rect.top += basePoint.y;
        rect.bottom += basePoint.y;

        return rect;
    }

    public static Point getScreenLocation( ViewGroup view ) {

        int[] location = { 0, 0 };
        view.getLocationOnScreen( location );
        return new Point( location[0], location[1] );
    }

    /**
     * Obtain the absolute file path by immediately querying the media provider.
     */
    public static String getFilePath( Activity activity, Uri uri ) {

    	String[] proj = { MediaStore.Images.Media.DATA };

    	@SuppressWarnings("deprecation")
		Cursor cursor = activity.managedQuery( uri, proj, null, null, null );

    	int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
    	cursor.moveToFirst();

    	return cursor.getString( column_index );
    }


    /**
     * Joins collection elements as string using a provided separator,
     * by calling the toString() on the elements.
     */
    public static String join( Collection<?> elements, String separator ) {

    	StringBuilder sb = new StringBuilder();
    	Iterator<?> iter = elements.iterator();

    	while ( iter.hasNext() ) {

    		sb.append( iter.next() );
    		// Stops before appending a separator after the last element.
    		if ( !iter.hasNext() ) {

    			break;
    		}

    		sb.append( separator );
    	}

    	return sb.toString();
    }


    /**
     * Joins array elements as string using a provided separator,
     * by calling the toString() on the elements.
     */
    public static String join( String[] elements, String separator ) {

    	StringBuilder sb = new StringBuilder();

    	for ( int i = 0; i < elements.length; i++ ) {

    		sb.append( elements[i] );

    		if ( i < elements.length - 1 ) {

    			sb.append( separator );
    		}
    	}

    	return sb.toString();
    }


    /**
     * Simple error notification facility that shows the supplied text as a toast.
     */
    public static void showError( final Context context, final String message ) {

    	// A null callback selects the toast.
    	showError( context, message, null );
    }

    /**
     * Shows the supplied text as a toast, or in an alert dialog titled with the
     * application name when a dismiss callback is given.
     */
	public static void showError( final Context context, final String message, final DismissCallback callback ) {

    	// Failures while showing the error are only logged
    	try {

	    	Log.e( "com.rendaro.androidutils", "showError(), message: " + message );

	    	if ( callback == null ) {

    	    	Toast toast = Toast.makeText( context, message, Toast.LENGTH_LONG );
    	    	toast.show();
	    	}
	    	else {

		    	AlertDialog alertDialog = new AlertDialog.Builder( context ).create();
				alertDialog.setTitle( context.getApplicationInfo().loadLabel( context.getPackageManager() ) );
		        alertDialog.setMessage( message );
		        alertDialog.setButton( "OK", new DialogInterface.OnClickListener() {
		           public void onClick( DialogInterface dialog, int which ) {

		              dialog.dismiss();
		              if ( callback != null ) {

		            	  callback.onDismiss();
		              }
		           }
		        });

		    	alertDialog.show();
	    	}
    	}
    	catch( Exception x ) {

    		Log.e( "com.rendaro.androidutils", "showError failed... the error message was: " + message + " exception: " + x.getMessage() );
    	}
    }

    /**
     * Linear scan that returns false for an empty array.
     */
    public static boolean contains( int[] values, int value ) {

    	boolean contains = false;
    	for( int v : values ) {

    		if ( v == value ) {

    			contains = true;
    			break;
    		}
    	}

    	return contains;
    }


	/**
     * Same as showError().
     */
    public static void notifyError( final Context context, final String message ) {

    	showError( context, message );
    }

	public static void notifyError( Context context, String message, DismissCallback dismissCallback ) {
		
		showError( context, message, dismissCallback );		
	}	

    /**
     * Mutable holder of a value.
     */
    public static class Holder<T> {

    	public T value;

    	public Holder() {

    	}

    	public Holder( T value ) {

    		this.value = value;
    	}
    }


    public interface DismissCallback {

    	public void onDismiss();
    }
}
