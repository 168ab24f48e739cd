/*
 * Groups semicolon-separated lines into ProtectiveMeasuresSchedule records on an Item, labelled by
 * a fixed list and a title resource. parseLine opens a new instance on sub test number 1 and
 * registers it with the item. It appends every other line to the item's last measurement, so each
 * schedule's lines must come in one unbroken run starting at 1. The inherited lines list is the
 * only per-instance state; the label array and title id are constants.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;

import si.melnerix.eurolink.Item;
import si.melnerix.eurolink.R;

public class ProtectiveMeasuresSchedule extends MultiLineTestBase {

	/**
	 * One flat array holds two sections: the inspected items, then the tested items after the
	 * "SCHEDULE OF ITEMS TESTED" heading. Headings and their sub-items share the array with no
	 * markers, so order alone groups them.
	 */
	private static final String[] items = {
		"SCHEDULE OF ITEMS INSPECTED",
		"PROTECTIVE MEASURES AGAINST ELECTRIC SHOCK",
		"Basic and fault protection",
		"Extra low voltage",
		"SELV",
		"PELV",
		"Double or reinforced insulation",
		"Double or Reinforced Insulation",
		"Basic protection",
		"Insulation of live parts",
		"Barriers or enclosures",
		"Obstacles",
		"Placing out of reach",
		"Fault protection",
		"Automatic disconnection of supply",
		"Presence of earthing conductor",
		"Presence of circuir protective conductors",
		"Presence of main protective bonding conductors",
		"Presence of earthing arrangements for combined protective and functional purposes",
		"Presence of adequate arrangements for other source(s), where applicable",
		"FELV",
		"Choice and setting of protective and monitoring devices (for fault protection and/or overcurrent protection)",
		"Non-conducting location",
		"Absence of protective conductors",
		"Earth-free equipotential bonding",
		"Presence of earth-free equipotential bonding",
		"Electrical separation",
		"For one item of current using equipment",
		"For more than one item of current using equipment",
		"Additional protection",
		"Presence of residual current device(s)",
		"Presence of supplementary bonding conductors",
		"Prevention of mutual detrimental influence",
		"Proximity of non-electrical services and other influences",
		"Segregation of Band I and Band II circuits of Band II insulation used",
		"Segregation of Safely Circuits",
		"Identification",
		"Presence of diagrams, instructions, circuit charts and similar information",
		"Presence of danger notices and other warning notices",
		"Labelling of protective devices, switches and terminals",
		"Identification of conductors",
		"Cables and Conductors",
		"Selection of conductors for current carrying capacity and voltage drop",
		"Erection methods",
		"Routing of cables in prescribed zones",
		"Cables incorporating earthed armour or sheath or run in an earthed wiring system, or otherwise protected against nails, screws and the like",
		"Additional protection by 30mA RCD for cables concealed in walls (where required, in premisses not under the supervision of skilled or instructed persons)",
		"Connection of conductors",
		"Presence of fire barriers, suitable seals and protection against thermal effects",
		"General",
		"Presence and correct location of appropriate devices for isolation and switching",
		"Adequacy of access to switchgear and other equipment",
		"Particular protective measures for special installations and locations",
		"Connection of single-pole devices for protection or switching in line conductors only",
		"Correct connection of accessories and equpment",
		"Presence of undervoltage protective devices",
		"Selection of equipment and protective measures appropriate to external influences",
		"Selection of appropriate functional switching devices",
		"SCHEDULE OF ITEMS TESTED",
		"External earth fault loop impedance, Ze",
		"Installation earth electrode resistance, Ra",
		"Continuity of protective conductors",
		"Continuity of ring final circuit conductors",
		"Insulation resistance between live conductors",
		"Insulation resistance between live conductors and Earth",
		"Protection by separation of circuits",
		"Basic protection by barrier or enclosure provided during erection",
		"Insulation of non-conducting floors or walls",
		"Polarity",
		"Earth fault loop impedance, Zs",
		"Verification of phase sequence",
		"Operation of residual current devices",
		"Functional testing of assemblies",
		"Verification of voltage drop"};
	
	public ProtectiveMeasuresSchedule() {
		
	}
	
	/**
	 * A line whose sub test number is 1 (or missing) starts a new schedule,
	 * any other line is appended to the last measurement of the item.
	 */
	public static ProtectiveMeasuresSchedule parseLine(String line, Item item) {
		ProtectiveMeasuresSchedule result;
		// split drops trailing empty fields, so "a;b;c;d;e;" has five tokens and counts as sub
		// test 1.
		String[] tokens = line.split(";");
		
		// Field index 5 is the sub test number, with a default of 1. Non-numeric text there throws
		// NumberFormatException.
		int subTestNo = tokens.length > 5 ? Integer.parseInt(tokens[5]) : 1;
		
		// Any number other than exactly 1, including 0, appends to the existing schedule.
		if(subTestNo == 1) {
			result = new ProtectiveMeasuresSchedule();
			result.lines = new ArrayList<String>();
			result.lines.add(line);
			// Adding it here is what makes it the last measurement that the following lines attach
			// to.
			item.addMeasurement(result);
		}
		else {
			// Precondition: the item's last measurement is a ProtectiveMeasuresSchedule. An item
			// with no measurements throws on index -1, and a last measurement of any other type
			// fails the cast.
			result = (ProtectiveMeasuresSchedule) item.getMeasurements()[item.getMeasurements().length - 1];
			result.lines.add(line);
		}
		
		return result;
	}

	@Override
	public int getTitleRes() {
        return R.string.visual_icr3;
    }
	
	@Override
	protected String[] getItemLabels() {
		// The shared static array itself is returned, not a copy.
		return items;
	}
}
