/*
 * Runs a DataSource's get() off the main thread through an AsyncTask, then hands the outcome to a
 * Callback in onPostExecute, which AsyncTask runs on the UI thread. Either the returned value or
 * the thrown exception is wrapped in an AsyncResult, so one object carries the outcome between the
 * two threads. Exceptions thrown by the callback itself are logged and swallowed.
 */
package com.rendaro.androidutils;

import android.os.AsyncTask;
import android.util.Log;

public class CallAsync {

	public static <T> void callAsync( final DataSource<T> source, final Callback<T> callback ) {

		AsyncTask<Void,Void,AsyncResult<T>> task = new AsyncTask<Void,Void,AsyncResult<T>>() {

			protected AsyncResult<T> doInBackground( Void... params ) {

				AsyncResult<T> result;

				try {
					// Any Exception from get(), checked or runtime, is caught and stored instead
					// of escaping the background thread.
					result = new AsyncResult<T>( source.get() );
				}
				catch ( Exception x ) {
					result = new AsyncResult<T>( x );
				}

				return result;
			}

			protected void onPostExecute( AsyncResult<T> result ) {

				// With a null callback the result is simply dropped.
				if ( callback != null ) {

					// Success means only that no error was stored, so a source that returns null
					// still reaches onSuccess with null.
					if ( result.isSuccess() ) {
						try {
							callback.onSuccess( result.getData() );
						}
						catch( Exception x ) {
							Log.e( "com.rendaro.androidutils", "Failure in the CallAsync.gotData()", x );
						}

					}
					else {
						try {
							callback.onFailure( result.getError() );
						}
						catch( Exception x ) {
							Log.e( "com.rendaro.androidutils", "Failure in the CallAsync.callFailed()", x );
						}
					}
				}

			}
		};

		task.execute();
	}

	public interface Callback<T> {

		public void onSuccess( T data );
		public void onFailure( Exception error );

	}

	public interface DataSource<T> {

		public T get() throws Exception;

	}

	//
	// Internally used result wrapper.
	//
	private static class AsyncResult<T> {

		private T data;
		private Exception error;

		public AsyncResult( Exception error ) {

			this.error = error;
		}

		public AsyncResult( T data ) {

			this.data = data;
		}

		public boolean isSuccess() {

			return error == null;
		}

		public T getData() {

			return data;
		}

		public Exception getError() {

			return error;
		}

	}
}
