/*
 * Records from the microphone into the file named by the "target_filename" extra, as 3GPP with
 * AMR-NB audio, starting as soon as the activity is created. A timer updates the elapsed-time
 * label every second. The done button stops and releases the recorder and returns the same file
 * name as "saved_filename" with RESULT_OK. onDestroy cancels the timer and releases any recorder
 * still held, for example after a failed prepare or when the activity closes without done.
 */
package si.melnerix.eurolink;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.rendaro.androidutils.UiUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudioActivity extends Activity {
	
	private MediaRecorder recorder = null;
	private Timer timer;
	private long startTimeMillis;

	/**
	 * Formats seconds as minutes and zero-padded seconds: 125 gives 2 and 5, shown as "2:05".
	 */
	private static String formatElapsed(final int numSeconds) {

		int numMinutes = numSeconds / 60;
		int justSeconds = numSeconds % 60;
		
		return numMinutes + ":" + String.format("%02d", justSeconds);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recordaudio);
		StructureDisplayActivity.setStripedBackground(this, findViewById(R.id.device_structure_root));

		String targetFile = getIntent().getStringExtra("target_filename");
		
		recorder = new MediaRecorder();
		// MediaRecorder needs the source, then the output format, before the file and the encoder,
		// and all of these before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(targetFile);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	       
		try {
		    recorder.prepare();
		} catch (Exception e) {
			UiUtils.showError(this, String.format(getString(R.string.error_format), e.getMessage()));
			// Nothing is recorded: the activity closes unprepared, and onDestroy releases the recorder.
			finish();
			return;
		}
		
		startTimeMillis = Calendar.getInstance().getTimeInMillis();

	    recorder.start();   
	    
	    findViewById(R.id.doneRecording).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recorder.stop();
				recorder.release();
				// Cleared so onDestroy does not release it a second time.
				recorder = null;
				
				Intent result = new Intent();
				result.putExtra("saved_filename", getIntent().getStringExtra("target_filename"));
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	    
        final Handler handler = new Handler();
        timer = new Timer();

        TimerTask counterTask = new TimerTask() {  
        	
            @Override  
            public void run() {  
                // Timer tasks run on a background thread, so the label update is posted to the
                // handler created on the main thread.
                handler.post(new Runnable() {            	
                    @Override  
                    public void run() {  
                    	((TextView) findViewById(R.id.timeCounter)).setText(formatElapsed((int)((Calendar.getInstance().getTimeInMillis() - startTimeMillis) / 1000)));
                    }  
                });  
            }  
        };  

        timer.schedule(counterTask, 0, 1000);   	    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
	}
}
