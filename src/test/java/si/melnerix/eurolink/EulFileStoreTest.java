/*
 * Round-trips .eul structure files through EulFileStore.readEulFile and writeEulFile. The first
 * test writes a Cp1250 file by hand with an instrument section and three items. It reads the file
 * and checks labels, hints, parsed measurements and the lines kept as warnings, then writes and
 * rereads it to compare dumps. The second test shows how a new structure with no version gets one
 * from the operation mode when it is written.
 */
package si.melnerix.eurolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.measurement.EarthTest;

/** The .eul reader and writer on a tree with results, hints, unparsed lines and a code page. */
public class EulFileStoreTest extends OpenedStructureBase {
    @Test
    public void treeWithResultsAndWarningsReadsBackAfterWrite() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "in.eul");
        // Lines are joined with CRLF and encoded in Cp1250, the code page the header names, so the
        // accented label only decodes right if the reader honours CodePage.
        Files.write(file.toPath(), String.join("\r\n", "Version: 3", "CodePage: 1250", "", "$InstrumentData%",
                "1: 90", "2: Installation tester", "3: DEMO", "4: 1.4.2", "5: EU", "6: SLOVENSKI", "7: 20310458", "------",
                "$StructureItems%",
                "ID: 1", "PID: -1", "BID: -1", "Name: Hiša Čebelar", "Type: 1", "----------1",
                "ID: 2", "PID: 1", "BID: -1", "Name: Earth", "Type: 23", "Note before the header",
                "ResText: X#PD14.03.2024 09:48 (J. Novak)", "ResText: X#PN#Earth",
                "FP_String: F;8;0;0;100;12.4;1.28k;864", "FP_String: F;6;9;0;1", "Remark: checked", "----------2",
                "ID: 5", "PID: 1", "BID: 2", "Name: Schedule", "Type: 23", "ResText: X#PD14.03.2024 10:00",
                "FP_String: F;37;0;0;111;2", "----------3", "").getBytes(Charset.forName("Cp1250")));

        EulFileStore.FileData in = EulFileStore.readEulFile(app, file.getPath());
        assertFalse(in.state.valid);
        // CodePage: 1250 maps to the windows-1250 charset, which FileData keeps for writing back.
        assertEquals("windows-1250", in.charset.name());
        Item earth = in.items.get(0).children.get(0);
        assertEquals("Hiša Čebelar", in.items.get(0).label);
        // A line before the item's first ResText is kept as a hint.
        assertEquals(Arrays.asList("Note before the header"), earth.getHints());
        assertEquals(1, earth.getMeasurements().length);
        // Only the first FP_String becomes an EarthTest; its values print with units, and 1.28k
        // keeps its suffix.
        assertEquals("{Type=3W, Limit=100Ω, R=12.4Ω, Rc=1.28kΩ, Rp=864Ω}", ((EarthTest) earth.getMeasurements()[0]).values.toString());
        // Lines the reader does not turn into data, here the second FP_String and the Remark, are
        // kept verbatim as warnings so a write can put them back.
        assertEquals(Arrays.asList("FP_String: F;6;9;0;1", "Remark: checked"), earth.getWarnings());
        Item schedule = in.items.get(0).children.get(1);
        assertEquals(0, schedule.getMeasurements().length);
        // The item with BID 2 keeps its FP_String only as a warning and has no measurement.
        assertEquals(Arrays.asList("FP_String: F;37;0;0;111;2"), schedule.getWarnings());

        File out = new File(file.getParent(), "out.eul");
        EulFileStore.writeEulFile(app, new Session.SessionData(in.items, in.version, in.reportComments, in.charset), out.getPath());
        EulFileStore.FileData back = EulFileStore.readEulFile(app, out.getPath());
        // dump covers the whole trees, so everything read, hints and warnings included, must
        // survive the write.
        assertEquals(dump(in.items), dump(back.items));
        assertEquals("3", back.version);
        assertEquals(in.charset, back.charset);
        assertArrayEquals(in.reportComments, back.reportComments);
        assertFalse(back.state.valid);

        // With these four fields cleared, the hint and the measurement still come back after a
        // write and reread.
        earth.setLocation(null);
        earth.setTimestamp(null);
        earth.setComment(null);
        earth.setSerialNumber(null);
        EulFileStore.writeEulFile(app, new Session.SessionData(in.items, in.version, in.reportComments, in.charset), out.getPath());
        earth = EulFileStore.readEulFile(app, out.getPath()).items.get(0).children.get(0);
        assertEquals(Arrays.asList("Note before the header"), earth.getHints());
        assertEquals(1, earth.getMeasurements().length);
    }

    @Test
    public void newStructureTakesTheVersionOfTheOperationMode() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "new.eul");
        AppSettings.setOperationMode(app, AppSettings.OperationMode.Uk);
        // Version and report comments are left null, as for a structure never written before.
        Session.SessionData data = new Session.SessionData(new ArrayList<Item>(), null, null, Charset.forName("windows-1252"));
        EulFileStore.writeEulFile(app, data, file.getPath());
        // writeEulFile fills the version into data itself: UK mode gives 13, and EU mode gives 3
        // below.
        assertEquals("13", data.version);
        String text = new String(Files.readAllBytes(file.toPath()), "windows-1252");
        // With null report comments no $ReportComments% section is written, and reading back gives
        // an empty array.
        assertFalse(text, text.contains("$ReportComments%"));
        EulFileStore.FileData back = EulFileStore.readEulFile(app, file.getPath());
        assertEquals("13", back.version);
        assertEquals(0, back.items.size());
        assertEquals(0, back.reportComments.length);

        AppSettings.setOperationMode(app, AppSettings.OperationMode.Eu);
        data = new Session.SessionData(new ArrayList<Item>(), null, null, Charset.forName("windows-1252"));
        EulFileStore.writeEulFile(app, data, file.getPath());
        assertEquals("3", EulFileStore.readEulFile(app, file.getPath()).version);
    }
}
