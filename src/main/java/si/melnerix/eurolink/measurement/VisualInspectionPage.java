/*
 * Supplies the checklist for one visual inspection page, chosen by a numeric code. The constructor
 * turns args[2] into a VisualInspectionType through fromCode and keeps args. getItemLabels then
 * maps that type to one of twelve fixed label arrays, getHeaderText shows the type's label, and
 * getTypeCodes reads args[4]. The codes form two sets of six categories, 0 to 5 and 6 to 11. The
 * second set reuses the first set's labels, so the header alone does not tell them apart; only the
 * chosen item list differs.
 */
package si.melnerix.eurolink.measurement;

import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.CheckboxTest;

/**
 * Visual inspection page; the listed items depend on the inspection type
 * given by the third argument.
 */
public class VisualInspectionPage extends CheckboxTest {
	
	/**
	 * Used for code 0. getItemLabels returns this array as it is, so its text and order are
	 * exactly what the page lists.
	 */
	private static final String[] generalItems = {
		"Protection against direct contact with live parts, e.g. insulation and enclosure.",
		"Protection against indirect contact with exposed conductive parts, e.g. double insulation or isolating transformers.",
		"Protection against hazardous parts, e.g. enclosure, guarding or screening of flammable materials, hot surfaces and parts that may cause physical injury.",
		"Protection against spread of fire, e.g. penetration of fire barriers.",
		"General condition of the electrical equipment, e.g. signs of damage that could impair safe operation, disconnection of unused electrical equipment."};
	
	private static final String[] consumersMainsItems = {
		"Current carrying capacity.",
		"Voltage drop.",
		"Underground installation conditions, e.g. enclosure, depth of burial, mechanical protection.",
		"Aerial installation conditions.",
		"Connection of wiring.",
		"Protection against external influences."};
	
	private static final String[] switchboardsItems = {
		"Location, e.g. access and egress.",
		"Protective devices, e.g. overload and residual current rating, fault current rating.",
		"Isolating devices, e.g. main switches.",
		"Connecting devices, e.g. neutral bars, earth bars and active links.",
		"Connection and fixing of wiring and switchgear.",					
		"Identification and labelling of electrical equipment.",
		"Protection against external influences."};
	
	private static final String[] wiringSystemsItems = {
		"Conductor size, e.g. current-carrying capacity and voltage drop.",
		"Identification of cable cores.",
		"Adequate support and fixing.",
		"Connections and enclosures.",									
		"Particular installation conditions, e.g. underground, aerial, emergency systems.",
		"Segregation from other services and electrical installations.",
		"Protection against external influences, e.g. enclosure."};
	
	private static final String[] electricalEquipItems = {
		"Isolation and switching devices for protection against injury from mechanical movement devices and motors.",
		"Isolation and switching devices for protection against thermal effects, e.g. motors, room heaters, water heaters.",
		"Switching devices for particular electrical equipment, e.g. socket-outlets, cooking appliances.",
		"Particular installation conditions, e.g. locations affected by water, explosive atmospheres, extra-low voltage, high voltage.",
		"Compliance with required Standard.",
		"Connection, support and fixing.",								
		"Protection against external influences."};
	
	private static final String[] earthingItems = {
		"MEN connection.",
		"Earth electrode.",
		"Earthing conductors, e.g. size, identification.",
		"Equipotential bonding conductors, e.g. size, identification.",
		"Connections, joints and terminations.",								
		"Protection against external influences.",
		"Connection to earthing arrangements for other systems.",
		"Creation of earthed situation that may require earthing of additional electrical equipment."};

	/**
	 * The arrays for codes 6 to 11 follow. They cover the same six categories with reworded text,
	 * and three of them are one entry longer than their counterparts. Consumer mains gains a
	 * leading cable-core item, electrical equipment an instruction-manual item, and earthing a
	 * supplementary-bonding item.
	 */
	private static final String[] general2007Items = {
		"Basic protection (protection against direct contact with live parts), e.g. insulation and enclosure",
		"Fault protection (protection against indirect contact with exposed conductive parts), e.g. by the use of automatic disconnection of supply, double insulation or isolating transformers",
		"Protection against hazardous parts, e.g. enclosure, guarding or screening of flammable materials, hot surfaces and parts that may cause physical injury",
		"Protection against spread of fire, e.g. penetration of fire barriers, and",
		"General condition of the electrical equipment, e.g. signs of damage that could impair safe operation, disconnection of unused electrical equipment."};
	
	private static final String[] consumersMains2007Items = {
		"Identification of cable cores",
		"Current carrying capacity",
		"Voltage drop, e.g. size and length of conductors and load",
		"Underground installation conditions, e.g. enclosure, depth of burial, mechanical protection",
		"Aerial installation conditions",
		"Connection of wiring, and",												
		"Protection against external influences."};
	
	private static final String[] switchboards2007Items = {
		"Location, e.g. access and egress, not in restricted location",
		"Protective devices, e.g. selection and setting of adjustable protective devices for compliance with overcurrent protection, arc fault protection and discrimination requirements.",		
		"Isolating devices, e.g. main switches",
		"Connecting devices, e.g. neutral bars, earth bars and active links",
		"Connection and fixing of wiring and switchgear",										
		"Identification and labelling of electrical equipment, and",
		"Protection against external influences, e.g. mechanical damage, effects of ultraviolet light."};
	
	private static final String[] wiringSystems2007Items = {
		"Conductor size, e.g. current-carrying capacity and voltage drop",
		"Identification of cable cores",
		"Adequate support and fixing",
		"Connections and enclosures",															
		"Particular installation conditions, e.g. underground, aerial, safety services",
		"Segregation from other services and electrical installations, and",
		"Protection against external influences, e.g. enclosure."};
	
	private static final String[] electricalEquip2007Items = {
		"Isolation and switching devices for protection against injury from mechanical movement devices and motors",
		"Isolation and switching devices for protection against thermal effects, e.g. motors, room heaters, water heaters",
		"Switching devices for particular electrical equipment, e.g. socket-outlets, cooking appliances etc",
		"Particular installation conditions, e.g. locations affected by water, explosive atmospheres, extra-low voltage, high voltage",
		"Compliance with required Standard",
		"Connection, support and fixing",															
		"Protection against external influences, and",
		"Availability of instruction manuals, technical dossiers etc, especially for hazardous areas."};
	
	private static final String[] earthing2007Items = {
		"MEN connection",
		"Earth electrode",
		"Earthing conductors, e.g. size, identification",
		"Equipotential bonding conductors, e.g. size, identification",
		"Connections, joints and terminations",												
		"Protection against external influences",
		"Connection to earthing arrangements for other systems",
		"Creation of earthed situation that may require earthing of additional electrical equipment, and",
		"Supplementary bonding of extraneous conductive parts in showers, bathrooms, swimming pools, paddling pools, spa pools and spa tubs."};

	/**
	 * The constructor sets this, but the field is public, so assigning it later changes both the
	 * item list and the header on the next call. A null value makes the switch in getItemLabels
	 * throw NullPointerException.
	 */
	public VisualInspectionType type;
	
	/**
	 * Raw argument array: index 2 holds the type code and index 4 the type codes string.
	 */
	private String[] args;
	
	/**
	 * args needs at least 3 entries here and at least 5 once getTypeCodes runs. args[2] must be
	 * a decimal code from 0 to 11. parseInt throws NumberFormatException on other text, and
	 * fromCode throws IllegalArgumentException on other numbers.
	 */
	public VisualInspectionPage(String[] args) {
		// Example: args[2] = "8" parses to 8, and fromCode returns Switchboards2007. The page then
		// lists switchboards2007Items under the header "Switchboards".
		type = VisualInspectionType.fromCode(Integer.parseInt(args[2]));
		// The array is kept by reference, so later changes the caller makes to it show up in
		// getTypeCodes.
		this.args = args;
	}
	
	@Override
	public int getTitleRes() {
		// The title resource is the same for every type; the type shows only through the header
		// text and the items.
		return R.string.visualinspection;
	}

	@Override
	protected String getTypeCodes() {
		// Index 4 holds the type codes. Fewer than 5 entries throws
		// ArrayIndexOutOfBoundsException.
		return args[4];
	}
	
	@Override
	protected String[] getItemLabels() {
		String[] items;
		
		// Each of the twelve constants has its own case, so the default is reached only by a
		// constant added to the enum without a matching case here.
		switch(type) {
			case ConsumersMains: items = consumersMainsItems; break;
			case ConsumersMains2007: items = consumersMains2007Items; break;
			case General: items = generalItems; break;
			case General2007: items = general2007Items; break;
			case SwitchBoards: items = switchboardsItems; break;
			case Switchboards2007: items = switchboards2007Items; break;
			case WiringSystems: items = wiringSystemsItems; break;
			case WiringSystems2007: items = wiringSystems2007Items; break;
			case ElectricalEquip: items = electricalEquipItems; break;
			case ElectricalEquip2007: items = electricalEquip2007Items; break;
			case Earthing: items = earthingItems; break;
			case Earthing2007: items = earthing2007Items; break;
			
			// This throws an Error, not an exception, so ordinary catch (Exception e) blocks do
			// not stop it.
			default: throw new Error("Unknown type: " + type);
		}
		
		return items;
	}

	@Override
	public String getHeaderText() {
		// Codes 0 and 6 both yield "General", and the same holds for each pair of codes six apart.
		return type.getLabel();
	}

	/**
	 * Maps the numeric codes from args[2] to page types. Codes 0 to 11 match the declaration
	 * order, but lookup uses the stored code, so reordering the constants does not change which
	 * code picks which type.
	 */
	public enum VisualInspectionType {
		General(0, "General"),
		ConsumersMains(1, "Consumers Mains"),
		SwitchBoards(2, "Switchboards"),
		WiringSystems(3, "Wiring Systems"),
		ElectricalEquip(4, "Electrical Equip"),
		Earthing(5, "Earthing"),
				
		General2007(6, "General"),
		ConsumersMains2007(7, "Consumers Mains"),
		Switchboards2007(8, "Switchboards"),
		WiringSystems2007(9, "Wiring Systems"),
		ElectricalEquip2007(10, "Electrical Equip"),
		Earthing2007(11, "Earthing");
		
		private int code;
		private String label;
		
		private VisualInspectionType(int code, String label) {
			this.code = code;
			this.label = label;
		}
		
		/**
		 * Linear scan over all twelve constants. The codes are unique, so at most one constant
		 * matches. Example: 3 returns WiringSystems.
		 */
		public static VisualInspectionType fromCode(int code) {
			for(VisualInspectionType type : values()) {
				if(type.getCode() == code) {
					return type;
				}
			}
			
			throw new IllegalArgumentException("Invalid visual inspection type: " + code);
		}
		
		public int getCode() {
			return code;
		}
		
		public String getLabel() {
			return label;
		}
	}
}
