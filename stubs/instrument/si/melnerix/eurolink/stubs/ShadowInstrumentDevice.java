/*
 * Robolectric shadow of BluetoothDevice that lets the app reach the instrument stand-in (Instrument)
 * paired at the device's address: every rfcomm socket the app creates is a fresh shadow socket, served
 * by its own thread for as long as the socket lives (one of an instrument switched off is closed, so its
 * connect fails). The thread reads the commands the app writes
 * (ShadowBluetoothSocket's output-stream sink) and writes each answer, in one write, to what the app
 * reads (its input-stream feeder). For tests only: @Config(shadows = ShadowInstrumentDevice.class).
 */
package si.melnerix.eurolink.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowInstrumentDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// The uuid is ignored, and the socket always reaches the Instrument paired at this
		// address; Android connects to the service record that the uuid names.
		return open();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return open();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
		// The channel is ignored here, while Android uses it to choose the RFCOMM channel.
		return open();
	}

	private BluetoothSocket open() throws IOException {
		final Instrument instrument = Instrument.at(realDevice.getAddress());
		if (instrument == null)
			throw new IOException("No instrument at " + realDevice.getAddress());
		final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket pipes = Shadow.extract(socket);
		if (instrument.off) {
			socket.close(); // its connect fails
			return socket;
		}
		Thread thread = new Thread(() -> serve(instrument, socket, pipes.getOutputStreamSink(), pipes.getInputStreamFeeder()),
				"instrument " + realDevice.getAddress());
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	/** Answers each CR-ended command line until the app closes the socket (or never connects it). */
	private static void serve(Instrument instrument, BluetoothSocket socket, InputStream in, OutputStream out) {
		long start = System.currentTimeMillis();
		boolean connected = false;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			Instrument.Link link = instrument.new Link();
			while (true) {
				if (socket.isConnected())
					connected = true;
				else if (connected || System.currentTimeMillis() - start > 60000)
					return;
				// polls instead of blocking in read(), which fails once the app's writing thread has ended
				int n = in.available();
				if (n == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] buffer = new byte[n];
				n = in.read(buffer, 0, n);
				for (int i = 0; i < n; i++) {
					if (buffer[i] != '\r') {
						if (buffer[i] != '\n')
							line.write(buffer[i]);
						continue;
					}
					String answer = null;
					try {
						answer = instrument.answer(link, new String(line.toByteArray(), link.cs));
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					line.reset();
					if (answer != null)
						write(out, answer.getBytes(link.cs));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed its end
		}
	}

	private static void write(OutputStream out, byte[] bytes) throws IOException, InterruptedException {
		for (int tries = 0;; tries++) {
			try {
				out.write(bytes);
				out.flush();
				return;
			} catch (IOException e) {
				// the pipe checks the app's last reader thread, which can end before the next one reads
				if (tries >= 200 || !"Read end dead".equals(e.getMessage()))
					throw e;
				Thread.sleep(10);
			}
		}
	}
}
