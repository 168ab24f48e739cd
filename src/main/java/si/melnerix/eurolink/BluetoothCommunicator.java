/*
 * Sends text commands to a paired Bluetooth device over one shared RFCOMM socket and collects its
 * replies. sendCommand opens or reuses the socket through connectSocket, writes the command with a
 * carriage return, then hands the input stream to readAnswer. readAnswer runs readUntilComplete on
 * a worker thread and keeps waiting for as long as chunks keep arriving. An AnswerChecker decides
 * when the reply is complete and which part is returned. The socket and its device are static, so
 * every caller shares one connection, and a read timeout closes it for all of them.
 */
package si.melnerix.eurolink;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rendaro.androidutils.UiUtils.Holder;
import com.reporting.remote.RemoteLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class BluetoothCommunicator
{
	/**
	 * Gets each decoded chunk as soon as it is read, before the chunk is added to the answer.
	 */
	protected static abstract interface ResponseListener
	{
		public abstract void onResponse(String response);
	}

	/**
	 * Creating one also logs the message and raises the shared stop flag, which sendCommand clears
	 * again at its start.
	 */
	public static class CrcException extends Exception 
	{
		public CrcException(String message){
			super(message);
			Log.e("Eurolink CRC error", message);
			setStopRequested(true);
		}
	}

	/**
	 * Thrown by connectSocket when the progress listener reports cancellation; the message is read
	 * from resources when the exception is created.
	 */
	public static class CancelledException extends Exception 
	{
		private String message;
		public CancelledException(Context context){
			message = context.getString(R.string.operationCancelled);
		}
		@Override
		public String getMessage(){
			return message;
		}
	}

	/**
	 * Unchecked, so readAnswer can throw it without declaring it; the socket has already been
	 * closed and dropped when it is thrown.
	 */
	public static class ReadTimeoutException extends RuntimeException {
		public ReadTimeoutException(String message){
			super(message);
		}
	}

	/**
	 * Service UUID given to the record-based socket factories below.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * The one cached connection; connectSocket reuses it only for the same device object, and
	 * readAnswer and closeSocket set it back to null.
	 */
	private static BluetoothSocket socket;
	private static BluetoothDevice connectedDevice;
	private static boolean stopRequested = false;
	private static boolean debugEnabled = false;

	/**
	 * Tries, in order, an insecure record socket (on API 10 and up unless the old method is
	 * chosen), then the hidden createInsecureRfcommSocket on channel 1 through reflection. If that
	 * call fails it falls back to a secure record socket. If the method doesn't exist it uses an
	 * insecure record socket on API 10 and up, and a secure one below that.
	 */
	private static BluetoothSocket createSocket(BluetoothDevice device, boolean oldMethod) throws IOException
	{
		if (!oldMethod && android.os.Build.VERSION.SDK_INT >= 10) {
			try {
				return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException ex) {
				// A failure here is only logged; control falls through to the reflection path
				// below.
				Log.e("Eurolink", "Error creating insecure rfcomm socket, for this device:" + DeviceInfo.Phone.describe());
				RemoteLog.log("Error creating insecure rfcomm socket, for this device:" + DeviceInfo.Phone.describe());
			}
		}

		// if we're here, then either the settings dictate to use old method, OR we're on a gingerbread or lower or the above failed.
		BluetoothSocket bluetoothSocket = null;
		try {
			Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE });
			try {
				bluetoothSocket = (BluetoothSocket)m.invoke(device, new Object[] { Integer.valueOf(1) });
				Log.d("Eurolink", "Successfully created an insecure SPP socket using reflection.");
			} catch (Exception ex) {
				Log.d("Eurolink", "failure creating an insecure SPP bluetooth socket using reflection!", ex);
				bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			}
		} catch (NoSuchMethodException ex) {
			// Reached only when the reflective method is absent, so the version check picks the
			// best socket the API still offers.
			if (android.os.Build.VERSION.SDK_INT >= 10) {
				Log.d("Eurolink", "gingerbread, no reflection possible: creating an insecure socket.");
				bluetoothSocket = createInsecureSocket(device);
			} else {
				Log.d("Eurolink", "No gingerbreak, no reflection possible => fall back to standard secure socket");
				bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			}			
		}

		return bluetoothSocket;
	}

	@SneakyThrows
	private static BluetoothSocket connectSocket(Context context, BluetoothDevice device, ProgressListener progress) 
	{
		// A user setting that skips the first path in createSocket.
		boolean oldMethod = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oldbtconnectionmethod", false);

		// Devices are compared by reference, so another BluetoothDevice object for the same
		// hardware still closes the socket and reconnects.
		if (BluetoothCommunicator.connectedDevice == device && BluetoothCommunicator.socket != null)
			return BluetoothCommunicator.socket;
		else { //Now try to disconnect the current socket because it belongs to another device.
			if (BluetoothCommunicator.socket != null)
				BluetoothCommunicator.socket.close();
		}

		// Recorded before any attempt succeeds, so after a failed connect a matching device with a
		// null socket still reconnects on the next call.
		BluetoothCommunicator.connectedDevice = device;
		IOException lastException = null;
		boolean connected = false;

		// Makes up to 14 attempts, with a 2 s pause after each failure and a 1 s pause after
		// success. Example: the first failure reports progress 2, and the fourteenth reports 15.
		for (int retries = 0; retries < 14; retries++) {
			if (progress != null && progress.isCancelled())
				throw new CancelledException(context);

			try {
				BluetoothCommunicator.socket = createSocket(device, oldMethod);

				// Discovery is cancelled before connect because a running scan competes with the
				// connection attempt.
				if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				}

				BluetoothCommunicator.socket.connect();
				connected = true;
				Thread.sleep(1000);
				break;
			} catch (IOException ex) {
				lastException = ex;
				// The failed socket is closed and dropped, so neither a retry nor a later command
				// reuses it.
				if (BluetoothCommunicator.socket != null)
					BluetoothCommunicator.socket.close();
				BluetoothCommunicator.socket = null;
				// An unpaired device fails at once, without using up the remaining retries.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					throw new IOException(context.getString(R.string.deviceNotPaired));

				if (progress != null)
					progress.onProgress(retries + 2);

				Log.d("Eurolink", "socket connect failed! retries: " + (retries + 1), lastException);
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.d("Eurolink", "sleep interrupted!?", e);
			}
		}

		// Every attempt that fails without throwing stores its IOException, so when no attempt
		// connected this is the last one.
		if (!connected) {
			throw lastException;
		}

		if (progress != null)
			progress.onConnected();

		return BluetoothCommunicator.socket;
	}

	public static String sendCommand(Context context, BluetoothDevice device, String command, Charset charset, String terminator, ProgressListener progress) 
	{
		return sendCommand(context, device, command, charset, new CountingTerminatorChecker(terminator), progress);
	}

	/**
	 * Starts at creation time, so before the first chunk the stall check measures from the moment
	 * the read began.
	 */
	private static class TimestampHolder {
		public Calendar lastMessageTime = Calendar.getInstance();
	}

	/**
	 * Each received chunk updates the shared timestamp before it is passed on. readAnswer reads
	 * that timestamp to decide whether the read has stalled.
	 */
	private static class AnswerReader implements Callable
	{
		private InputStream stream;
		private Charset charset;
		private AnswerChecker checker;
		private ResponseListener listener;
		/**
		 * Set by readAnswer on timeout; the reader thread sees it only after its current blocking
		 * read returns.
		 */
		public Holder<Boolean> cancelFlag = new Holder<Boolean>(false);
		private TimestampHolder timestamps;

		public AnswerReader(InputStream stream, Charset charset, AnswerChecker checker, TimestampHolder timestamps, ResponseListener listener)
		{
			this.stream = stream;
			this.charset = charset;
			this.checker = checker;
			this.timestamps = timestamps;
			this.listener = listener;
		}

		public String read() throws IOException
		{
			// Wraps the caller's listener so every chunk refreshes the timestamp before the caller
			// sees it.
			return readUntilComplete(stream, charset, cancelFlag, checker, new ResponseListener()
			{
				@Override
				public void onResponse(String response)
				{
					timestamps.lastMessageTime = Calendar.getInstance();

					if (listener != null)
						listener.onResponse(response);
				}
			});
		}

		@Override
		public Object call() throws IOException {
			return read();
		}
	}

	@SneakyThrows
	protected static String readAnswer(Context context, InputStream stream, Charset charset, AnswerChecker checker, ResponseListener listener) 
	{
		// Both how long each wait on the future lasts and the longest gap allowed between two
		// chunks.
		final int SOCKET_TIMEOUT = 15 * 1000;
		String timeoutString = context.getString(R.string.timeoutInCommunication);

		TimestampHolder timestamps = new TimestampHolder();
		Future future;
		// A new pool for every answer, so the blocking read runs apart from the thread that
		// decides on timeouts.
		ExecutorService executor = Executors.newCachedThreadPool();
		AnswerReader reader = new AnswerReader(stream, charset, checker, timestamps, listener);
		future = executor.submit(reader);
		// Waits again after each timeout for as long as data is still flowing, so a long reply
		// that arrives in steady chunks never times out.
		while (true) {
			try {
				Log.d("Eurolink", "readAnswer(): re-triggering the get()");
				return (String)future.get(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);//throws InterruptedException, ExecutionException, TimeoutException
			} catch (TimeoutException ex) {
				// Example: a chunk arrived 10 s into the wait; at 15 s the age is 5 s, so the wait
				// repeats. At 30 s the age is 20 s, over 15 s, so the read is abandoned.
				long messageAge = Calendar.getInstance().getTimeInMillis()-timestamps.lastMessageTime.getTimeInMillis();
				if (messageAge > SOCKET_TIMEOUT) {//no message received for longer than SOCKET_TIMEOUT, so now: disconnect from the device

					Log.d("Eurolink", "no answer since SOCKET_TIMEOUT, triggering timeout");
					future.cancel(true);
					// The reader thread may be stuck in read(), so the socket is closed as well to
					// make it return; it then sees the flag and returns null.
					reader.cancelFlag.value = true;

					Log.d("Eurolink", "closing the socket!");
					socket.close();
					socket.getInputStream().close();
					BluetoothCommunicator.socket = null;

					throw new ReadTimeoutException(timeoutString);
				} else
					Log.d("Eurolink", "readAnswer(): socket timeout was reached, but the last message age is old only " + messageAge + "ms so not timing out.");
			}
		}
	}

	@SneakyThrows
	public static String sendCommand(Context context, BluetoothDevice device, String command, Charset charset, AnswerChecker checker, ProgressListener progress) 
	{
		// Clears any stop request left over from an earlier command, for example one raised by a
		// CrcException.
		setStopRequested(false);
		try 
		{
			// short pause before the MEX command
			if (command.equals("MEX"))
				Thread.sleep(500);
			// Either reuses the cached socket or connects with retries; cancellation and pairing
			// errors come from here.
			BluetoothSocket socket = connectSocket(context, device, progress);

			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();

			if (debugEnabled)
				Log.d("Eurolink", "Sending to device: " + command);
			// Every command ends with a carriage return.
			outputStream.write((command + "\r").getBytes(charset));

			// Shows the waiting text only until the first chunk of any reply marks the listener as
			// responding.
			if (progress != null && !progress.isResponding())
				progress.onMessage(context.getString(R.string.waitingForAnswer));

			final String deviceIsResponding = context.getString(R.string.deviceResponding);
			return readAnswer(context, inputStream, charset, checker, new ResponseListener() 
			{
				@Override
				public void onResponse(String response)
				{
					if (progress != null) {
						if (debugEnabled)
							Log.d("Eurolink", "Received from device: " + response);

						progress.setResponding();

						// Checked against each chunk on its own, not against the whole answer.
						// Example: a chunk ending in "%45\r" shows "45%", and any other chunk
						// shows the responding text.
						Pattern p = Pattern.compile("%(\\d+)\r$");
						Matcher m = p.matcher(response);

						if (m.find()) {
							String percentage = m.group(1);
							progress.onMessage(percentage + "%");
						} else {
							progress.onMessage(deviceIsResponding);
						}
					}
				}
			});
		} catch (Exception ex) {
			throw ex;
		}
	}

	public static String sendCommand(Context context, BluetoothDevice device, String command, Charset charset, ProgressListener progress) 
	{
		return sendCommand(context, device, command, charset, "\r", progress);
	}

	public interface AnswerChecker {
		boolean isComplete(String data);
		String extract(String data);
	}

	/**
	 * Treats the answer as complete once the terminator has appeared expectedCount times; the
	 * single-argument form expects it once.
	 */
	public static class CountingTerminatorChecker implements AnswerChecker {
		private String terminator;
		private int expectedCount;

		public CountingTerminatorChecker(String terminator) {
			this.terminator = terminator;
			expectedCount = 1;
		}

		public CountingTerminatorChecker(String terminator, int expectedCount) {
			this.terminator = terminator;
			this.expectedCount = expectedCount;
		}

		@Override
		public boolean isComplete(String data) {
			return PopupDialogs.countOccurrences(data, terminator) >= expectedCount;
		}

		@Override
		public String extract(String data) {
			// Returns everything before the last terminator. Example: with "\r", the text "A\rB\r"
			// gives "A\rB". It needs at least one terminator, which isComplete guarantees when
			// expectedCount is at least 1.
			return data.substring(0, data.lastIndexOf(terminator));
		}
	}

	protected static String readUntilComplete(InputStream stream, Charset charset, Holder<Boolean> cancelledFlag, AnswerChecker answerChecker, ResponseListener listener) throws IOException
	{
		// Reads at most 128 bytes at a time, and decodes each chunk on its own.
		byte[] buffer = new byte[128];

		StringBuilder sb = new StringBuilder();

		// Completion is checked before each read, so the loop never blocks again once enough data
		// has arrived.
		while (!answerChecker.isComplete(sb.toString())) 
		{
			int bytesRead = stream.read(buffer);
			// A negative count means end of stream, which is reported as an error rather than
			// returned as a partial answer.
			if (bytesRead < 0)
				throw new IOException("The device closed the connection.");

			String data = charset.decode(ByteBuffer.wrap(buffer, 0, bytesRead)).toString();
			// Checked after the read returns, so data that arrives after a cancel is logged and
			// discarded, and the method returns null.
			if (cancelledFlag.value) {
				Log.d("Eurolink", "The caller requested I stop to try reading, i'm out of here. Received data that will be discarded: " + data);

				return null;
			}

			if (listener != null)
				listener.onResponse(data);

			sb.append(data);
		}

		return answerChecker.extract(sb.toString());
	}

	/**
	 * Does nothing unless the given device object is the cached one and a socket is open; after
	 * closing it waits one second.
	 */
	public static void closeSocket(BluetoothDevice device) throws IOException
	{
		if (BluetoothCommunicator.connectedDevice == device && BluetoothCommunicator.socket != null) {
			Log.d("Eurolink", "closing the socket!");
			BluetoothCommunicator.socket.close();
			BluetoothCommunicator.socket.getInputStream().close();
			BluetoothCommunicator.socket = null;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.d("Eurolink", "sleep interrupted!?", e);
			}
		}
	}

	public static void setStopRequested(boolean value)
	{
		stopRequested = value;
	}

	/**
	 * Keeps the API-10 call in its own method so the version annotation covers only this call.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) 
	private static BluetoothSocket createInsecureSocket(BluetoothDevice device) throws IOException
	{
		return device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
	}

	/**
	 * Reports connection progress and reply text. isResponding and setResponding let sendCommand
	 * show the waiting text only until a reply starts.
	 */
	public interface ProgressListener
	{
		public abstract void onProgress(int pct);
		public abstract void onMessage(String msg);
		public abstract boolean isCancelled();
		public abstract void onConnected();
		public abstract boolean isResponding();
		public abstract void setResponding();
	}
}
