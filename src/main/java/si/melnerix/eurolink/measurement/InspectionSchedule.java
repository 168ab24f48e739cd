/*
 * Groups raw semicolon-separated lines into InspectionSchedule measurements on an Item, and
 * supplies a fixed label list and a title resource for them. A line with sub test number 1 opens a
 * new instance and registers it with the item. Every other line is appended to the item's last
 * measurement, so one schedule's lines must arrive in one unbroken run that starts at 1. The lines
 * list inherited from MultiLineTestBase is the per-instance state that parseLine fills.
 * getItemLabels and getTitleRes only return constants.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;

import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;

public class InspectionSchedule extends MultiLineTestBase {

	/**
	 * Label text shared by every instance. Numbered headings such as "1.0 ..." sit in the same
	 * flat array as their numbered checks and the "•" sub-points under them. Only the order of the
	 * array ties a sub-point to its heading, since there is no nesting.
	 */
	private static final String[] items = {
		"SCHEDULE OF INSPECTIONS",
		"1.0 Condition/adequacy of distributor’s/supply intake equipment",
		"1.1 Service cable",
		"1.2 Service cut-out/fuse(s)",
		"1.3 Meter tails - distributor",
		"1.4 Meter tails - consumer",
		"1.5 Metering equipment",
		"1.6 Means of main isolation (where present)",
		"2.0 Presence of adequate arrangements for other sources (microgenerators etc)",
		"3.0 Earthing and bonding arrangements",
		"3.1 Presence and condition of distributor’s earthing arrangement",
		"3.2 Presence and condition of earth electrode connection",
		"3.3 Confirmation of adequate earthing conductor size",
		"3.4 Accessibility and condition of earthing conductor at Main Earthing Terminal (MET)",
		"3.5 Confirmation of adequate main protective bonding conductor sizes",
		"3.6 Condition and accessibility of main protective bonding conductor connections",
		"3.7 Provision of earthing and bonding labels at all appropriate locations",
		"4.0 Consumer unit(s)",
		"4.1 Adequacy of working space or access to consumer unit",
		"4.2 Security of fixing",
		"4.3 Condition of enclosure(s) in terms of IP rating",
		"4.4 Condition of enclosure(s) in terms of fire rating",
		"4.5 Enclosure not damaged/deteriorated so as to impair safety",
		"4.6 Presence of linked main switch",
		"4.7 Operation of main switch (functional check)",
		"4.8 Manual operation of circuit-breakers and RCDs to prove disconnection",
		"4.9 Correct identification of circuits and protective devices",
		"4.10 Presence of RCD test notice at or near consumer unit",
		"4.11 Presence of non-standard (mixed) cable colour warning notice at or near consumer unit",
		"4.12 Presence of alternative supply warning notice at or near consumer unit",
		"4.13 Presence of replacement next inspection recommendation label",
		"4.14 Presence of other required labelling (please specify)",
		"4.15 Examination of protective device(s) and base(s); correct type and rating (no signs of unacceptable thermal damage, arcing or overheating)",
		"4.16 Single-pole protective devices in the line conductor only",
		"4.17 Protection against mechanical damage where cables enter metallic consumer unit",
		"4.18 Protection against electromagnetic effects where cables enter metallic consumer unit/enclosure",
		"4.19 RCDs provided for fault protection – includes RCBOs",
		"4.20 RCDs provided for additional protection – includes RCBOs",
		"5.0 Final circuits",
		"5.1 Identification of conductors",
		"5.2 Cables correctly supported throughout their run",
		"5.3 Condition of insulation of live parts",
		"5.4 Non-sheathed cables protected by enclosure in conduit, ducting or trunking (including confirmation of the integrity of conduit and trunking systems)",
		"5.5 Adequacy of cables for current-carrying capacity with regard to the type and nature of installation",
		"5.6 Adequacy of protective devices; type and rated current for fault protection",
		"5.7 Presence and adequacy of circuit protective conductors",
		"5.8 Co-ordination between conductors and overload protective devices",
		"5.9 Wiring system(s) appropriate for the type and nature of the installation and external influences",
		"5.10 Concealed cables installed in prescribed zones (see extent and limitations)",
		"5.11 Concealed cables incorporating earthed armour or sheath, or run within earthed wiring containment system, or otherwise protected against mechanical damage from nails, screws and the like where not in prescribed zones or not protected by 30 mA RCD (see extent and limitations)",
		"5.12 Provision of additional protection by RCD not exceeding 30 mA",
		"• used to supply mobile equipment not exceeding 32 A rating for use outdoors",
		"• for all socket-outlets not exceeding 20 A rating unless exempt",
		"• for cables concealed in walls or partitions",
		"5.13 Provision of fire barriers, sealing arrangements and protection against thermal effects",
		"5.14 Band II cables segregated/separated from Band I cables",
		"5.15 Cables segregated/separated from communications cabling",
		"5.16 Cables segregated/separated from non-electrical services",
		"5.17 Termination of cables at enclosures (extent of sampling indicated in Section D of the report )",
		"• Connections soundly made and under no undue strain",
		"• No basic insulation of a conductor visible outside enclosures",
		"• Connections of live conductors adequately enclosed",
		"• Adequately connected at point of entry to enclosure (glands, bushes etc.)",
		"5.18 Condition of accessories including socket-outlets, switches and joint boxes",
		"5.19 Suitability of accessories for external influences",
		"6.0 Isolation and switching (isolation, switching off for mechanical maintenance, emergency switching/stopping and functional switching)",
		"6.1 In general",
		"• presence and condition of appropriate devices",
		"• correct operation verified",
		"6.2 For isolation and switching for mechanical maintenance only",
		"• capable of being secured in the OFF position where appropriate",
		"• acceptable location – state if local or remote from equipment being controlled where appropriate",
		"• clearly identified by position and/or durable marking(s)",
		"6.3 For isolation only",
		"• warning label(s) posted in situations where live parts cannot be isolated by the operation of a single device",
		"6.4 For emergency switching/stopping only",
		"• readily accessible for operation where danger might occur",
		"7.0 Current-using equipment (Permanently connected)",
		"7.1 Condition of equipment in terms of IP rating",
		"7.2 Equipment does not constitute a fire hazard",
		"7.3 Enclosure not damaged/deteriorated so as to impair safety",
		"7.4 Suitability for the environment and external influences",
		"7.5 Security of fixing",
		"7.6 Cable entry holes in ceiling above luminaires, sized or sealed so as to restrict the spread of fire List number and location of luminaires inspected. (Separate page)",
		"7.7 Recessed luminaires (downlighters)",
		"• correct type of lamps fitted",
		"• installed to minimise build-up of heat by use of ‘fire rated’ fittings, insulation displacement box or similar",
		"• no signs of overheating to surrounding building fabric",
		"• no signs of overheating to conductors/terminations",
		"8.0 Location(s) containing a bath or shower",
		"8.1 Additional protection for all low voltage (LV) circuits by RCD not exceeding 30 mA",
		"8.2 Where used as a protective measure, requirements for SELV or PELV are met",
		"8.3 Shaver sockets comply with BS EN 61558-2-5 or BS3535",
		"8.4 Presence of supplementary bonding conductors unless not required by BS 7671: 2008",
		"8.5 Low voltage (e.g. 230 volts) socketoutlets sited at least 3 m from zone 1",
		"8.6 Suitability of equipment for external influences for installed location in terms of IP rating",
		"8.7 Suitability of equipment for installation in a particular zone",
		"8.8 Suitability of current-using equipment for a particular position within the location",
		"9.0 Other special installations or locations - Part 7s",
		"9.1 List all other special installations or locations present, if any. Record the results of particular inspection applied separately"
	};
	
	/**
	 * Leaves lines as it is. parseLine gives each instance it creates a fresh list right after
	 * construction, so an instance built here directly gets no list from this class.
	 */
	public InspectionSchedule() {
		
	}
	
	/**
	 * A line whose sub test number is 1 (or missing) starts a new schedule,
	 * any other line is appended to the last measurement of the item.
	 */
	public static InspectionSchedule parseLine(String line, Item item) {
		InspectionSchedule result;
		// String.split drops trailing empty strings, so "a;b;c;d;e;" yields five tokens, not six,
		// and is treated as sub test number 1.
		String[] tokens = line.split(";");
		
		// Field index 5 is the sub test number, and with five tokens or fewer it defaults to 1. A
		// non-numeric field 5, or one padded with spaces, makes parseInt throw
		// NumberFormatException. Example: "x;x;x;x;x;3" gives 3 and takes the append branch.
		int subTestNo = tokens.length > 5 ? Integer.parseInt(tokens[5]) : 1;
		
		// Only exactly 1 starts a new schedule. 0, negative numbers and anything from 2 up all
		// append to the existing one.
		if(subTestNo == 1) {
			result = new InspectionSchedule();
			// A new list for each instance keeps the lines of separate schedules apart. The
			// opening line itself is stored as well, not just the lines after it.
			result.lines = new ArrayList<String>();
			result.lines.add(line);
			// Registering the new instance with the item is what lets the next line, if it is not
			// numbered 1, find this instance as the item's last measurement.
			item.addMeasurement(result);
		}
		else {
			// Precondition: the item already has a measurement, and its last one is an
			// InspectionSchedule. With no measurements the index is -1 and the array access
			// throws. If the last one is another type, the cast throws ClassCastException. A line
			// numbered 2 that follows a line numbered 1 for the same item lands here and joins the
			// schedule the first line created.
			result = (InspectionSchedule) item.getMeasurements()[item.getMeasurements().length - 1];
			result.lines.add(line);
		}
		
		// Both branches return the instance that now holds the line, whether it is new or
		// existing.
		return result;
	}

	@Override
	public int getTitleRes() {
        // Android string resource id for the title; the text itself lives in the app's resources.
        return R.string.visualdpr5;
    }
	
	@Override
	protected String[] getItemLabels() {
		// Returns the shared static array itself, not a copy, so a caller that writes into it
		// changes the labels for every instance.
		return items;
	}
}
