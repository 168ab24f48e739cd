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
		public String name;
		public String[] names;
		public Charset charset;

		public SessionData(ArrayList<Item> items, String name, String[] names, Charset charset)
		{
			this.items = items;
			this.name = name;
			this.names = names;
			this.charset = charset;
		}
	}

	private static SessionData currentSession;
	private static Item[] clipboardItems;

	/**
	 * Despite the name, this returns the largest positive index anywhere in the trees, or 0 for an
	 * empty list. Example: a root with index 3 and a child with index 7 gives 7.
	 */
	public static int maxDepth(ArrayList<Item> items)
	{
		int maxDepth = 0;
		for (Item item: items) {
			int depth = depthOf(item); 
			maxDepth = depth>maxDepth? depth : maxDepth;
		}

		return maxDepth;
	}

	private static int depthOf(Item item)
	{
		int depth = 0;
		if (item.index > 0)
			depth = item.index;
		if (item.children != null)
			for (Item child: item.children)
			{
				int depthChild = depthOf(child);
				depth = depthChild>depth? depthChild : depth;
			}

		return depth;
	}

	public static ArrayList<Item> getClipboardItems()
	{
		return currentSession == null? null : currentSession.items;
	}

	public static void runCommand(final Context context, final BluetoothDevice device, final AbstractDevice.ProgressListener progress, final BluetoothCommunicator.ProgressListener listener, CallAsync.Callback<AbstractDevice.ProbeData> callback)
	{
		CallAsync.callAsync(new CallAsync.DataSource() {
			@Override
			public Object get() throws Exception {
				return execute();
			}

			public AbstractDevice.ProbeData execute() throws Exception {
				AbstractDevice.ConnectedDevice connectDevice = AbstractDevice.connect(context, device, listener);
				AbstractDevice.ProbeData data;

				// endSession always runs, even if readData throws. The charset and fields are set
				// only on success.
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

	public static void setSession(ArrayList<Item> items, String openedFileName, String[] names, Charset charset)
	{
		currentSession = new SessionData(items, openedFileName, names, charset);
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

	public static int getClipboardDepth() {
		// Returns 0 when no session is set.
		return currentSession == null? 0: Session.maxDepth(currentSession.items);
	}
}
