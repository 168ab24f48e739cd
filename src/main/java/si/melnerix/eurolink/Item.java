/*
 * Item models one node in a tree of installation elements, and its ElementType decides which child
 * types childTypesOf allows under it. The static find walks a list of items depth-first by index
 * and returns the match together with its ancestors. insert uses find to place a new item at the
 * top level, at the end of a parent's children, or just after a given sibling. Only Result and
 * ResultGraph items accept measurements, serial number, location, timestamp and comment; their
 * setters throw Error for any other type, so type must be assigned first. getResult folds the
 * outcomes of the item's own measurements and of its descendants, and any Fail wins. copyTo
 * deep-copies a subtree and can also copy attachment files into a folder.
 */
package si.melnerix.eurolink;

import com.rendaro.androidutils.FileUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.device.TestItem;

/**
 * The constructor leaves type null and children null; attachments starts as an empty list from its
 * field initializer.
 */
public class Item {

    /**
     * Each ElementType carries one of these values as its market.
     */
    public enum Market {
        Eu,
        Uk,
        AllDealers;
    }

    /**
     * Each constant holds a text resource, a market, a large icon and a small icon. ObjectUk
     * repeats Object's text and icons, and Circuit uses Fuse's icons. Result and ResultGraph have
     * the same text and icons, so these values cannot tell the two apart.
     */
    public enum ElementType {
        Object(R.string.object, Market.Eu, R.drawable.element_object, R.drawable.element_object_small),
        Block(R.string.block, Market.Eu, R.drawable.element_block, R.drawable.element_block_small),
        Fuse(R.string.fuse, Market.Eu, R.drawable.element_fuse, R.drawable.element_fuse_small),
        Electrode(R.string.electrode, Market.Eu, R.drawable.element_electrode, R.drawable.element_electrode_small),
        ConnectionEl(R.string.connection_el, Market.Eu, R.drawable.element_connection_el, R.drawable.element_connection_el_small),
        Mpe(R.string.mpe, Market.Eu, R.drawable.element_mpe, R.drawable.element_mpe_small),
        Earthing(R.string.earthing, Market.Eu, R.drawable.element_earthing, R.drawable.element_earthing_small),
        LightningRod(R.string.lightningRod, Market.Eu, R.drawable.element_lightningrod, R.drawable.element_lightningrod_small),
        Rcd(R.string.rcd, Market.Eu, R.drawable.element_rcd, R.drawable.element_rcd_small),
        MpeConnecting(R.string.mpeConnecting, Market.Eu, R.drawable.element_connection_mpe, R.drawable.element_connection_mpe_small),
        Floor(R.string.floor, Market.Eu, R.drawable.element_floor, R.drawable.element_floor_small),
        Room(R.string.room, Market.Eu, R.drawable.element_room, R.drawable.element_room_small),
        Table(R.string.table, Market.Eu, R.drawable.element_table, R.drawable.element_table_small),
        Connection(R.string.connection, Market.Eu, R.drawable.element_connection, R.drawable.element_connection_small),
        Evse(R.string.evse, Market.AllDealers, R.drawable.ic_so_118, R.drawable.ic_so_118_small),
        level1(R.string.level1, Market.AllDealers, R.drawable.ic_so_113, R.drawable.ic_so_113_small),
        level2(R.string.level2, Market.AllDealers, R.drawable.ic_so_115, R.drawable.ic_so_115_small),
        level3(R.string.level3, Market.AllDealers, R.drawable.ic_so_117, R.drawable.ic_so_117_small),
        ObjectUk(R.string.object, Market.Uk, R.drawable.element_object, R.drawable.element_object_small),
        DistribBoard(R.string.distributionBoard, Market.Uk, R.drawable.element_distributionboard, R.drawable.element_distributionboard_small),
        SubDistribBoard(R.string.subDistributionBoard, Market.Uk, R.drawable.element_subdistributionboard, R.drawable.element_subdistributionboard_small),
        Circuit(R.string.circuit, Market.Uk, R.drawable.element_fuse, R.drawable.element_fuse_small),
        EarthElectrode(R.string.earthElectrode, Market.Uk, R.drawable.element_earth_electrode, R.drawable.element_earth_electrode_small),
        BondingMearthing(R.string.bondingMearthing, Market.Uk, R.drawable.element_bonding_mearthing, R.drawable.element_bonding_mearthing_small),
        BondingWater(R.string.bondingWater, Market.Uk, R.drawable.element_bonding_water, R.drawable.element_bonding_water_small),
        BondingOil(R.string.bondingOil, Market.Uk, R.drawable.element_bonding_oil, R.drawable.element_bonding_oil_small),
        BondingLightning(R.string.bondingLightning, Market.Uk, R.drawable.element_bonding_lightning, R.drawable.element_bonding_lightning_small),
        BondingGas(R.string.bondingGas, Market.Uk, R.drawable.element_bonding_gas, R.drawable.element_bonding_gas_small),
        BondingSteel(R.string.bondingSteel, Market.Uk, R.drawable.element_bonding_steel, R.drawable.element_bonding_steel_small),
        BondingOther(R.string.bondingOther, Market.Uk, R.drawable.element_bonding_other, R.drawable.element_bonding_other_small),
        Inverter(R.string.inverter, Market.AllDealers, R.drawable.element_inverter, R.drawable.element_inverter_small),
        String(R.string.string, Market.AllDealers, R.drawable.element_string, R.drawable.element_string_small),
        Panel(R.string.panel, Market.AllDealers, R.drawable.element_panel, R.drawable.element_panel_small),
        Result(R.string.result, Market.AllDealers, R.drawable.element_result, R.drawable.element_result_small),
        ResultGraph(R.string.result, Market.AllDealers, R.drawable.element_result, R.drawable.element_result_small),
        Empty(R.string.empty, Market.AllDealers, R.drawable.element_unknown, R.drawable.element_unknown_small);

        /**
         * This field and the other three below are set only by the enum constructor and are read
         * through the getters.
         */
        private int textRes;

        public int getTextRes() {
            return textRes;
        }

        private Market market;

        public Market getMarket() {
            return market;
        }

        private int iconRes;

        public int getIconRes() {
            return iconRes;
        }

        private int smallIconRes;

        public int getSmallIconRes() {
            return smallIconRes;
        }

        ElementType(int textRes, Market market, int iconRes, int smallIconRes) {
            this.textRes = textRes;
            this.market = market;
            this.iconRes = iconRes;
            this.smallIconRes = smallIconRes;
        }
    }

    /**
     * Returns a new array on every call and never null. Types with no case of their own, such as
     * Electrode, Table, Panel, Result or Empty, fall to the default branch and get an empty array.
     * For example, Object gives Block, LightningRod, Inverter, Mpe, Floor.
     */
    public static ElementType[] childTypesOf(ElementType elementType) {

        ElementType[] retval = null;

        switch (elementType) {

            case Object:
                retval = new ElementType[] { ElementType.Block, ElementType.LightningRod, ElementType.Inverter, ElementType.Mpe, ElementType.Floor };
                break;
            case Block:
                // Block lists itself as a child, so blocks can nest to any depth; Fuse, Rcd,
                // SubDistribBoard and Circuit also list themselves.
                retval = new ElementType[] { ElementType.Block, ElementType.Fuse, ElementType.Rcd, ElementType.Room, ElementType.Table };
                break;
            case Fuse:
                retval = new ElementType[] { ElementType.Block, ElementType.Fuse, ElementType.Rcd, ElementType.Connection };
                break;
            case Rcd:
                retval = new ElementType[] { ElementType.Block, ElementType.Fuse, ElementType.Rcd };
                break;
            case SubDistribBoard:
                retval = new ElementType[] { ElementType.SubDistribBoard, ElementType.Circuit, ElementType.Connection };
                break;
            case EarthElectrode:
                // This explicit empty array gives the same result as the default branch; the same
                // holds for every Bonding case below.
                retval = new ElementType[] { };
                break;
            case BondingMearthing:
                retval = new ElementType[] { };
                break;
            case BondingWater:
                retval = new ElementType[] { };
                break;
            case BondingOil:
                retval = new ElementType[] { };
                break;
            case BondingLightning:
                retval = new ElementType[] { };
                break;
            case BondingGas:
                retval = new ElementType[] { };
                break;
            case BondingSteel:
                retval = new ElementType[] { };
                break;
            case BondingOther:
                retval = new ElementType[] { };
                break;
            case ObjectUk:
                // ObjectUk is the root for the Uk market, and Inverter can sit under this root and
                // under Object.
                retval = new ElementType[] { ElementType.DistribBoard, ElementType.Inverter };
                break;
            case DistribBoard:
                retval = new ElementType[] { ElementType.SubDistribBoard, ElementType.Circuit, ElementType.EarthElectrode,
                        ElementType.BondingGas, ElementType.BondingLightning, ElementType.BondingMearthing,
                        ElementType.BondingOil, ElementType.BondingOther, ElementType.BondingSteel, ElementType.BondingWater};
                break;
            case Circuit:
                retval = new ElementType[] { ElementType.SubDistribBoard, ElementType.Circuit, ElementType.Connection };
                break;
            case LightningRod:
                retval = new ElementType[] { ElementType.Electrode, ElementType.ConnectionEl };
                break;
            case Mpe:
                retval = new ElementType[] { ElementType.MpeConnecting, ElementType.Earthing };
                break;
            case Inverter:
                retval = new ElementType[] { ElementType.Panel, ElementType.String };
                break;
            case String:
                retval = new ElementType[] { ElementType.Panel };
                break;
            case Floor:
                retval = new ElementType[] { ElementType.Room, ElementType.Table };
                break;
            case Room:
                retval = new ElementType[] { ElementType.Table };
                break;
            default:
                retval = new ElementType[] {};
        }

        return retval;
    }

    /**
     * hints and warnings are created only on the first addHint or addWarning, so their getters
     * return null until then.
     */
    private ArrayList<String> hints;

    public ArrayList<String> getHints() {
        return hints;
    }

    private String remark;

    public void setRemark(String remark) {
        this.remark = remark;
    }

    private ArrayList<String> warnings;
    private String serialNumber;
    private String location;
    /**
     * This list is created lazily by addMeasurement. Callers outside the class should read it
     * through getMeasurements, which turns null into an empty array.
     */
    protected ArrayList<TestItem> measurements;
    private Calendar timestamp;
    private boolean complete;
    private String comment;

    /**
     * A null type also fails this check. Error is not a subclass of Exception, so a catch of
     * Exception does not stop it.
     */
    public void setTimestamp(Calendar timestamp) {
        if (type != ElementType.Result && type != ElementType.ResultGraph)
            throw new Error("We accept measurements only on items of type result");
        this.timestamp = timestamp;
    }

    public void addMeasurement(TestItem measurement) {
        if (type != ElementType.Result && type != ElementType.ResultGraph)
            throw new Error("We accept measurements only on items of type result");
        // The list is created on the first accepted measurement, so items of other types never get
        // one.
        if (measurements == null)
            measurements = new ArrayList<TestItem>();
        measurements.add(measurement);
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Returns the live list, or null if addWarning was never called.
     */
    public ArrayList<String> getWarnings() {
        return warnings;
    }

    public void addHint(String hint) {
        if (hints == null) hints = new ArrayList<String>();
        hints.add(hint);
    }

    public void addWarning(String warning) {
        if (warnings == null) warnings = new ArrayList<String>();
        warnings.add(warning);
    }

    /**
     * Empty before the first addMeasurement. The returned array is new, so changing its slots
     * leaves the list untouched.
     */
    public TestItem[] getMeasurements() {
        if (measurements == null)
            return new TestItem[0];
        TestItem[] retval = new TestItem[measurements.size()];
        // retval has exactly the list's size, so toArray fills it in place instead of allocating
        // another array.
        measurements.toArray(retval);
        return retval;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        if (type != ElementType.Result && type != ElementType.ResultGraph)
            throw new Error("We accept measurements only on items of type result");
        this.serialNumber = serialNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        if (type != ElementType.Result && type != ElementType.ResultGraph)
            throw new Error("We accept measurements only on items of type result");
        this.location = location;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public void setComment(String comment) {
        if (type != ElementType.Result && type != ElementType.ResultGraph)
            throw new Error("We accept measurements only on items of type result");
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Only index is set here. type stays null, so the Result-only setters throw until the caller
     * assigns type.
     */
    public Item(int index) {
        this.index = index;
    }

    public int level;

    /**
     * find and insert identify items by this value. If indices repeat, find returns the first
     * match in depth-first order.
     */
    public int index;

    public ElementType type;

    public String label;

    public ArrayList<Item> children;

    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    /**
     * path is null when the item is found at the top level; both item and path are null when
     * nothing matches.
     */
    public static class SearchResult {
        public Item item;
        public ArrayList<Item> path;

        public SearchResult(Item item, ArrayList<Item> path) {
            this.item = item;
            this.path = path;
        }
    }

    /**
     * The search starts with a null path, so top-level matches report no ancestors.
     */
    public static SearchResult find(ArrayList<Item> items, int index)
    {
        return find(items, index, null);
    }

    // Depth-first search; the path holds the ancestors of the found item.
    private static SearchResult find(ArrayList<Item> items, int index, ArrayList<Item> currentPath)
    {
        // Each item is checked before its children are searched, which makes this a pre-order
        // search.
        for (Item i: items) {
            if (i.index == index)
                return new SearchResult(i, currentPath);
            if (i.children != null)
            {
                // Every branch gets its own copy of the path so sibling branches do not share it.
                // For example, if Object 1 contains Block 3, which contains Fuse 7, finding 7
                // returns the path [Object 1, Block 3].
                ArrayList<Item> subPath = new ArrayList<Item>();
                if (currentPath != null)
                    subPath.addAll(currentPath);
                subPath.add(i);
                SearchResult subRes = find(i.children, index, subPath);
                // A miss comes back as a SearchResult with a null item, and the loop then goes on
                // to the next sibling.
                if (subRes.item != null) return subRes;
            }
        }

        return new SearchResult(null, null);
    }

    /**
     * If parentId matches nothing, the item is appended at the top level whatever afterId is. If
     * afterId matches nothing, the item goes to the end of the parent's children. Otherwise it
     * goes right after afterItem. afterItem is searched in the whole tree, so when it is not a
     * direct child of this parent, indexOf returns -1 and the item ends up at position 0.
     */
    public static void insert(ArrayList<Item> items, Item item, int parentId, int afterId)
    {
        Item parentItem = find(items, parentId).item;
        Item afterItem = find(items, afterId).item;
        if (parentItem == null)
        {
            items.add(item);
        } else if (afterItem == null)
        {
            if (parentItem.children == null)
                parentItem.children = new ArrayList<Item>();
            parentItem.children.add(item);
        } else {
            int afterIndex = parentItem.children.indexOf(afterItem);
            parentItem.children.add(afterIndex + 1, item);
        }
    }

    /**
     * Starts from copyShallow and then swaps in recursive copies of the children, so the new
     * subtree shares no Item nodes with the original. Measurements, hints and warnings stay shared
     * with the original. An IOException from a file copy ends the whole call, and no copy is
     * returned.
     */
    public Item copyTo(String folder) throws IOException {
        Item copy = copyShallow();

        if (children != null) {
            copy.children = new ArrayList<Item>();
            for (Item child: children)
                copy.children.add(child.copyTo(folder));
        }

        if (attachments != null) {
            copy.attachments = new ArrayList<Attachment>();
            for (Attachment attachment: attachments)
            {
                Attachment copyAttachment = attachment.copy();
                // With a null folder the attachment is copied only in memory and keeps its old
                // path.
                if (folder != null) {
                    // folder is joined to the file name with no separator, so it must end in one.
                    // For example, folder "/x/" and path "/a/b/p.jpg" give "/x/p.jpg". Two
                    // attachments with the same file name map to the same target path.
                    String copyPath = folder + new File(copyAttachment.getPath()).getName();
                    FileUtils.copyFile(new File(copyAttachment.getPath()), new File(copyPath));
                    copyAttachment.setPath(copyPath);
                }
                copy.attachments.add(copyAttachment);
            }
        }
        return copy;
    }

    /**
     * Returns true as soon as this item or any descendant has an attachment. attachments is read
     * without a null check, so it depends on the field never being set to null.
     */
    public boolean hasAttachments() {
        if (attachments.size() > 0)
            return true;

        if (children != null)
            for (Item child: children)
                if (child.hasAttachments())
                    return true;

        return false;
    }

    /**
     * Any Fail, in this item's measurements or in any descendant's result, returns Fail at once.
     * Otherwise the result is Ok if at least one Ok was seen, and NoResults if none was. Any other
     * value leaves result unchanged, so an earlier Ok is kept. For example, an Ok measurement plus
     * a child that returns Fail gives Fail. No measurements plus one Ok child and one NoResults
     * child gives Ok.
     */
    public TestItem.TestResult getResult() {
        TestItem.TestResult result = TestItem.TestResult.NoResults;
        if (measurements != null && measurements.size() > 0) {
            for (TestItem item : measurements) {
                if (item.result == TestItem.TestResult.Fail) {
                    result = TestItem.TestResult.Fail;
                    return result;
                } else if (item.result == TestItem.TestResult.Ok) {
                    result = TestItem.TestResult.Ok;
                }
            }
        }
        // Children are checked even when the item's own measurements have already given Ok,
        // because a descendant's Fail must still win.
        if (children != null) {
            for (Item child: children) {
                TestItem.TestResult oneResult = child.getResult();
                if (oneResult == TestItem.TestResult.Fail) {
                    result = TestItem.TestResult.Fail;
                    return result;
                } else if (oneResult == TestItem.TestResult.Ok) {
                    result = TestItem.TestResult.Ok;
                }
            }
        }
        return result;
    }

    /**
     * children, measurements, hints and warnings are the same list objects as in the original, so
     * adding through either item shows up in both. attachments is not copied here; the copy keeps
     * the empty list from the field initializer.
     */
    public Item copyShallow() {
        Item copy = new Item(index);
        if (children != null) {
            copy.children = children;
        }
        copy.timestamp = timestamp;
        copy.location = location;
        copy.serialNumber = serialNumber;
        copy.type = type;
        copy.label = label;
        copy.measurements = measurements;
        copy.comment = comment;
        copy.hints = hints;
        copy.warnings = warnings;
        copy.level = level;
        copy.complete = complete;
        copy.remark = remark;
        return copy;
    }

    /**
     * Deletes each attachment's file and then clears the list, and recurses into the children
     * afterwards. If deleteFile throws, the walk stops and the remaining attachments stay in the
     * list.
     */
    public void deleteAttachments() throws Exception {
        if (attachments != null) {
            for (Attachment attachment: attachments)
                attachment.deleteFile();
            attachments.clear();
        }
        if (children != null) {
            for (Item child: children)
                child.deleteAttachments();
        }
    }

    /**
     * Same as childTypesOf for this item's type. A null type gives a NullPointerException from the
     * switch.
     */
    public ElementType[] getAllowedChildren() {
        return Item.childTypesOf(type);
    }
}
