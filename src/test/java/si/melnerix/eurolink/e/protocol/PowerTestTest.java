/*
 * Robolectric tests that pass raw record fields, as string arrays, to the parsing classes of
 * several protocol packages. Each test checks the strings, with their units, that a class puts in
 * its values map. Classes with the same name from other packages are written fully qualified; the
 * bare VoltageMeasurement is the imported measurement one.
 */
package si.melnerix.eurolink.e.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.melnerix.eurolink.measurement.VoltageMeasurement;

@RunWith(RobolectricTestRunner.class)
public class PowerTestTest {
    @Test
    public void energyRecordKeepsBothEnergyDirections() {
        // Field 4 gives Pt, and fields 5 and 6 give Ep+ and Ep-, each with its unit appended: 1200
        // becomes "1200W" and 350 becomes "350Wh".
        PowerTest test = new PowerTest(new String[] {"F", "57", "2", "0", "1200", "350", "20", "01:30:00"});
        assertEquals("350Wh", test.values.get("Ep+"));
        assertEquals("20Wh", test.values.get("Ep-"));
        assertEquals("1200W", test.values.get("Pt"));
    }

    @Test
    public void earthRecordShowsItsProbeWarnings() {
        // Field 6, 12.5, is shown as Re with Ω appended, and the warning text is built from the
        // other fields.
        EarthTest test = new EarthTest(new String[] {"F", "5", "0", "0", "5", "100", "12.5", "300", "400"});
        assertEquals("Low current, Rc probe", test.values.get("Warnings"));
        assertEquals("12.5Ω", test.values.get("Re"));
    }

    @Test
    public void solarRecordsKeepTheMeasuredValuesBesideTheModuleRatings() {
        String[] module = {"MOD", "250", "15", "45", "30.1", "8.3", "8.9", "37.5", "0.05", "-0.3", "-0.4", "0.5"};
        String[] ui = new String[30];
        // Fills the 18 measured fields with "10" to "117", so each assertion shows which index fed
        // which value: Umpp "19V" comes from index 9, Impp "111A" from index 11 and Isc "17A" from
        // index 7.
        for (int i = 0; i < 18; i++)
            ui[i] = "1" + i;
        // Indices 2, 14 and 15 are overwritten with small values before the module ratings are
        // copied into fields 18 to 29.
        ui[2] = "5";
        ui[14] = "1";
        ui[15] = "0";
        System.arraycopy(module, 0, ui, 18, 12);
        SolarMeasurement test = new SolarMeasurement(ui);
        assertEquals("19V", test.values.get("Umpp"));
        assertEquals("111A", test.values.get("Impp"));
        assertEquals("17A", test.values.get("Isc"));
        // Module field 4, 30.1, is kept under its own key beside the measured Umpp.
        assertEquals("30.1V", test.values.get("Umpp (module)"));

        String[] u0ik = new String[24];
        // The shorter 24-field record has 12 measured fields followed by the same 12 module
        // fields. Isc again comes from index 7, and Isc (module) comes from module field 6, 8.9.
        for (int i = 0; i < 12; i++)
            u0ik[i] = "1" + i;
        u0ik[2] = "2";
        u0ik[8] = "1";
        u0ik[9] = "0";
        System.arraycopy(module, 0, u0ik, 12, 12);
        test = new SolarMeasurement(u0ik);
        assertEquals("17A", test.values.get("Isc"));
        assertEquals("8.9A", test.values.get("Isc (module)"));
    }

    @Test
    public void voltageRecordsOfAnItSystemShowTheRowsOfTheirPhaseMode() {
        // Field 5 picks the rows. With 1, the values give U12 from 400 and U23 from 402, and there
        // is no U1pe. With 0, they give U12 and U2pe (from 232), and there is no U13.
        si.melnerix.eurolink.e.protocol.VoltageMeasurement three =
                new si.melnerix.eurolink.e.protocol.VoltageMeasurement(new String[] {"F", "4", "0", "0", "2", "1", "400", "401", "402", "50"});
        assertEquals("400V", three.values.get("U12"));
        assertEquals("402V", three.values.get("U23"));
        assertFalse(three.values.containsKey("U1pe"));
        si.melnerix.eurolink.e.protocol.VoltageMeasurement one =
                new si.melnerix.eurolink.e.protocol.VoltageMeasurement(new String[] {"F", "4", "0", "0", "2", "0", "230", "231", "232", "50"});
        assertEquals("230V", one.values.get("U12"));
        assertEquals("232V", one.values.get("U2pe"));
        assertFalse(one.values.containsKey("U13"));

        // This record has one more field before the values, which start at field 7, and its keys
        // name the phases the other way round, U21 and U32.
        VoltageMeasurement measured = VoltageMeasurement.fromStrings(new String[] {"F", "4", "0", "0", "2", "2", "1", "400", "401", "402", "50"});
        assertEquals("400V", measured.values.get("U21"));
        assertEquals("402V", measured.values.get("U32"));
        assertFalse(measured.values.containsKey("U1pe"));
    }

    @Test
    public void rcdRecordsLabelTheirWaveformCodes() {
        // The same record gives a different RCD type label in each of the two protocol packages;
        // the trailing space, and the trailing comma and space, are part of the expected text.
        RcdTest uc = new RcdTest(new String[] {"F", "6", "4", "0", "0.03", "A#S319", "50", "12"});
        assertEquals("A 180° ", uc.values.get("RCD type"));
        si.melnerix.eurolink.eurotest.protocol.RcdTest eurotest =
                new si.melnerix.eurolink.eurotest.protocol.RcdTest(new String[] {"F", "6", "4", "0", "0.03", "A#S319", "50", "12"});
        assertEquals("A, 180°, ", eurotest.values.get("RCD type"));
        si.melnerix.eurolink.measurement.RcdTest auto = new si.melnerix.eurolink.measurement.RcdTest(
                new String[] {"F", "6", "2", "0", "1", "0.03", "#S323", "50", "0.02", "0.03", "0.04", "0.05", "0.06", "0.07", "12"});
        assertEquals("0.04s", auto.values.get("t x1 +"));
    }
}
