/*
 * Holds the open document's session (items, version, names, charset) and the clipboard items as
 * static state shared by the whole app. maxIndex walks the item trees for the highest index, which
 * paste uses to number new items. runCommand connects to a device on a background call, reads its
 * data and always ends the device session.
 */
package si.melnerix.eurolink;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rendaro.androidutils.CallAsync;

import si.melnerix.eurolink.device.AbstractDevice;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class Session
{
	public static class SessionData
	{
		public ArrayList<Item> items;
		public String version;
		public String[] names;
		public Charset charset;

		public SessionData(ArrayList<Item> items, String version, String[] names, Charset charset)
		{
			this.items = items;
			this.version = version;
			this.names = names;
			this.charset = charset;
		}
	}

	private static SessionData currentSession;
	private static Item[] clipboardItems;

	/**
	 * Returns the largest positive index anywhere in the trees, or 0 for an empty list. Example: a
	 * root with index 3 and a child with index 7 gives 7.
	 */
	public static int maxIndex(ArrayList<Item> items)
	{
		int maxIndex = 0;
		for (Item item: items) {
			int index = maxIndexOf(item); 
			maxIndex = index>maxIndex? index : maxIndex;
		}

		return maxIndex;
	}

	/**
	 * Indexes of zero or below are ignored, so a tree with no positive index gives 0.
	 */
	private static int maxIndexOf(Item item)
	{
		int index = 0;
		if (item.index > 0)
			index = item.index;
		if (item.children != null)
			for (Item child: item.children)
			{
				int childIndex = maxIndexOf(child);
				index = childIndex>index? childIndex : index;
			}

		return index;
	}

	public static ArrayList<Item> getItems()
	{
		// Null when no session has been set, and getMaxIndex then returns 0.
		return currentSession == null? null : currentSession.items;
	}

	public static void runCommand(final Context context, final BluetoothDevice device, final AbstractDevice.ProgressListener progress, final BluetoothCommunicator.ProgressListener listener, CallAsync.Callback<AbstractDevice.ProbeData> callback)
	{
		CallAsync.callAsync(new CallAsync.DataSource() {
			@Override
			public Object get() throws Exception {
				return execute();
			}

			// endSession runs in a finally block, so the device session is ended even when
			// readData throws. The charset and fields are copied onto the result only after a
			// successful read.
			public AbstractDevice.ProbeData execute() throws Exception {
				AbstractDevice.ConnectedDevice connectDevice = AbstractDevice.connect(context, device, listener);
				AbstractDevice.ProbeData data;

				try {
					data = connectDevice.device.readData(context, device, connectDevice.charset, progress, listener);
				} finally {
					connectDevice.device.endSession(context, device);
				}

				data.charset = connectDevice.charset;
				data.fields = connectDevice.fields;

				return data;
			}
		}, callback);	
	}

	public static void setSession(ArrayList<Item> items, String version, String[] names, Charset charset)
	{
		currentSession = new SessionData(items, version, names, charset);
	}

	public static void setClipboard(Item[] selectedElements)
	{
		clipboardItems = selectedElements;
	}

	public static SessionData getSession()
	{
		return currentSession;
	}

	public static Item[] getClipboard()
	{
		return clipboardItems;
	}

	public static int getMaxIndex() {
		return currentSession == null? 0: Session.maxIndex(currentSession.items);
	}
}
