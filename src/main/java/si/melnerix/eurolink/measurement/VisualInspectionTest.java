/*
 * Gathers the records of one visual inspection, whose data spans several lines, into a single
 * measurement under its parent item. parseLine reads the sixth semicolon-separated field as a
 * sequence number. A value of 1, or a record with five fields or fewer, starts a new test and adds
 * it to the parent; any other number appends the record to the parent's last measurement.
 * getItemLabels hands out the fixed inspectionItems list, and MultiLineTestBase joins field 4 of
 * the collected lines into the type code string.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;

import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;

public class VisualInspectionTest extends MultiLineTestBase {

    /**
     * getItemLabels returns this shared array itself, so a caller that writes into it changes it for
     * every instance.
     */
    private static final String[] inspectionItems = {"SCHEDULE OF ITEMS INSPECTED", "PROTECTIVE MEASURES AGAINST ELECTRIC SHOCK", "Basic and fault protection", "Extra low voltage", "SELV",
            "Double or reinforced insulation", "Double or Reinforced Insulation", "Basic protection", "Insulation of live parts", "Barriers or enclosures", "Fault protection",
            "Automatic disconnection of supply", "Presence of earthing conductor", "Presence of circuir protective conductors", "Presence of main protective bonding conductors",
            "Presence of adequate arrangements for other source(s), where applicable",
            "Choice and setting of protective devices (for fault protection and/or overcurrent)", "Electrical separation", "For one item of current-using equipment", "Additional protection",
            "Presence of residual current device(s)", "Presence of supplementary bonding conductors", "Prevention of mutual detrimental influence",
            "Proximity of non-electrical services and other influences", "Segregation of Band I and Band II circuits of Band II insulation used", "Segregation of safely circuits", "Identification",
            "Presence of diagrams, instructions, circuit charts and similar information", "Presence of danger notices",
            "Presence of other warning notices, including presence of mixed wiring colours", "Labelling of protective devices, switches and terminals", "Identification of conductors",
            "Cables and Conductors", "Selection of conductors for current-carrying capacity and voltage drop", "Erection methods", "Routing of cables in prescribed zones",
            "Cables incorporating earthed armour or sheath, or run in an earthed wiring system, or otherwise adequately protected against nails, screws and the like",
            "Additional protection by 30mA RCD (where required, in premisses not under the supervision of a skilled or instructed persons)", "Connection of conductors",
            "Presence of fire barriers, suitable seals and protection against thermal effects", "General", "Presence and correct location of appropriate devices for isolation and switching",
            "Adequacy of access to switchgear and other equipment", "Particular protective measures for special installations and locations",
            "Connection of single-pole devices for protection or switching in line conductors only", "Correct connection of accessories and equpment",
            "Selection of equipment and protective measures appropriate to external influences", "Selection of appropriate functional switching devices", "SCHEDULE OF ITEMS TESTED",
            "External earth fault loop impedance, Ze", "Installation earth electrode resistance, Ra", "Continuity of protective conductors", "Continuity of ring final circuit conductors",
            "Insulation resistance between live conductors", "Insulation resistance between live conductors and earth", "Polarity", "Earth fault loop impedance, Zs",
            "Verification of phase sequence", "Operation of residual current devices", "Functional testing of assemblies", "Verification of voltage drop"};

    /**
     * Returns the test the line ended up in, either the new one or the one it was appended to. The
     * numbers after 1 are not checked, so 1, 2, 3 and 1, 5, 9 both fill one test, and a later 1
     * starts another.
     */
    public static VisualInspectionTest parseLine(final String line, final Item parent) {
        final String[] arr = line.split(";");
        // A record with no sixth field counts as number 1 and so always starts a new test. A
        // non-numeric sixth field throws NumberFormatException.
        final int index = arr.length > 5 ? Integer.parseInt(arr[5]) : 1;

        VisualInspectionTest currentTestItem;
        if (index == 1) { // 1 naredimo nov test item
            currentTestItem = new VisualInspectionTest();
            currentTestItem.lines = new ArrayList<String>();
            currentTestItem.lines.add(line);
            parent.addMeasurement(currentTestItem);
        } else { // the rest we just append
            // Continuation lines rely on the parent's last measurement being a
            // VisualInspectionTest, so the records must arrive in order with no other test between
            // them. Otherwise the cast throws ClassCastException. If the parent has no
            // measurements yet, the index of length minus one throws
            // ArrayIndexOutOfBoundsException.
            currentTestItem = (VisualInspectionTest) parent.getMeasurements()[parent.getMeasurements().length - 1];
            currentTestItem.lines.add(line);
        }

        return currentTestItem;
    }

    @Override
    protected String[] getItemLabels() {
        return inspectionItems;
    }

    @Override
    public int getTitleRes() {
        return R.string.visualdcr6;
    }
}
