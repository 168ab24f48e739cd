/*
 * A stand-in for the test instrument, for tests only: the instrument is a device the machines lack.
 * It holds an identity (the lines it answers to MWH) and a tree of the app's Items whose Result items
 * keep their record lines (FP_String form), and answers the app's Bluetooth commands from that
 * structure in the protocol its model code picks through AbstractDevice.createDevice (54/70
 * LegacyEurolinkProtocol, 80/82/83 EurotestProtocol, any other EurolinkProtocol), so a send followed
 * by a download returns what was sent. ShadowInstrumentDevice serves
 * it over the sockets the app opens.
 */
package si.melnerix.eurolink.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import si.melnerix.eurolink.EulFileStore;
import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.checksum.Checksum;
import si.melnerix.eurolink.device.AbstractDevice;
import si.melnerix.eurolink.device.AutoSequence;
import si.melnerix.eurolink.device.LinesProvider;
import si.melnerix.eurolink.device.TestItem;
import si.melnerix.eurolink.eurotest.protocol.EurotestProtocol;
import si.melnerix.eurolink.measurement.EurolinkProtocol;

public class Instrument {
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final Map<String, Instrument> PAIRED = new ConcurrentHashMap<>();
	/** Function code as a .eul holds it, and the function value the legacy and EurotestProtocol wire carries. */
	private static final int[][] FUNK = { { 51, 1 }, { 52, 2 }, { 53, 3 }, { 54, 4 }, { 55, 5 }, { 56, 6 }, { 61, 6 }, { 62, 6 },
			{ 57, 7 }, { 58, 8 }, { 63, 9 }, { 64, 10 }, { 65, 11 }, { 66, 12 }, { 68, 13 }, { 69, 14 }, { 113, 16 } };

	/** The lines answered to MWH, each "NN: value". */
	public final List<String> identity = new ArrayList<>();
	/** The structure; Result items hold the records. */
	public final ArrayList<Item> items = new ArrayList<>();
	/** How many of the next record answers (MR1) come spoiled: a wrong checksum, or from an EurotestProtocol instrument a bare SER2 (memory error). */
	public int faults;
	/** How many of the next item title answers (MN1) come without their checksum. */
	public int bareNames;
	/** Switched off: every connect to it fails. */
	public boolean off;
	/** Every non-empty command line received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final Map<Item, List<String>> lines = new IdentityHashMap<>();

	public Instrument(int modelCode, String serial) {
		Object[] v = { modelCode, "INSTRUMENT", "MODEL", "1.00", "EU", "ENGLISH", serial, "", "" };
		for (int i = 0; i < v.length; i++)
			set(i + 1, v[i]);
	}

	/** Identity line n: 1 model code, 2 name, 3 model, 4 firmware, 5 variant, 6 language, 7 serial, 8 firm data, 9 user data. */
	public Instrument set(int n, Object value) {
		while (identity.size() < n)
			identity.add(String.format(Locale.ROOT, "%02d: ", identity.size() + 1));
		identity.set(n - 1, String.format(Locale.ROOT, "%02d: %s", n, value));
		return this;
	}

	/** Adds the 12th line "12: levels" (the legacy and EurotestProtocol then use that depth and the extended format). */
	public Instrument levels(int levels) {
		return set(12, levels);
	}

	/** Replaces the tree with the one in a .eul (read by the app's EulFileStore), keeping each Result's FP_String lines; the file's instrument data, if any, become the identity. */
	public Instrument load(Context context, String eulPath) throws Exception {
		EulFileStore.FileData data = EulFileStore.readEulFile(context, eulPath);
		items.clear();
		lines.clear();
		items.addAll(data.items);
		if (data.reportComments.length > 6) {
			identity.clear();
			identity.addAll(Arrays.asList(data.reportComments));
		}
		int id = -1;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(eulPath), data.charset))) {
			for (String l; (l = reader.readLine()) != null;) {
				if (l.startsWith("ID: "))
					id = Integer.parseInt(l.substring(4).trim());
				else if (l.startsWith("FP_String: ") && Item.find(items, id).item != null)
					lines.computeIfAbsent(Item.find(items, id).item, k -> new ArrayList<>()).add(l.substring(11));
			}
		}
		return this;
	}

	/** Adds an element under parent (null: top level). */
	public Item add(Item parent, Item.ElementType type, String label) {
		Item item = new Item(maxIndex(items) + 1);
		item.type = type;
		item.label = label;
		if (parent == null)
			items.add(item);
		else {
			if (parent.children == null)
				parent.children = new ArrayList<>();
			parent.children.add(item);
		}
		return item;
	}

	/** Adds a Result under parent with its header ("X#PDdd.mm.yyyy hh:mm (operator)", or null) and its F; lines as a .eul holds them. */
	public Item result(Item parent, String header, String... records) {
		Item item = add(parent, Item.ElementType.Result, "");
		if (header != null) {
			AbstractDevice.ParsedHeader parsed = AbstractDevice.parseHeader(header);
			item.setLocation(header);
			item.setTimestamp(parsed.date);
			item.setComment(parsed.operator);
		}
		lines.computeIfAbsent(item, k -> new ArrayList<>()).addAll(Arrays.asList(records));
		return item;
	}

	/** The record lines of a Result: those given or loaded, else those of its measurements. */
	public List<String> linesOf(Item item) {
		if (lines.containsKey(item))
			return lines.get(item);
		List<String> ret = new ArrayList<>();
		TestItem[] measurements = {};
		try {
			measurements = item.getMeasurements();
		} catch (NullPointerException e) {
			// no measurements
		}
		for (TestItem t : measurements)
			if (t instanceof LinesProvider)
				Collections.addAll(ret, ((LinesProvider) t).getLines());
			else if (t.name != null)
				ret.add(t.name);
		return ret;
	}

	/** Pairs the instrument: a bonded device with this address and name on an enabled adapter. */
	public BluetoothDevice pair(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>();
		if (adapter.getBondedDevices() != null)
			bonded.addAll(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		PAIRED.put(address, this);
		return device;
	}

	public static BluetoothDevice install(Instrument instrument) {
		return instrument.pair(ADDRESS, "Instrument");
	}

	static Instrument at(String address) {
		return PAIRED.get(address);
	}

	public Charset charset() {
		String language = AbstractDevice.parseLanguage(identity.toArray(new String[0]));
		Charset charset = AbstractDevice.LANGUAGE_CHARSETS.get(language);
		if (charset == null)
			charset = AbstractDevice.ALPHABET_CHARSETS.get(language);
		return charset != null ? charset : AbstractDevice.DEFAULT_CHARSET;
	}

	/** What one connection remembers between commands. */
	class Link {
		final AbstractDevice dev = AbstractDevice.createDevice(identity.toArray(new String[0]));
		final boolean eurolink = dev instanceof EurolinkProtocol, eurotest = dev instanceof EurotestProtocol;
		final boolean ext = identity.size() > 11;
		final int depth = dev.getLevelCount();
		final Charset cs = charset();
		final Map<String, Item> sent = new HashMap<>();
		List<String> pending, names, records, stream;
		int need, next;
		String end;
	}

	/** The answer to one command line, exactly up to the terminator the app waits for; null for none. */
	synchronized String answer(Link k, String line) {
		if (!line.isEmpty())
			received.add(line);
		if (k.need > 0) {
			k.pending.add(line);
			if (--k.need > 0)
				return null;
			return k.pending.get(0).equals("MAS") ? addEurolink(k) : "SER\r";
		}
		String[] a = line.split(";");
		switch (a[0]) {
			case "MRD": return "SER\r";
			case "MWH": return String.join("\r", identity) + "\rSER";
			case "MEX": return "SER";
			case "MCM":
				items.clear();
				lines.clear();
				return "SER";
			case "MFM":
				k.sent.clear();
				return null;
			case "MPR":
			case "MAS":
				if (a.length > 1)
					return addLegacy(k, line);
				k.pending = new ArrayList<>(Collections.singletonList(line));
				k.need = line.equals("MPR") ? 1 : 5;
				return null;
			case "MNU":
			case "MNS":
				scan(k);
				return (a[0].equals("MNU") ? k.records : k.names).size() + "\rSER\r";
			case "MNN":
				scan(k);
				return k.names.size() + "\rSER\r";
			case "MR1":
			case "MN1":
				if (k.records == null)
					scan(k);
				String r = (a[0].equals("MR1") ? k.records : k.names).get(Integer.parseInt(a[1]) - 1);
				if (a[0].equals("MR1") && faults > 0) {
					faults--;
					return k.eurotest ? "SER2\r" : r.replaceFirst(";!..", ";!ZZ");
				}
				if (a[0].equals("MN1") && bareNames > 0) {
					bareNames--;
					return r.replaceFirst(";!..", "");
				}
				return r;
			case "MST":
			case "MRA":
				scan(k);
				k.stream = a[0].equals("MST") ? k.names : k.records;
				k.next = 0;
				k.end = a[0].equals("MST") ? "SER" : "-\r";
				return next(k);
			case "+": return next(k);
			default: return null;
		}
	}

	private String next(Link k) {
		if (k.stream == null)
			return null;
		if (k.next < k.stream.size())
			return k.stream.get(k.next++);
		k.stream = null;
		return k.end;
	}

	/** LegacyEurolinkProtocol and EurotestProtocol "MAS;p1;..;pN;type;label;00;!checksum": adds the element under the one sent at its parent's path. */
	private String addLegacy(Link k, String line) {
		int cut = line.lastIndexOf(";!");
		String text = cut < 0 ? line : line.substring(0, cut);
		if (cut < 0 || !new Checksum(text, k.cs).matches(line.substring(cut + 2)))
			return "SER1\r";
		String[] a = text.split(";", -1);
		int n = 0;
		while (n < k.depth && !a[n + 1].equals("0"))
			n++;
		Item parent = n > 1 ? k.sent.get(String.join(";", Arrays.copyOfRange(a, 1, n))) : null;
		Item item = add(parent, k.dev.toElement(Integer.parseInt(a[k.depth + 1])), String.join(";", Arrays.copyOfRange(a, k.depth + 2, a.length - 1)));
		k.sent.put(String.join(";", Arrays.copyOfRange(a, 1, n + 1)), item);
		return "SER\r";
	}

	/** EurolinkProtocol "MAS", "FFF0", parent id or "FFFF", "FFF0", label, type and flags: adds the element, answers its id. */
	private String addEurolink(Link k) {
		List<String> m = k.pending;
		Item parent = m.get(2).equals("FFFF") ? null : Item.find(items, Integer.parseInt(m.get(2), 16)).item;
		Item item = add(parent, k.dev.toElement(Integer.parseInt(m.get(5).substring(0, 2), 16)), m.get(4));
		return String.format("%04X\rSER", item.index);
	}

	private void scan(Link k) {
		k.names = new ArrayList<>();
		k.records = new ArrayList<>();
		walk(k, items, new ArrayList<Item>());
	}

	/** Collects the element lines (names) and the result records of the tree, depth first. */
	private void walk(Link k, List<Item> list, List<Item> path) {
		Item parent = path.isEmpty() ? null : path.get(path.size() - 1), previous = null;
		for (Item item : list) {
			if (item.type == Item.ElementType.Result || item.type == Item.ElementType.ResultGraph) {
				if (parent != null && !linesOf(item).isEmpty())
					record(k, path, item);
				continue;
			}
			List<Item> p = new ArrayList<>(path);
			p.add(item);
			if (k.eurolink)
				k.names.add(String.format("%s\r%s\r%s\r%s\r%02X0000000000FFFFFFFFFFFFFFFFFFFF\r", id(item), id(parent), id(previous), item.label, code(k, item)));
			else if (p.size() <= k.depth)
				k.names.add(frame(k, "N" + (k.ext ? ";" + item.index : "") + path(k, p, false) + ";" + code(k, item) + ";" + item.label));
			else
				continue;
			previous = item;
			if (item.children != null)
				walk(k, item.children, p);
		}
	}

	private void record(Link k, List<Item> path, Item result) {
		List<String> f = linesOf(result);
		if (k.eurolink) {
			StringBuilder r = new StringBuilder("P" + id(path.get(path.size() - 1)) + "\r" + header(result) + "\r");
			r.append(result.getSerialNumber() != null ? result.getSerialNumber() : "X#PN#" + (result.label == null ? "" : result.label)).append('\r');
			for (String l : f)
				r.append(l).append('\r');
			k.records.add(r + "-\r");
			return;
		}
		Calendar t = timestamp(result);
		String head = frame(k, "P" + (k.ext ? ";" + result.index : "") + path(k, path, true))
				+ frame(k, String.format(Locale.ROOT, "D;%d;%d;%d;%d;%d", t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.MONTH) + 1,
						t.get(Calendar.YEAR), t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE)));
		String level = result.level > 1 ? frame(k, "V;" + result.level) : "";
		if (k.eurotest && f.size() > 1) {
			// an autotest: one record, "A;<stages>" as its third line, then every stage's F line
			int n = Math.min(f.size(), 9), code = 1;
			for (AutoSequence s : AutoSequence.values())
				if (s.getLabel().equals(result.label))
					code = s.getCode();
			StringBuilder r = new StringBuilder(head + frame(k, "A;" + n + ";0;" + code) + level);
			for (String l : f.subList(0, n))
				r.append(frame(k, wire(l)));
			k.records.add(r.toString());
		} else
			for (String l : f)
				k.records.add(head + level + frame(k, wire(l)));
	}

	/** ";p1;..;pN" then ";t1;..;tN" (types), or ";p1;t1;..;pN;tN" in the extended format; levels below the path are 0. */
	private String path(Link k, List<Item> p, boolean types) {
		StringBuilder positions = new StringBuilder(), codes = new StringBuilder();
		for (int j = 0; j < k.depth; j++) {
			int position = j < p.size() ? (j == 0 ? items : p.get(j - 1).children).indexOf(p.get(j)) + 1 : 0;
			int code = j < p.size() ? code(k, p.get(j)) : 0;
			positions.append(';').append(position);
			(types && k.ext ? positions : codes).append(';').append(code);
		}
		return types ? positions.toString() + codes : positions.toString();
	}

	/** A .eul F line as the legacy wire carries it: the function value for the file's code, no old checksum field. */
	private static String wire(String line) {
		String[] p = line.replaceFirst(";![^;]*;?$", "").split(";", -1);
		for (int[] m : FUNK)
			if (p.length > 1 && p[1].equals(String.valueOf(m[0])))
				p[1] = String.valueOf(m[1]);
		return String.join(";", p);
	}

	private static String frame(Link k, String text) {
		return text + ";!" + new Checksum(text, k.cs).getValue() + "\r";
	}

	private static int code(Link k, Item item) {
		try {
			return k.dev.toElementCode(item.type);
		} catch (Error e) {
			return 0;
		}
	}

	private static String id(Item item) {
		return item == null ? "FFFF" : String.format("%04X", item.index);
	}

	private static Calendar timestamp(Item result) {
		if (result.getTimestamp() != null)
			return result.getTimestamp();
		return result.getLocation() != null ? AbstractDevice.parseHeader(result.getLocation()).date : Calendar.getInstance();
	}

	private static String header(Item result) {
		if (result.getLocation() != null)
			return result.getLocation();
		return String.format(Locale.ROOT, "X#PD%1$td.%1$tm.%1$tY %1$tH:%1$tM", timestamp(result))
				+ (result.getComment() != null ? " (" + result.getComment() + ")" : "");
	}

	private static int maxIndex(List<Item> list) {
		int max = 0;
		for (Item item : list)
			max = Math.max(max, Math.max(item.index, item.children == null ? 0 : maxIndex(item.children)));
		return max;
	}
}
