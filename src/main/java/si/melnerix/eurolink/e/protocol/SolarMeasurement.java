/*
 * Turns one solar test record, already split into string fields, into an ordered map of labelled
 * display values. The constructor reads the type code from field 2 and stores the type's label
 * first. It then switches on the type to decide which field indices hold which quantity; fields 0,
 * 1 and 3 are never read. Panel, U0IK and Ui share the temperature-sensor and environment decoders
 * and also pass a block of module data to addModule and a block of settings to addTail, at offsets
 * that differ by type. The map is a LinkedHashMap, so the order of the puts is the order the
 * entries are kept in.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.TextPadder;

/**
 * Decode solar measurement.
 */
public class SolarMeasurement extends MapTestItem {

    /**
     * Maps the numeric type code from field 2 to a type and its display label; the codes run from
     * 1 to 5.
     */
    public enum SolarType
    {
        /**
         * The Panel and Inverter labels come from string resources and are fetched once, when the
         * enum class is first initialised. The application context must exist by then, and the
         * stored label does not change afterwards.
         */
        Panel(1, ApplicationEurolink.getAppContext().getString(R.string.panel)),
        U0IK(2, "U0IK"),
        Inverter(3, ApplicationEurolink.getAppContext().getString(R.string.inverter)),
        Env(4, "Env"),
        Ui(5, "UI");

        private int code;
        private String label;

        private SolarType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public int getCode()
        {
            return code;
        }

        public String getLabel()
        {
            return label;
        }

        /**
         * Scans values() in declaration order and returns the first match; for example, code 3
         * returns Inverter. Any unmatched code, such as 0 or 6, throws IllegalArgumentException,
         * so the constructor never ends up with a null type.
         */
        public static SolarType fromCode(int code)
        {
            for (SolarType v : values())
            {
                if (v.getCode() == code)
                    return v;
            }

            throw new IllegalArgumentException("Invalid solar type: " + code);
        }
    }

    /**
     * Set once by the constructor and read by isOptional.
     */
    public SolarType type;

    public SolarMeasurement(String[] fields)
    {
        // Field 2 must be a parseable integer. A non-number throws NumberFormatException and an
        // unknown code throws IllegalArgumentException, both before the map is created.
        type = SolarType.fromCode(Integer.parseInt(fields[2]));

        values = new LinkedHashMap<>();

        // Put first, so the type label leads the map.
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());

        switch (type)
        {
            case Panel:
                // STC and measured values are put in pairs for each quantity, so the display order
                // U, I, P reads fields 4, 7, 5, 8, 6, 9 rather than field order.
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.u_stc), fields, 4, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.u_meas), fields, 7, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.i_stc), fields, 5, "A");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.i_meas), fields, 8, "A");

                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.p_stc), fields, 6, "W");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.p_meas), fields, 9, "W");

                // Pmax is field 10 but Ptheo is field 12, because field 11 holds the STC value put
                // just below.
                putIfPresentWithSuffix("Pmax", fields, 10, "W");
                putIfPresentWithSuffix("Ptheo", fields, 12, "W");

                putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.n_stc), fields, 11);
                putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.n_meas), fields, 13);

                // Fields that are indexed directly are guarded by a length check, so a shorter
                // record simply omits the key. Here Tsens is a code of 1 or 2 decoded by
                // parseTsens, and any other value throws.
                if (fields.length > 14)
                    values.put("Tsens", parseTsens(fields[14]));

                if (fields.length > 15)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.environment), parseEnvironment(fields[15]));

                putIfPresentWithSuffix("Irr", fields, 16, "W/m2");
                putIfPresentWithSuffix("T", fields, 17, "°C");

                // The module occupies fields 18 to 29 (offset plus 0 to 11). The tail also puts a
                // Tsens key when field 32 exists; in the LinkedHashMap that replaces the value
                // from field 14 but keeps its earlier position.
                addModule(fields, 18);
                addTail(fields, 30);
                break;
            case U0IK:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uo_stc), fields, 4, "V");
                putIfPresentWithSuffix("Uo", fields, 6, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.isc_stc), fields, 5, "A");
                putIfPresentWithSuffix("Isc", fields, 7, "A");

                // U0IK has a shorter layout: the open-circuit voltage and short-circuit current
                // pairs fill fields 4 to 7, so the sensor code sits at 8.
                if (fields.length > 8)
                    values.put("Tsens", parseTsens(fields[8]));

                if (fields.length > 9)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.environment), parseEnvironment(fields[9]));

                putIfPresentWithSuffix("Irr", fields, 10, "W/m2");
                putIfPresentWithSuffix("T", fields, 11, "°C");

                // Here the module spans fields 12 to 23 and the tail starts at 24. Both are added
                // only when the record reaches them, unlike Panel and Ui. A tail Tsens from field
                // 26 replaces the one taken from field 8.
                if (fields.length > 12)
                    addModule(fields, 12);

                if (fields.length > 24)
                    addTail(fields, 24);
                break;
            case Inverter:
                // Field 4 selects the layout. 0 gives single DC and AC values plus efficiency, 1
                // gives only the two powers in fields 5 and 6, and any other integer gives a DC/AC
                // table followed by a three-phase table.
                int inverterType = Integer.parseInt(fields[4]);

                if (inverterType == 0) {
                    putIfPresentWithSuffix("Udc", fields, 5, "V");
                    putIfPresentWithSuffix("Uac", fields, 6, "V");
                    putIfPresentWithSuffix("Idc", fields, 7, "A");
                    putIfPresentWithSuffix("Iac", fields, 8, "A");
                    putIfPresentWithSuffix("Pdc", fields, 9, "W");
                    putIfPresentWithSuffix("Pac", fields, 10, "W");

                    putIfPresent("η", fields, 11);
                } else if (inverterType == 1) {
                    putIfPresentWithSuffix("Pdc", fields, 5, "W");
                    putIfPresentWithSuffix("Pac", fields, 6, "W");
                } else {
                    // This layout indexes fields 5 to 29 directly, so the record needs at least 30
                    // fields or an ArrayIndexOutOfBoundsException is thrown. Row keys differ only
                    // in spacing, as in "U  (V)" and "U (V)", so the DC/AC rows and the phase rows
                    // stay separate map entries.
                    values.put("$line$4", String.format("%s", TextPadder.pad("DC", 12)) + String.format("%s", TextPadder.pad("AC", 12)));
                    values.put("U  (V)",
                            String.format("%s", TextPadder.pad(fields[5], 12)) + " " +
                            String.format("%s", TextPadder.pad(fields[6], 12)));
                    values.put("I    (A)",
                            String.format("%s", TextPadder.pad(fields[7], 12)) + " " +
                            String.format("%s", TextPadder.pad(fields[8], 12)));
                    values.put("P (W)",
                            String.format("%s", TextPadder.pad(fields[9], 12)) + " " +
                            String.format("%s", TextPadder.pad(fields[10], 12)));

                    putIfPresent("η", fields, 11);

                    values.put("PHASE$line$6",
                            String.format("%s", TextPadder.pad("1", 14)) +
                            String.format("%s", TextPadder.pad("2", 15)) +
                            String.format("%s", TextPadder.pad("3", 14)));

                    values.put("U (V)",
                            String.format("%s", TextPadder.pad(fields[24], 12)) +
                            String.format("%s", TextPadder.pad(fields[25], 12)) +
                            String.format("%s", TextPadder.pad(fields[26], 12)));

                    values.put("I   (A)",
                            String.format("%s", TextPadder.pad(fields[27], 12)) +
                            String.format("%s", TextPadder.pad(fields[28], 12)) +
                            String.format("%s", TextPadder.pad(fields[29], 12)));

                    values.put("P  (W)",
                            String.format("%s", TextPadder.pad(fields[12], 12)) +
                            String.format("%s", TextPadder.pad(fields[13], 12)) +
                            String.format("%s", TextPadder.pad(fields[14], 12)));

                    values.put("Q (Var)",
                            String.format("%s", TextPadder.pad(fields[16], 12)) +
                            String.format("%s", TextPadder.pad(fields[17], 12)) +
                            String.format("%s", TextPadder.pad(fields[18], 12)));

                    values.put("S  (VA)",
                            String.format("%s", TextPadder.pad(fields[20], 12)) +
                            String.format("%s", TextPadder.pad(fields[21], 12)) +
                            String.format("%s", TextPadder.pad(fields[22], 12)));

                    putIfPresentWithSuffix("P total", fields, 15, "W");
                    putIfPresentWithSuffix("Q total", fields, 19, "Var");
                    putIfPresentWithSuffix("S total", fields, 23, "VA");

                    // The trailing space makes this key differ from the "η" put from field 11, so
                    // field 30 adds a second entry instead of replacing the first.
                    putIfPresent("η ", fields, 30);
                }
                break;
            case Env:
                // Env carries only four values in fields 4 to 7: the sensor code, the environment
                // source, irradiance and temperature.
                if (fields.length > 4)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.tsens), parseTsens(fields[4]));

                if (fields.length > 5)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.envinput), parseEnvironment(fields[5]));

                putIfPresentWithSuffix("Irr", fields, 6, "W/m2");
                putIfPresentWithSuffix("T", fields, 7, "°C");
                break;
            case Ui:
                // Ui lists each STC value before its measured value, in field order: Uo, Isc,
                // Umpp, Impp and Pmpp fill fields 4 to 13.
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uo_stc), fields, 4, "V");
                putIfPresentWithSuffix("Uo", fields, 5, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.isc_stc), fields, 6, "A");
                putIfPresentWithSuffix("Isc", fields, 7, "A");

                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.umpp_stc), fields, 8, "V");
                putIfPresentWithSuffix("Umpp", fields, 9, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.impp_stc), fields, 10, "A");
                putIfPresentWithSuffix("Impp", fields, 11, "A");

                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.pmpp_stc), fields, 12, "W");
                putIfPresentWithSuffix("Pmpp", fields, 13, "W");

                if (fields.length > 14)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.tsens), parseTsens(fields[14]));

                if (fields.length > 15)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.environment), parseEnvironment(fields[15]));

                putIfPresentWithSuffix("Irr", fields, 16, "W/m2");
                putIfPresentWithSuffix("T", fields, 17, "°C");

                // As in Panel, the module uses fields 18 to 29 and the tail starts at 30.
                addModule(fields, 18);
                addTail(fields, 30);
                break;
        }
    }

    /**
     * Decodes the temperature-sensor code: 1 gives TEMP_AMB and 2 gives TEMP_CELL. Any other
     * integer throws java.lang.Error, which a handler catching Exception will not stop. A
     * non-numeric string throws NumberFormatException first.
     */
    private static String parseTsens(String tsens)
    {
        int code = Integer.parseInt(tsens);

        switch (code)
        {
            case 1:
                return "TEMP_AMB";
            case 2:
                return "TEMP_CELL";
            default:
                throw new Error("Unknown tsens: " + tsens);
        }
    }

    /**
     * Puts twelve consecutive module fields starting at offset, in field order, most of them with
     * a unit suffix. With offset 18, the name is field 18 and Rs is field 29.
     */
    private void addModule(String[] fields, int offset)
    {
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.module_name), fields, offset);
        putIfPresentWithSuffix("Pmax (module)", fields, offset + 1, "W");
        putIfPresent("eff", fields, offset + 2);
        putIfPresentWithSuffix("NOCT", fields, offset + 3, "°C");
        putIfPresentWithSuffix("Umpp (module)", fields, offset + 4, "V");
        putIfPresentWithSuffix("Impp (module)", fields, offset + 5, "A");
        putIfPresentWithSuffix("Isc (module)", fields, offset + 6, "A");
        putIfPresentWithSuffix("Uoc", fields, offset + 7, "V");
        putIfPresentWithSuffix("alpha", fields, offset + 8, "A/°C");
        putIfPresentWithSuffix("beta", fields, offset + 9, "V/°C");
        putIfPresentWithSuffix("gamma", fields, offset + 10, "%/°C");
        putIfPresentWithSuffix("Rs", fields, offset + 11, "Ω");
    }

    /**
     * Decodes the environment-input code: 0, 1 and 2 map to the manual, measured and sinch
     * resource strings. Any other code throws java.lang.Error, as in parseTsens.
     */
    private static String parseEnvironment(String env)
    {
        int code = Integer.parseInt(env);

        switch (code)
        {
            case 0:
                return ApplicationEurolink.getAppContext().getString(R.string.manual);
            case 1:
                return ApplicationEurolink.getAppContext().getString(R.string.measured);
            case 2:
                return ApplicationEurolink.getAppContext().getString(R.string.sinch);
            default:
                throw new Error("Unknown env input: " + env);
        }
    }

    /**
     * Each direct read has its own length check, so a truncated tail still yields its leading
     * keys. Entries are put in the order std, Tsens, Irr. sens, which reads offset, offset plus 2,
     * then offset plus 1. Each flag maps 1 to the first label and any other integer to the second;
     * for example, 0 at offset gives IEC_60891.
     */
    private void addTail(String[] fields, int offset)
    {
        if (fields.length > offset)
            values.put("std", Integer.parseInt(fields[offset]) == 1 ? "CEI_82_25" : "IEC_60891");

        if (fields.length > offset + 2)
            values.put("Tsens", Integer.parseInt(fields[offset + 2]) == 1 ? "AMB" : "CELL");

        if (fields.length > offset + 1)
            values.put("Irr. sens", Integer.parseInt(fields[offset + 1]) == 1 ? "CELL_MON0" : "CELL_POLY");

        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.irr_min), fields, offset + 3);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.mod_serial), fields, offset + 4);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.mod_parrallel), fields, offset + 5);
    }

    @Override
    public boolean isOptional()
    {
        // True only for the Ui type.
        return type == SolarType.Ui;
    }

    @Override
    public int getTitleRes()
    {
        return R.string.solar;
    }
}
