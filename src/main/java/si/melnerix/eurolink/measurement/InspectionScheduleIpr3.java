/*
 * Gathers the consecutive lines of one multi-line inspection checklist into a single measurement
 * of an Item. parseLine is the entry point: it splits each line on ';', reads the sixth field as a
 * counter, and then either opens a new schedule, which goes into the item at once, or appends to
 * the schedule the item holds last. The raw lines stay unparsed in the inherited lines list, while
 * the fixed checklist labels and the title resource reach the base class through getItemLabels and
 * getTitleRes. Lines must therefore arrive in order, with no other measurement added to the item
 * between a schedule's first line and its last.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;

import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;

/**
 * Inspection schedule whose data arrives as several consecutive ';'-separated lines. parseLine
 * gathers them into one object and keeps each raw line unparsed in lines, in arrival order.
 */
public class InspectionScheduleIpr3 extends MultiLineTestBase {

    /**
     * This constructor does not assign lines. parseLine sets it before adding the first line.
     */
    public InspectionScheduleIpr3() {
    }

    /**
     * Checklist rows in display order. The first entry is the title, numbered entries are sections
     * and items, and bullet entries belong to the numbered item above them. getItemLabels hands this
     * order out as it stands.
     */
    private static final String[] checklistItems = {
            "INSPECTION SCHEDULE FOR DISTRIBUTION BOARDS AND CIRCUITS",
            "1.0 Condition/adequacy of distributor’s/supply intake equipment",
            "1.1 Service cable",
            "1.2 Service cut-out/fuse(s)",
            "1.3 Meter tails - distributor",
            "1.4 Meter tails - consumer",
            "1.5 Metering equipment",
            "1.6 Means of main isolation (where present)",
            "2.0 Presence of adequate arrangements for parallel or switched alternative sources",
            "3.0 Automatic disconnection of supply",
            "3.1 Main earthing and bonding arrangements",
            "• Presence and condition of distributor’s earthing arrangement",
            "• Presence and condition of earth electrode arrangement",
            "• Adequacy of earthing conductor size",
            "• Adequacy of earthing conductor connections",
            "• Accessibility of earthing conductor connections",
            "• Adequacy of main protective bonding conductor size(s)",
            "• Adequacy of main protective bonding conductor connections",
            "• Accessibility of main protective bonding connections",
            "• Provision of earthing/bonding labels at all appropriate locations",
            "3.2 FELV",
            "• Source providing at least simple separation",
            "• Plugs, socket-outlets and the like not interchangeable with those of other systems within the premise",
            "3.3 Reduced low voltage",
            "• Adequacy of source",
            "• Plugs, socket-outlets and the like not interchangeable with those of other systems within the premises",
            "4.0 Other methods of protection (where the methods of protection listed below are employed, details should be provided on separate sheets)",
            "4.1 Double insulation",
            "4.2 Reinforced insulation",
            "4.3 Use of obstacles",
            "4.4 Placing out of reach",
            "4.5 Non-conducting location",
            "4.6 Earth-free local equipotential bonding",
            "4.7 Electrical separation for more than one item of equipment",
            "5.0 Distribution equipment",
            "5.1 Adequacy of working space/accessibility of equipment",
            "5.2 Security of fixing",
            "5.3 Condition of insulation of live parts",
            "5.4 Adequacy/security of barriers",
            "5.5 Condition of enclosure(s) in terms of IP rating",
            "5.6 Condition of enclosure(s) in terms of fire rating",
            "5.7 Enclosure not damaged/deteriorated so as to impair safety",
            "5.8 Presence of main switch(es), linked where required",
            "5.9 Operation of main switch(es) (functional check)",
            "5.10 Correct identification of circuit protective devices",
            "5.11 Adequacy of protective devices for prospective fault current",
            "5.12 RCD(s) provided for fault protection – includes RCBOs",
            "5.13 RCD(s) provided for additional protection – includes RCBOs",
            "5.14 RCD(s) provided for protection against fire – includes RCBOs",
            "5.15 Manual operation of circuit-breakers and RCDs to prove disconnection",
            "5.16 Presence of RCD retest notice at or near equipment where required",
            "5.17 Presence of diagrams, charts or schedules at or near equipment where required",
            "5.18 Presence of non-standard (mixed) cable colour warning notice at or near equipment where require",
            "5.19 Presence of alternative supply arrangement warning notice(s) at or near equipment where required",
            "5.20 Presence of replacement next inspection recommendation label",
            "5.21 Presence of other required labelling (specify)",
            "5.22 Examination of protective device(s) and base(s); correct type and rating (no signs of unacceptable thermal damage, arcing or overheating)",
            "5.23 Protection against mechanical damage where cables enter equipment",
            "5.24 Protection against electromagnetic effects where cables enter metallic enclosures",
            "6.0 Distribution/final circuits",
            "6.1 Identification of conductors",
            "6.2 Cables correctly supported throughout their length",
            "6.3 Condition of insulation of live parts",
            "6.4 Non-sheathed cables protected by enclosure in conduit, duct or trunking",
            "6.5 Suitability of containment systems for continued use (including flexible conduit)",
            "6.6 Cables correctly terminated in enclosures (indicate extent of sampling in Section D of report)",
            "6.7 Examination of cables for signs of unacceptable thermal and mechanical damage/deterioration",
            "6.8 Adequacy of cables for current-carrying capacity with regard to the type and nature of installation",
            "6.9 Adequacy of protective devices; type and rated current for fault protection",
            "6.10 Presence and adequacy of circuit protective conductors",
            "6.11 Co-ordination between conductors and overload protective devices",
            "6.12 Cable installation methods/practices appropriate to the type and nature of installation and external influences",
            "6.13 Cables where exposed to direct sunlight, of a suitable type",
            "6.14 Concealed cables installed in prescribed zones (see extent and limitations)",
            "6.15 Concealed cables incorporating earthed armour or sheath, or run within earthed wiring system, or otherwise protected against mechanical damage caused by nails, screws and the like where not in prescribed zones or not protected by 30 mA RCD (see extent and limitations)",
            "6.16 Provision of additional protection by 30 mA RCD for cables concealed in walls or partitions",
            "6.17 Provision of additional protection by 30 mA RCD",
            "• Where reasonably likely to be used to supply mobile equipment for use outdoors",
            "• For all socket-outlets of rating 20 A or less provided for use by ordinary persons",
            "6.18 Provision of fire barriers, sealing arrangements and protection against thermal effects",
            "6.19 Band II cables segregated/separated from Band I cables",
            "6.20 Cables segregated/separated from non-electrical services",
            "6.21 Termination of cables at enclosures (identify numbers and locations of items inspected in Section D)",
            "• Connections under no undue strain",
            "• No basic insulation of a conductor visible outside an enclosure",
            "• Connections of live conductors adequately enclosed",
            "• Adequacy of connection at point of entry to enclosure (gland, bush or similar)",
            "6.22 General condition of wiring systems",
            "6.23 Temperature rating of cable insulation",
            "6.24 Condition of accessories including socket-outlets, switches and joint boxes",
            "6.25 Suitability of accessories for external influences",
            "7.0 Isolation and switching",
            "7.1 Isolators",
            "• presence and condition of appropriate devices",
            "• acceptable location",
            "• capable of being secured in the OFF position",
            "• correct operation verified",
            "• clearly identified by position and/or durable marking(s)",
            "• Warning label posted in situations where live parts cannot be isolated by the operation of a single device",
            "7.2 Switching off for mechanical maintenance",
            "• presence and condition of appropriate devices",
            "• acceptable location",
            "• capable of being secured in the OFF position",
            "• correct operation verified",
            "• clearly identified by position and/or durable marking(s)",
            "7.3 Emergency switching/stopping",
            "• presence and condition of appropriate devices",
            "• readily accessible for operation where danger might occur",
            "• correct operation verified",
            "• clearly identified by position and/or durable marking(s)",
            "7.4 Functional switching",
            "• presence and condition of appropriate devices",
            "• correct operation verified",
            "8.0 Current-using equipment (permanently connected)",
            "8.1 Condition of equipment in terms of IP rating",
            "8.2 Equipment does not constitute a fire hazard",
            "8.3 Enclosure not damaged/deteriorated so as to impair safety",
            "8.4 Suitability for the environment and external influences",
            "8.5 Security of fixing",
            "8.6 Cable entry holes in ceiling above luminaires, sized or sealed so as to restrict the spread of fire (indicate extent of sampling in Section D of report)",
            "8.7 Recessed luminaires (e.g. downlighters)",
            "• correct type of lamps fitted",
            "• installed to minimise build-up of heat by use of “fire rated” fittings, insulation displacement box or similar",
            "• no signs of overheating to surrounding building fabric",
            "• no signs of overheating to conductors/terminations",
            "9.0 Location(s) containing a bath or shower",
            "9.1 Additional protection for all low voltage (LV) circuits by RCD not exceeding 30 mA",
            "9.2 Where used as a protective measure, requirements for SELV or PELV are met",
            "9.3 Shaver sockets comply with BS EN 61558-2-5 or BS 3535",
            "9.4 Presence of supplementary bonding conductors unless not required by BS 7671: 2008",
            "9.5 Low voltage (e.g. 230 volts) socket-outlets sited at least 3 m from zone 1",
            "9.6 Suitability of equipment for external influences for installed location in terms of IP rating",
            "9.7 Suitability of equipment for installation in a particular zone",
            "9.8 Suitability of current-using equipment for a particular position within the location",
            "10.0 Other special installations or locations",
            "List special locations present, if any. List the results of particular inspections applied. – a separate page is required for each location"
    };


    /**
     * Every schedule gets the same labels, whatever its lines hold; parseLine never reads this
     * list, and the stored lines are kept apart from the labels.
     */
    @Override
    protected String[] getItemLabels() {
        // This returns the shared static array itself, not a copy, so a caller that writes into it
        // changes the list seen by every schedule.
        return checklistItems;
    }

    /**
     * Unlike the labels, the title is a resource id, so its text comes from the app's string
     * resources.
     */
    @Override
    public int getTitleRes() {
        // String resource id used as the label of this measurement type. It is the same for every
        // instance.
        return R.string.visual_ipr3;
    }

    /**
     * Adds one raw line to the item. A counter of 1 creates and inserts a new schedule; any other
     * counter appends to the schedule inserted last. Returns the schedule the line went into,
     * whether new or existing.
     */
    public static InspectionScheduleIpr3 parseLine(String line, Item item) {
        // Assigned on both branches and returned, so the caller always gets the schedule the line
        // was stored in. Example: "x;a;b;c;d;1", "x;a;b;c;d;2" and "x;a;b;c;d;3" give counters 1,
        // 2 and 3. The first creates and inserts a schedule, and the next two append to it, so
        // lines ends as all three in that order. Fields 0 to 4 are never read here, and fields
        // after the sixth are ignored. An empty line splits to one empty field and therefore also
        // opens a new schedule. Integer.parseInt does not trim, so a counter written as " 2"
        // throws as well.
        InspectionScheduleIpr3 schedule;
        // String.split drops trailing empty fields, so "a;b;c;d;e;" gives 5 parts, not 6, and is
        // read as counter 1, just like a line without a counter. A non-numeric sixth field makes
        // parseInt throw NumberFormatException.
        String[] strs = line.split(";");
        // A counter of 1 (or a missing counter) starts a new schedule; other lines extend the last one.
        int counter = strs.length > 5 ? Integer.parseInt(strs[5]) : 1;
        // Only the value 1 starts a schedule. Zero, negative and out-of-sequence values, such as 5
        // right after 2, all take the continuation path.
        if (counter == 1) {
            // We need to create a new object
            schedule = new InspectionScheduleIpr3();
            // Each schedule gets its own list, so lines of different schedules never mix. Two
            // counter-1 lines in a row create two separate schedules in the item, and the earlier
            // one keeps its lines untouched.
            schedule.lines = new ArrayList<String>();
            // The opening line is stored too, so lines holds every line of the schedule, the first
            // one included.
            schedule.lines.add(line);
            // The schedule is inserted only after its list exists, so later lines that find it can
            // append straight away.
            item.addMeasurement(schedule);
        } else {
            // Precondition: the last measurement in the item must be the schedule opened by an
            // earlier counter-1 line. With an empty array the index is -1 and the access throws.
            // If a measurement of another type was inserted in between, the cast throws
            // ClassCastException.
            schedule = (InspectionScheduleIpr3) item.getMeasurements()[item.getMeasurements().length - 1];
            // The item holds this same object, so appending updates it in place and nothing is
            // inserted again. For example, after counter 1 the item holds [S]; counters 2 and 3
            // leave it holding just S, now with three lines. The last measurement must have come
            // from parseLine; a schedule built with the bare constructor has no list for this call
            // to add to.
            schedule.lines.add(line);
        }

        // Every line of one schedule returns the same reference, so a caller can tell a new
        // schedule by comparing what successive calls return.
        return schedule;
    }

}
