import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Item grid shared by the bag, equipment, forge, trade and shop screens,
 * together with the popups (action menu, item info, amount and confirm boxes)
 * that act on the selected item.
 */
public final class Dialog {
    /**
     * Equipment-screen page for kind 1: 1 shows cells 12 to 23 instead of 0 to 11, and 2 switches
     * to the numbered 3x3 layout filled from the viewed actor's equipped array.
     */
    static int pageType;
    /**
     * ImageBank image whose frame 0 is drawn as the background of a kind 4 panel.
     */
    static int backgroundId;
    /**
     * Layout variant: 1 and 4 make isShopGrid true and draw one icon per stack. 5 and 6 let left
     * or right at a row edge leave the grid (moveCursor returns 3 or 4) and also hide the scroll
     * bar.
     */
    private int gridType;
    public int kind;
    /**
     * Number of addressable indices; every loop walks 0..slotCount-1, while slotMap may hold fewer
     * entries than this.
     */
    public int slotCount;
    private int originX;
    /**
     * Shop price mode read by buildDetailText and executeAction: 0 checks Actor.gold, 2 checks
     * Actor.points, 5 and 6 check count; mode 9 sets the last flag of requestShopPage.
     */
    public static int mode = 2;
    /**
     * In screenMode 2 with gridType 0 and mode other than 0, true selects the larger
     * actionTable[1] menu instead of actionTable[0].
     */
    public static boolean confirmFlag = false;
    /**
     * Balance compared with an item's price when mode is 5 or 6.
     */
    public static int count = 0;
    public static Vector itemList = new Vector();
    /**
     * Shop id sent with every requestShopPage call from sendCategory.
     */
    public static int shopId = 0;
    public static boolean isBusy = false;
    /**
     * Owns the items of this grid; a put at an existing key replaces the earlier item, so one
     * index holds at most one stack.
     */
    public Hashtable slotMap;
    public Hashtable indexMap;
    /**
     * When not null, maps a view index to a real slot index, built by buildFilter or
     * buildFilterByAttrs; a view index missing from it resolves to no item.
     */
    public Hashtable filterMap;
    /**
     * Current cell; for kind 0 it is an absolute index that includes scrolled-away rows, for kind
     * 2 and 3 an index into the slot tables.
     */
    public int cursor;
    /**
     * First visible row of a kind 0 grid; moveCursor and clampScroll keep the cursor's row inside
     * scrollOffset..scrollOffset+rows-1.
     */
    private int scrollOffset;
    private boolean visible;
    /**
     * In shop grids (gridType 1 or 4), true draws each stack with its real count instead of 1.
     */
    public boolean compact;
    private int rows;
    private int columns;
    private int originY;
    public boolean showFrame;
    /**
     * When true, counts are shown as count minus pending, so items already moved into another grid
     * look used up.
     */
    public boolean showRemain;
    /**
     * Top-left corners of the five pet slots, read from sheet frame 130 by the kind 3 constructor.
     */
    private static int[][] slotPositions = new int[5][2];
    /**
     * x, y, width and height of the nine numbered cells of the pageType 2 layout; initNavPositions
     * copies their corners into cellPositions 26 to 34.
     */
    private static int[][] cellRects = {
            { 60, 40, 19, 19 }, { 88, 40, 19, 19 }, { 116, 40, 19, 19 },
            { 60, 68, 19, 19 }, { 88, 68, 19, 19 }, { 116, 68, 19, 19 },
            { 60, 96, 19, 19 }, { 88, 96, 19, 19 }, { 116, 96, 19, 19 } };

    /**
     * Pet whose sprite is drawn and animated inside the kind 3 panel when it has a sprite.
     */
    public static Pet shownPet;
    // Next cell for each cell: up, down, left, right; -1 leaves the grid
    private static int[][] navTable = {
            { 0,  1,  0,  3 },
            { 0,  2,  1,  8 },
            { 1, -1,  2, 24 },
            { 3,  8,  0,  4 },
            { 4,  5,  3, 10 },
            { 4,  9,  8,  6 },
            { 4,  9,  5,  6 },
            { 8, -1, 25,  9 },
            { 3,  7,  1,  5 },
            { 5, -1,  7, 11 },
            { 10, 6,  4, 10 },
            { 6, -1,  9, 11 },

            { 0,  1,  0,  3 },
            { 0,  2,  1,  8 },
            { 1, -1,  2, 24 },
            { 3,  8,  0,  4 },
            { 4,  5,  3, 10 },
            { 4,  9,  8,  6 },
            { 4,  9,  5,  6 },
            { 8, -1, 25,  9 },
            { 3,  7,  1,  5 },
            { 5, -1,  7, 11 },
            { 10, 6,  4, 10 },
            { 6, -1,  9, 11 },

            { 1, -1,  2, 25 },

            { 8, -1, 24,  7 },

            { 26, 29, 26, 27 },
            { 27, 30, 26, 28 },
            { 28, 31, 27, 29 },
            { 26, 32, 29, 30 },
            { 27, 33, 29, 31 },
            { 28, 34, 30, 32 },
            { 29, 32, 32, 33 },
            { 30, 33, 32, 34 },
            { 31, 34, 33, -1 },
        };
    // Next cell for each cell: up, down, left, right; -1 leaves the grid
    private static int[][] navTableSmall = {
            {  2,  2,  1,  4 },
            {  3,  3,  4,  0 },
            {  0, -1,  3,  3 },
            {  1, -1,  2,  2 },
            {  2,  2,  0,  1 },
        };
    /**
     * Item under the cursor of whichever grid last ran updateCursor; menus, popups and
     * executeAction all act on it, so it must be refreshed before they run.
     */
    public static ItemSlot selectedGoods;
    /**
     * First item of a two-item combine, stored when action 61 starts picking the partner and sent
     * with selectedGoods.slot by action 60.
     */
    private static ItemSlot pendingGoods;
    public static Entity shownActor;
    /**
     * Second line of item details; for equipment it collects the stat differences from
     * describeDelta.
     */
    public static String tipText;
    /**
     * First line of item details, rebuilt on every updateCursor.
     */
    public static String detailText;
    /**
     * Shared blank item that findCompareItem returns when the matching equipped slot is empty, so
     * the caller still runs the comparison.
     */
    private static ItemSlot emptyGoods = new ItemSlot();
    /**
     * Number of wrapped text lines in the info popup.
     */
    public static int maxItems;
    /**
     * Lines the info popup shows at once: maxItems capped at 8.
     */
    public static int visibleRows;
    /**
     * First shown line of the info popup, kept between 0 and maxItems - visibleRows by
     * scrollPopup.
     */
    private static int scrollPos;
    /**
     * True when the info popup shows ItemSlot.infoText under a fixed title rather than the
     * selected item's icon.
     */
    private static boolean showingInfo;
    /**
     * Label ids of the character sheet rows, filled by showInfo as 87, 88, 89 and so on.
     */
    private static int[] infoIndex;
    /**
     * Values paired index by index with infoIndex; an empty string tells drawInfo to take the
     * value from the next entry.
     */
    private static String[] infoLines;
    /**
     * Scroll step of the character sheet; drawInfo starts at entry 2 * focusedGrid.
     */
    private static int focusedGrid = 0;
    /**
     * Value showInfo uses in place of Actor.mp for actors without full info.
     */
    public static int lastX;
    /**
     * Value showInfo uses in place of Actor.hp for actors without full info.
     */
    public static int lastY;
    public static String auxText;
    /**
     * Panel rectangle read from sheet frame 66 on each drawInfo call.
     */
    private static int[] panelRect;
    private static int panelLeft = 0;
    private static int panelTop = 0;
    private static int panelInnerWidth = 0;
    private static int panelHeight = 0;
    /**
     * Bottom-bar label of the trade screen, indexed by menuIndex.
     */
    public static String[] menuLabels;
    /**
     * Trade stage: locking at 0 moves it to 1, confirming sets 3, and at 2 key 1 asks for
     * confirmation and left or up from the trade grid moves focus to the partner grid.
     */
    public static int menuIndex;
    /**
     * Amount shown in the second trade box, set by executeAction action 4 and sent by lockTrade.
     */
    public static int buyCount;
    public static int sellCount;
    /**
     * True while focus has left the grids and rests on the amount row; passed to drawAmountBox so
     * that box shows it.
     */
    public static boolean closeFlag;
    /**
     * Amount shown by drawBar and upper limit of the number entry for action 184.
     */
    public static int price;
    /**
     * Category page names shown three at a time by drawCatalog.
     */
    public static String[] categoryNames;
    /**
     * Server value of each category, sent by sendCategory.
     */
    public static int[] categoryValues;
    public static int categoryIndex;
    public static int categoryCount;
    /**
     * Prefix shown before a rate-converted price.
     */
    public static String currencyText;
    /**
     * Percentage applied by applyRate to show an item's price in the second currency.
     */
    public static int rateFactor;
    /**
     * Value sent with the item by executeAction action 22.
     */
    public static int lastValue;
    /**
     * Picks which of two bottom-bar labels the forge view shows when category is 1.
     */
    public static boolean isBuyMode = false;
    /**
     * executeAction code run when the amount box or message box is confirmed; 0 makes the message
     * a plain notice.
     */
    private static int pendingAction;
    /**
     * Upper bound of the amount box; the number entry refuses larger values and the +/- box wraps
     * or stops at it.
     */
    private static int maxValue;
    /**
     * Amount chosen in the popup and used by executeAction; showMessage resets it to 1.
     */
    public static int quantity;
    private static String title;
    /**
     * True for digit-by-digit number entry, false for the +/- amount box with options.
     */
    private static boolean isNumeric;
    /**
     * One entry per digit of maxValue, most significant first, padded with leading zeros.
     */
    private static byte[] digits;
    private static int digitCount;
    /**
     * When true the amount box shows price times quantity, otherwise sellPrice times quantity.
     */
    private static boolean showTotal = false;
    /**
     * Text of the open message box; null means none is open and drawNotice and updateMessage do
     * nothing.
     */
    public static String messageText;
    /**
     * Id looked up with Card.find by executeAction action 21.
     */
    private static int cardId;
    /**
     * Tip shown when Actor.gold is below the price in mode 0.
     */
    public static String pendingText;
    /**
     * Cursor corners of all 35 equipment-screen cells: 0 to 23 are two pages sharing rectangles 0
     * to 11, 24 and 25 the two special cells, 26 to 34 the numbered cells.
     */
    private static int[][] cellPositions = new int[35][2];
    /**
     * Flags used by buildFilter; an item is kept when it has at least one of them.
     */
    public static int[] filterIds;
    /**
     * Flag an item must have to enter each of the seven forge slots; -1 closes the slot for
     * navigation, painting and placement.
     */
    public static int[] slotFlags = new int[7];
    /**
     * Per forge slot, a flag that excludes an item from that slot's capacity in buyItem; 0 means
     * no exclusion.
     */
    public static int[] slotExcludeFlags = new int[7];
    /**
     * Capacity of each forge slot, used as maxStack of items placed there and as the slot's share
     * of free space in buyItem.
     */
    public static short[] slotMaxCounts = new short[7];
    /**
     * Seven forge slot rectangles packed four ints each (x, y, width, height) at index slot << 2.
     */
    private static int[] slotRects = new int[28];
    /**
     * When 1, a successful buyItem or sellItem closes menus and asks the server to refresh the
     * current category.
     */
    public static byte autoClose;
    /**
     * In screenMode 3, true gives the empty menus actionTable[27] and [28] instead of the buy and
     * sell menus.
     */
    public static boolean isSelling = false;
    /**
     * Forge slot toggled by action 211; -1 means none. It is drawn with a frame and sent as a
     * per-position flag by saveAllItems.
     */
    public static int highlightSlot = -1;
    public static String footerText;
    /**
     * Bottom-bar text of kind 2 and kind 4 views; the forge view overwrites it when category is 1.
     */
    public static String titleText;
    /**
     * Forge or shop category; affects the bottom bar, the menus of screenMode 3, the server
     * requests and the one-item rule in buyItem.
     */
    public static int category;
    /**
     * Caption drawn centred in each open forge slot.
     */
    public static String[] slotLabels;
    public static final int[][] typeGroups = {
            { 1, 2, 3, 3, 4, 5, 6, 7, 8, 9, 14, 18, 19, 20, 21 },
            { 11, 12, 13 } };
    // Per cell and direction (up, down, left, right): candidate cells tried in order; -1 leaves the grid
    private static int[][][] navTableDeep = {
            { { 1, 2, 4 }, { 6, -1 }, { 3, 2 }, { 5, 4 } },
            { { 1 }, { 0, 6, 2, 4, 3, 5, -1 }, { 2, 3 }, { 4, 5 } },
            { { 1 }, { 3, 0, 5, 6, -1 }, { 3 }, { 4, 1, 0, 5, 6 } },
            { { 2, 1, 4 }, { 6, -1 }, { 3 }, { 0, 5, 2, 6, 1, 4 } },
            { { 1 }, { 5, 0, 3, 6, -1 }, { 2, 1, 0, 3, 6 }, { 5 } },
            { { 4, 1, 2 }, { 6, -1 }, { 0, 3, 1, 6, 2 }, { 5 } },
            { { 0, 1, 3, 5, 2, 4 }, { -1 }, { 3, 2 }, { 5, 4 } } };

    // Action menus; each entry is a list of action ids handled in executeSelected()
    public final static int[][] actionTable = {
            /*0*/  {210,39},
            /*1*/  {246,187,186,210,39},
            /*2*/  {185,210,39},
            /*3*/  {59,210,39},
            /*4*/  {61,210,39},
            /*5*/  {61,210,57,39},
            /*6*/  {56,210,57,212,269,270,271,272,39},
            /*7*/  {61,210,57,212,39},
            /*8*/  {210,57,212,39},
            /*9*/  {219,220,210,39},
            /*10*/ {294,210,39},
            /*11*/ {178,210,39},
            /*12*/ {179,210,39},
            /*13*/ {180,213,210,39},
            /*14*/ {183,184,39},
            /*15*/ {181,210,271,39},
            /*16*/ {182,210,271,39},
            /*17*/ {185,188,189,210,39},
            /*18*/ {60,39},
            /*19*/ {2,210,39},
            /*20*/ {185,210,39},
            /*21*/ {274,273,39},
            /*22*/ {211,210,39},
            /*23*/ {210,39},
            /*24*/ {210,418,57,212,39},
            /*25*/ {181,418,210,271,39},
            /*26*/ {182,418,210,271,39},
            /*27*/ {},
            /*28*/ {},
            /*29*/ {185,39},
            /*30*/ {56,210,57,39},
            /*31*/ {181,210,39},
    };
    public static int[][] actionSets;
    public static int[][] actionCounts;
    /**
     * Entries of the open action menu; handleAction and executeSelected compare it by reference
     * with actionTable[18] to tell the combine menu apart.
     */
    public static int[] actionList;
    /**
     * Shared cursor: the highlighted menu entry, the chosen option of the amount and message
     * boxes, or the active digit in number entry.
     */
    public static int actionCursor;
    /**
     * Labels drawn instead of actionList when showActionLabels is true.
     */
    public static String[] actionLabels;
    public static boolean showActionLabels = false;
    /**
     * Id of the item whose info popup was drawn last; cleared when that popup closes.
     */
    public static int lastItemId;
    /**
     * Item remembered when a card screen is requested by actions 267, 268, 273 and 274.
     */
    public static ItemSlot lastSelected;

    /**
     * Loads positions for the chosen layout into static tables, so the last grid built of a kind
     * sets the positions for every grid of that kind.
     */
    public Dialog(int kind, int count, int gridType) {
        this.slotMap = new Hashtable();
        this.indexMap = null;
        this.filterMap = null;
        this.cursor = 0;
        this.scrollOffset = 0;
        this.visible = true;
        this.compact = false;
        this.showRemain = false;
        this.gridType = gridType;
        this.kind = kind;
        this.slotCount = count;
        if (kind == 2) {
            for (int i = 0; i < 7; i++) {
                int[] point = new int[4];
                // Frame 89 holds the seven forge slot rectangles; the same frame is painted as the
                // kind 2 background.
                GameCore.uiSheet.getRect(8 + 81, i, point, 0);
                slotRects[(i << 2) + 0] = point[0];
                slotRects[(i << 2) + 1] = point[1];
                slotRects[(i << 2) + 2] = point[2];
                slotRects[(i << 2) + 3] = point[3];
            }
        } else if (kind == 1) {
            // Cells 12 to 23 reuse rectangles 0 to 11 because only one page of twelve is shown at
            // a time: cell 15 takes rectangle 3.
            for (int i = 0; i < 24; i++) {
                int[] point = new int[4];
                int gridRow = i;
                if (i >= 12) {
                    gridRow = i - 12;
                }
                GameCore.uiSheet.getRect(17, gridRow, point, 0);
                cellPositions[i][0] = point[0];
                cellPositions[i][1] = point[1];
            }
            // The two special cells 24 and 25 come from rectangles 12 and 13 of the same frame.
            for (int i = 24; i < 26; i++) {
                int[] point = new int[4];
                GameCore.uiSheet.getRect(17, i - 12, point, 0);
                cellPositions[i][0] = point[0];
                cellPositions[i][1] = point[1];
            }
            initNavPositions();
        } else if (kind == 3) {
            for (int i = 0; i < 5; i++) {
                int[] point = new int[4];
                GameCore.uiSheet.getRect(130, i, point, 0);
                slotPositions[i][0] = point[0];
                slotPositions[i][1] = point[1];
            }
        }
    }

    /**
     * Copies the corners of the nine numbered cells into cellPositions 26 to 34, where
     * updateCursor places the cursor in pageType 2.
     */
    private static void initNavPositions() {
        for (int i = 0; i < 9; i++) {
            cellPositions[i + 26][0] = cellRects[i][0];
            cellPositions[i + 26][1] = cellRects[i][1];
        }
    }

    /**
     * rows is how many rows are visible and cols how many cells per row; x and y are the first
     * cell's corner, and cells are 19 pixels apart.
     */
    public final void setBounds(int rows, int cols, int x, int y) {
        this.columns = cols;
        this.rows = rows;
        this.originX = x;
        this.originY = y;
    }

    /**
     * Stores s at idx, dropping any item already there, and returns true in every case. For the
     * bag it then updates LoadoutScreen, passes the new total of that id to Sound.update and
     * rebuilds the pick grid.
     */
    public final boolean addGoods(ItemSlot s, int idx) {
        if (GameCore.isState(47)) {
            GameCore.redraw = 3;
        }

        Integer key = new Integer(idx);
        if (this.slotMap.containsKey(key)) {
            this.slotMap.remove(key);
        }
        this.slotMap.put(key, s);
        if (this == GameCore.bag) {
            LoadoutScreen.updateSlotQuality(s.id);
            Sound.update(s.id, GameCore.bag.countGoodsById(s.id));
            refreshPickGrid();
        }
        return true;
    }

    /**
     * Places qty of s and returns what is left: 0 when all fit, a positive rest when only part
     * fit, -1 when no slot takes it. trade calls it again with the rest until it gets 0 or -1.
     */
    public final int putGoods(ItemSlot s, int qty, int targetSlot) {
        if (targetSlot == -1) {
            // stack onto an existing item of the same id first
            for (int i = 0; i < slotCount; i++) {
                ItemSlot existing = getSlot(i);
                if (existing != null && existing.id == s.id
                        && existing.maxStack > existing.count) {
                    // Example: stack at 8 of 10 and qty 5 gives total 13, so the stack takes 2,
                    // ends at 10 and 3 is returned.
                    int total = existing.count + qty;
                    if (total > existing.maxStack) {
                        existing.addPosition(s.slot, existing.maxStack - existing.count);
                        existing.count = existing.maxStack;
                        return total - existing.maxStack;
                    }
                    existing.addPosition(s.slot, qty);
                    existing.count = (short) total;
                    return 0;
                }
            }
        }
        int slotIdx;
        if (targetSlot == -1) {
            slotIdx = findSlotFor(s);
        } else {
            slotIdx = targetSlot;
            // A forge slot accepts an explicit target only when the item has that slot's flag.
            if (kind == 2 && !s.hasFlag(slotFlags[slotIdx])) {
                slotIdx = -1;
            }
        }
        if (slotIdx == -1) {
            return -1;
        }
        // An occupied target is refused even if it holds the same id; only the search path stacks.
        ItemSlot occupier = getSlot(slotIdx);
        if (occupier != null) {
            return -1;
        }

        // Forge slots cap at their own capacity, other grids at the item's stack size.
        int maxCap = (kind == 2) ? slotMaxCounts[slotIdx] : s.maxStack;

        // The grid receives a fresh ItemSlot filled through copyFrom; its capacity, positions and
        // slot are then reset for this grid, and addPosition records the source slot and the
        // amount taken.
        ItemSlot copy = new ItemSlot();
        copy.copyFrom(s);
        copy.maxStack = (short) maxCap;
        copy.clearPositions();
        copy.slot = (byte) slotIdx;
        // Example: qty 3 with cap 5 places 3 and returns 0; qty 7 with cap 5 places 5 and returns
        // 2.
        if (qty <= maxCap) {
            copy.count = (short) qty;
            addGoods(copy, copy.slot);
            copy.addPosition(s.slot, qty);
            return 0;
        }
        // only part of the amount fits; the rest is returned
        copy.count = (short) maxCap;
        addGoods(copy, copy.slot);
        copy.addPosition(s.slot, maxCap);
        return qty - maxCap;
    }

    /**
     * Only forge slots can be closed, by a slotFlags value of -1.
     */
    private boolean isSlotOpen(int idx) {
        if (kind == 2) {
            return slotFlags[idx] != -1;
        }
        return true;
    }
    
    /**
     * Counts empty open slots; with a filter a slot can still count as empty here because this
     * walks real indices.
     */
    public final int countEmptySlots() {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            if (isSlotOpen(i)) {
                ItemSlot s = getSlot(i);
                if (s == null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first open index that holds a non-full stack of the same id or is empty and
     * accepts s. Outside the forge an empty slot with a lower index wins over a later partial
     * stack; -1 means no room.
     */
    private int findSlotFor(ItemSlot s) {
        for (int i = 0; i < slotCount; i++) {
            if (!isSlotOpen(i)) {
                continue;
            }
            ItemSlot existing = getSlot(i);
            if (existing != null) {
                if (s.id == existing.id && existing.maxStack > existing.count) {
                    return i;
                }
            } else {
                if (kind != 2) {
                    return i;
                }
                if (s.hasFlag(slotFlags[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Applies delta to every stack whose id equals type.
     */
    public final void applyToType(int type, int delta) {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == type) {
                s.applyDelta(delta);
            }
        }
    }

    /**
     * Writes a count byte and then id, slot and pending for every item with pending above 0; both
     * passes use the same test so the count matches the records.
     */
    public final void saveDirtyItems() {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.pending > 0) {
                count++;
            }
        }
        GameCore.net.writeByte((byte) count);
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.pending > 0) {
                GameCore.net.writeValue(s.id);
                GameCore.net.writeByte(s.slot);
                GameCore.net.writeValue(s.pending);
            }
        }
    }

    /**
     * Writes type, a count of occupied slots, and per item its id. An item with positions adds a
     * position-count byte and, per non-zero position, its high byte, low byte, this grid's index
     * and 1 when that index is highlightSlot. Returns true in every case.
     */
    public final boolean saveAllItems(byte type) {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null) {
                count++;
            }
        }
        GameCore.net.writeByte(type);
        GameCore.net.writeByte((byte) count);
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null) {
                String info = "ID:" + s.id;
                GameCore.net.writeValue(s.id);
                int subCount = s.positionCount();
                if (subCount > 0) {
                    info = info + "number" + subCount;
                    GameCore.net.writeByte((byte) subCount);
                    // Zero entries in positions are unused and skipped, so exactly subCount
                    // records follow the count byte.
                    for (int j = 0; j < s.positions.length; j++) {
                        if (s.positions[j] != 0) {
                            GameCore.net.writeByte((byte) (s.positions[j] >> 8));
                            GameCore.net.writeByte((byte) s.positions[j]);
                            GameCore.net.writeByte((byte) i); 
                            GameCore.net.writeByte((byte) (i == highlightSlot ? 1 : 0));
                            info = info + " POS " + (s.positions[j] >> 8) + " Num "
                                    + (s.positions[j] & 0xff) + " | ";
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Undoes all pending reservations and goes back to showing full counts.
     */
    public final void clearPending() {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.pending > 0) {
                s.pending = 0;
            }
        }
        showRemain = false;
    }

    /**
     * Removing an empty index does nothing and still returns true.
     */
    public final boolean removeGoods(int idx) {
        Integer key = new Integer(idx);
        if (this.slotMap.containsKey(key)) {
            ItemSlot s = (ItemSlot) this.slotMap.get(key);
            this.slotMap.remove(key);
            if (this == GameCore.bag) {
                LoadoutScreen.updateSlotQuality(s.id);
                Sound.update(s.id, GameCore.bag.countGoodsById(s.id));
                refreshPickGrid();
            }
        }
        return true;
    }

    /**
     * Takes qty from the stack at idx and drops the entry once qty reaches its count: count 5 and
     * qty 5 removes it, count 5 and qty 2 leaves 3.
     */
    public final boolean reduceGoods(int idx, int qty) {
        ItemSlot s = getSlot(idx);
        if (s != null) {
            if (s.count <= qty) {
                removeGoods(idx);
            } else {
                s.count -= qty;
                if (this == GameCore.bag) {
                    LoadoutScreen.updateSlotQuality(s.id);
                    Sound.update(s.id, GameCore.bag.countGoodsById(s.id));
                }
            }
            if (this == GameCore.bag) {
                refreshPickGrid();
            }
        }
        return true;
    }

    /**
     * Number of occupied entries, which can be less than slotCount.
     */
    public final int getSize() {
        return this.slotMap.size();
    }

    /**
     * For the forge grid this also closes all seven slots, so every slot reads as closed until
     * slotFlags is set again.
     */
    public final void clearAll() {
        this.slotMap.clear();
        if (this.kind == 2) {
            for (int i = 0; i < 7; i++) {
                slotFlags[i] = -1;
            }
        }
    }

    /**
     * Sets the note only on items matching both the slot number and the id.
     */
    public final void setItemText(int slot, int itemId, String text) {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == itemId && s.slot == slot) {
                s.note = text;
            }
        }
    }

    /**
     * Matches the first argument against item ids, not slot numbers, and sets description on every
     * match.
     */
    public final void setItemFooter(int slot, String footer) {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == slot) {
                s.description = footer;
            }
        }
    }

    /**
     * Rebuilds the pick grid from the bag while it is the main grid.
     */
    public static void refreshPickGrid() {
        // Runs only while the pick grid is the main grid, that is during a combine pick.
        if (GameCore.mainGrid == GameCore.pickGrid) {
            int slots = GameCore.bag.slotCount;
            if (GameCore.pickGrid == null) {
                GameCore.pickGrid = new Dialog(0, slots, 2);
                GameCore.pickGrid.setBounds(4, 8, 43, 167);
            } else {
                GameCore.pickGrid.clearAll();
                GameCore.pickGrid.slotMap.clear();
            }
            int idx = 0;
            for (int i = 0; i < slots; i++) {
                ItemSlot s = GameCore.bag.getSlot(i);
                // Keeps bag items with bit 0x4000 of typeFlags or spirit items that still have
                // count; they are packed from index 0, so pick indices differ from bag indices.
                if (s != null && (((s.typeFlags & 0x4000) == 16384) || s.isSpiritItem())
                        && s.count > 0) {
                    GameCore.pickGrid.addGoods(s, idx++);
                }
            }
            // Focus and main grid both become the rebuilt pick grid, and the selection is
            // refreshed from its cursor.
            GameCore.focusGrid = GameCore.pickGrid;
            GameCore.mainGrid = GameCore.focusGrid;
            GameCore.focusGrid.updateCursor();
        }
    }

    /**
     * Turns a view index into an item through filterMap when a filter is active; an index the
     * filter does not cover gives null.
     */
    private ItemSlot resolveItem(int idx) {
        int mapped = -1;
        if (this.filterMap == null) {
            mapped = idx;
        } else if (this.filterMap.get(new Integer(idx)) != null) {
            mapped = ((Integer) this.filterMap.get(new Integer(idx)))
                    .intValue();
        }
        if (mapped == -1) {
            return null;
        }
        return getSlot(mapped);
    }

    public final ItemSlot getSlot(int idx) {
        Integer key = new Integer(idx);
        if (this.slotMap.containsKey(key)) {
            return (ItemSlot) this.slotMap.get(key);
        }
        return null;
    }

    /**
     * First stack with this id in index order, or null.
     */
    public final ItemSlot findGoodsById(int id) {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Sum of all stacks of this id; ids of 0 or below always give 0.
     */
    public final int countGoodsById(int id) {
        int total = 0;
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == id && id > 0) {
                total += s.count;
            }
        }
        return total;
    }

    /**
     * Sets the last-use time that paint passes to LoadoutScreen.paintCooldown, on every stack of
     * this id.
     */
    public final void setGoodsTime(int id, long time) {
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.id == id && id > 0) {
                s.useTime = time;
            }
        }
    }

    /**
     * Sums counts of all items carrying flag val.
     */
    public final int countMatching(int val) {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null && s.hasFlag(val)) {
                count += s.count;
            }
        }
        return count;
    }

    public final void resetScroll() {
        this.cursor = 0;
        this.scrollOffset = 0;
    }

    /**
     * Resolves selectedGoods for the cursor, rebuilds detailText and tipText, and moves the
     * on-screen cursor frame. It must run after any cursor or content change, because menus and
     * popups read selectedGoods.
     */
    public final void updateCursor() {
        Painter.cursorStyle = 13;
        tipText = "";
        detailText = "";
        if (this.kind == 1) {
            if (pageType == 2) {
                int viewIdx = this.cursor;
                // Numbered cells 26 to 34 map to equipped slots 0 to 8: cursor 30 reads
                // equipped[4].
                if (this.cursor > 25 && this.cursor <= 34) {
                    viewIdx = this.cursor - 26;
                }
                Actor p = null;
                // While another actor's sheet is shown, its live entry is preferred and the stored
                // snapshot is the fallback.
                if (GameCore.screenMode == 1 && GameCore.viewedActor != null) {
                    p = Entity.findActor(GameCore.viewedActorId);
                    if (p == null) {
                        p = GameCore.viewedActor;
                    }
                } else {
                    p = GameCore.player;
                }
                selectedGoods = p.equipped[viewIdx];
            } else {
                selectedGoods = resolveItem(this.cursor);
            }
        } else {
            selectedGoods = resolveItem(this.cursor);
        }

        // An item with everything reserved as pending gets no details.
        if (selectedGoods != null && selectedGoods.count - selectedGoods.pending > 0) {
            if (selectedGoods.description == null) {
                // Setting description to an empty string before the request means each item is
                // requested only once, even when the cursor revisits it.
                selectedGoods.description = "";
                GameCore.net.requestItemInfo(selectedGoods.id);
            }
            detailText = selectedGoods.namePrefix(true) + "^" + selectedGoods.quality + selectedGoods.name + "^" + selectedGoods.quality;
            buildDetailText();
        }

        if (this.kind == 1) {
            // In pageType 2 cursor 0 is moved to cell 26, the cell of equipped[0] that
            // selectedGoods was taken from.
            if (pageType == 2 && this.cursor == 0) {
                this.cursor = 26;
            }
            // The frame is drawn 2 pixels up and left so it surrounds the cell.
            GameCore.setCursor(cellPositions[this.cursor][0] - 2, cellPositions[this.cursor][1] - 2);
        } else if (this.kind == 2) {
            GameCore.setCursor(slotRects[this.cursor << 2] - 2,
                    slotRects[(this.cursor << 2) + 1] - 2);
        } else if (this.kind == 3) {
            if (this.cursor < 0) this.cursor = 0;
            GameCore.setCursor(slotPositions[this.cursor][0] - 2, slotPositions[this.cursor][1] - 2);
        } else {
            // Row and column are relative to the first visible row: 8 columns, scrollOffset 2 and
            // cursor 19 give 19 - 16 = 3, so row 0, column 3.
            int row = (this.cursor - this.scrollOffset * this.columns) / this.columns;
            int col = (this.cursor - this.scrollOffset * this.columns) % this.columns;
            GameCore.setCursor(this.originX + col * 19, this.originY + row * 19);
        }
    }

    public final void setSlotCount(int count) {
        this.slotCount = count;
    }

    public final void paint(Graphics g) {
        if (!this.visible) return;

        int pageStart = 0;
        if (this.kind == 1) {
            if (pageType == 2) {
                // Three rows of three numbered cells, labelled 1 to 9, at y 40, 68 and 96.
                drawNumberedRow(g, 60, 40, 28, 1);
                drawNumberedRow(g, 60, 68, 28, 4);
                drawNumberedRow(g, 60, 96, 28, 7);
                Actor p = null;
                if (GameCore.screenMode == 1 && GameCore.viewedActor != null) {
                    p = Entity.findActor(GameCore.viewedActorId);
                    if (p == null) {
                        p = GameCore.viewedActor;
                    }
                } else {
                    p = GameCore.player;
                }
                for (int i = 0; i < p.equipped.length; i++) {
                    ItemSlot slot = p.equipped[i];
                    if (slot != null) {
                        slot.draw(g, cellRects[i][0] + 3, cellRects[i][1] + 3, false, false);
                    }
                }
            } else {
                GameCore.uiSheet.draw(g, 17, 0, 0, 0);
                // page 1 shows cells 12-23 instead of 0-11
                if (pageType == 1) {
                    pageStart = 12;
                }
                for (int idx = 0; idx < this.slotCount; idx++) {
                    // Cells of the current page plus the two special cells are drawn; cells from
                    // the other page are skipped.
                    if ((idx >= pageStart && idx < (pageStart + 12))
                            || idx >= 24) {
                        ItemSlot slot = getSlot(idx);
                        if (slot != null) {
                            slot.draw(g, cellPositions[idx][0], cellPositions[idx][1], false, false);
                        } else if (idx == 24) {
                            ImageBank.get(23).setPalette(8);
                            ImageBank.get(23).drawFrame(g, 66, cellPositions[idx][0], cellPositions[idx][1], 0);
                        } else if (idx == 25) {
                            ImageBank.get(23).setPalette(8);
                            ImageBank.get(23).drawFrame(g, 65, cellPositions[idx][0], cellPositions[idx][1], 0);
                        } else if (idx <= 25) {
                            TextDraw.setColors(g, 16777215, 0, -1);
                            TextDraw.drawString(g, Texts.bagSlotNames[idx], cellPositions[idx][0] + 8, cellPositions[idx][1] + 8, 3);
                        }
                    }
                }
            }
        } else if (this.kind == 2) {
            GameCore.uiSheet.draw(g, 89, 0, 0, 0);
            GameCore.uiSheet.draw(g, 8, (240 - GameCore.uiSheet.width(8)) >> 1, 160, 0);
            TextDraw.setColors(g, -597591, -13032703, 4);
            TextDraw.drawString(g, GameCore.text(1131), 120,
                    160 + (GameCore.uiSheet.height(8) / 2), 3);
            for (int idx = 0; idx < 7; idx++) {
                int bx = slotRects[idx << 2];
                int by = slotRects[(idx << 2) + 1];
                int bw = slotRects[(idx << 2) + 2];
                int bh = slotRects[(idx << 2) + 3];
                // Closed forge slots draw nothing, not even their caption.
                if (slotFlags[idx] != -1) {
                    TextDraw.setColors(g, 5354137, 0, -1);
                    TextDraw.drawString(g, slotLabels[idx], bx + (bw >> 1), by + (bh >> 1), 3);
                    ItemSlot slot = this.getSlot(idx);
                    // The item is drawn 1 pixel left and 2 pixels up of the slot rectangle plus 3.
                    int sx = bx + 3 - 4;
                    int sy = by + 3 - 5;
                    if (slot != null) {
                        slot.draw(g, sx, sy, false, true);
                        // matchState 0 frames the item only when it is marked; -1 uses the same
                        // frame colour and 1 uses the colour also used for highlightSlot.
                        if (slot.matchState == 0) {
                            if (slot.isMarked()) {
                                drawSelectFrame(g, 16711680, sx, sy, 19, 19);
                            }
                        } else if (slot.matchState == -1) {
                            drawSelectFrame(g, 16711680, sx, sy, 19, 19);
                        } else if (slot.matchState == 1) {
                            drawSelectFrame(g, 2066687, sx, sy, 19, 19);
                        }
                    }
                    if (highlightSlot == idx) {
                        drawSelectFrame(g, 2066687, sx, sy, 19, 19);
                    }
                }
            }
            // While a popup is open the bottom bar is replaced by sheet frame 94.
            if (GameCore.popupState != 0) {
                GameCore.uiSheet.setTransform(0);
                GameCore.uiSheet.draw(g, 94, 0, 0, 0);
                GameCore.uiSheet.setTransform(0);
            } else {
                if (category == 1) {
                    GameCore.uiSheet.draw(g, 192, 0, 0, 0);
                } else {
                    GameCore.uiSheet.draw(g, 90, 0, 0, 0);
                }
                TextDraw.setColors(g, -597591, -13032703, 4);

                switch (category) {
                    case 1:
                        titleText = GameCore.text(1133);
                        break;
                    default:
                        break;
                }
                // Bottom-bar text is centred vertically in frame 90, which sits at the foot of the
                // 320 pixel screen.
                int titleY = 320 - (GameCore.uiSheet.height(90) / 2);
                if (category == 1) {
                    TextDraw.drawString(g, titleText, 83, titleY, 3);
                    String modeLabel = null;
                    if (isBuyMode) {
                        modeLabel = GameCore.text(1135);
                    } else {
                        modeLabel = GameCore.text(1136);
                    }
                    TextDraw.drawString(g, modeLabel, 158, titleY, 3);
                } else {
                    TextDraw.drawString(g, titleText, 120, titleY, 3);
                }
            }
        } else if (this.kind == 3) {
            GameCore.uiSheet.draw(g, 71, 120, 40, 0);
            GameCore.uiSheet.draw(g, 113, 40, 70, 0);
            GameCore.uiSheet.draw(g, 130, 0, 0, 0);
            TextDraw.setFont((byte) 0);
            g.setColor(16179625);
            TextDraw.drawString(g, Pet.petName, 120, 45, 1);
            TextDraw.setFont((byte) 1);

            // The clip is reset to the whole 240 by 320 screen after the pet sprite is drawn and
            // updated.
            if (shownPet != null && shownPet.sprite != null) {
                shownPet.draw(g, 63 + shownPet.offsetX, 115 + shownPet.offsetY);
                shownPet.update();
                g.setClip(0, 0, 240, 320);
            }
            for (int i = 0; i < 5; i++) {
                TextDraw.setColors(g, 16777215, 0, -1);
                TextDraw.drawString(g, Texts.petSlotNames[i], slotPositions[i][0] + 8, slotPositions[i][1] + 8, 3);
                ItemSlot slot = getSlot(i);
                // An item is drawn only when its own slot field is between 0 and 4.
                if (slot != null && slot.slot >= 0 && slot.slot < 5) {
                    slot.draw(g, slotPositions[i][0], slotPositions[i][1], false, false);
                }
            }
        } else if (this.kind == 4) {
            g.setColor(65535);
            ImageBank.get(backgroundId).drawFrame(g, 0, 118, 98, 0);
            GameCore.uiSheet.draw(g, 8, (240 - GameCore.uiSheet.width(8)) >> 1, 150, 0);
            TextDraw.setColors(g, -597591, -13032703, 4);
            TextDraw.drawString(g, GameCore.text(1130), 120, 154, 1);
            GameCore.uiSheet.draw(g, 90, 0, 0, 0);
            TextDraw.setColors(g, -597591, -13032703, 4);
            TextDraw.drawString(g, titleText, 120, (320 - GameCore.uiSheet.height(90) + 3) + 2, 1);
        } else {
            int sx = originX;
            int sy = originY;
            if (this.showFrame) {
                String footerLabel = null;
                if (GameCore.deviceModel() != 59 && GameCore.deviceModel() != 51) {
                    footerLabel = "";
                    Painter.drawWindow(g, this.originX - 8, this.originY - 2,
                            this.columns * 19 + 24, this.rows * 19 + 4, false, footerLabel, false);
                } else {
                    footerLabel = "";
                    Painter.drawWindow(g, this.originX - 8, this.originY - 2,
                            this.columns * 19 + 24, this.rows * 19 + 4, false, footerLabel, false);
                }
            }
            if (GameCore.deviceModel() == 59 || GameCore.deviceModel() == 51) {
                sx = this.originX;
            } else {
                sx = this.originX;
            }
            Painter.drawGrid(g, sx, this.originY, this.scrollOffset, this.rows, this.columns,
                    this.slotCount);
            // A grid without columns skips item drawing, which also keeps the divisions below from
            // dividing by zero.
            if (this.columns != 0) {
                // Rows are walked from the first visible row to the full data height; the clip set
                // below hides rows past the window and slotCount stops indices past the end.
                int startSlot = this.scrollOffset * this.columns;
                int totalRows = this.slotCount / this.columns;
                if (this.slotCount % this.columns > 0) {
                    totalRows += 1;
                }
                g.setClip(sx, this.originY, this.columns * 19, this.rows * 19);
                for (int row = 0; row < totalRows; row++) {
                    for (int col = 0; col < this.columns; col++) {
                        int slotIndex = startSlot + row * this.columns + col;
                        if (slotIndex < this.slotCount) {
                            ItemSlot slotObj = resolveItem(slotIndex);
                            if (slotObj != null) {
                                // With showRemain a stack of 5 with 2 pending shows 3, and at 0 it
                                // loses its quality frame.
                                int displayNum = this.showRemain ? slotObj.count
                                        - slotObj.pending : slotObj.count;
                                if (slotObj.quality > 0 && displayNum > 0)
                                {
                                    g.setColor(slotObj.qualityColor());
                                    if (GameCore.deviceModel() != 59 && GameCore.deviceModel() != 51) {
                                        g.drawRect(sx + col * 19 + 1, sy
                                                + row * 19 + 1, 17, 17);
                                    } else {
                                        g.drawRect(sx + col * 19 + 1, sy
                                                + row * 19 + 1, 17, 17);
                                    }
                                }
                                int x = sx + col * 19 + 2;
                                int y = sy + row * 19 + 2;
                                // Ordinary grids draw the stack with its count label; shop grids
                                // show 1 unless compact is set and label only stackable items.
                                if (this.gridType != 1 && this.gridType != 4) {
                                    x = sx + col * 19 + 2;
                                    if (GameCore.deviceModel() != 59 && GameCore.deviceModel() != 51) {
                                        x = sx + col * 19 + 2;
                                    }
                                    if (this.showRemain) {
                                        slotObj.draw(g, x, y, slotObj.count - slotObj.pending,
                                                false, true);
                                    } else {
                                        slotObj.draw(g, x, y, false, true);
                                    }
                                } else {
                                    if (this.compact) {
                                        slotObj.draw(g, x, y, slotObj.count,
                                                false, slotObj.maxStack > 1);
                                    } else {
                                        slotObj.draw(g, x, y, 1, false,
                                                slotObj.maxStack > 1);
                                    }
                                }
                                // Cooldown overlay drawn from the item's last use time and
                                // cooldown.
                                LoadoutScreen.paintCooldown(g, x, y,
                                        System.currentTimeMillis(), slotObj.useTime,
                                        slotObj.cooldown);
                            }
                        }
                    }
                }
                // gridType 5 and 6 have no scroll bar; the bar is sized from the cursor row
                // against all data rows.
                if (this.gridType != 5 && this.gridType != 6) {
                    int cursorRow = this.cursor / this.columns;
                    int totalRowNum = this.slotCount / this.columns
                            + (this.slotCount % this.columns != 0 ? 1 : 0);
                    int scrollBarX = sx + 19 * this.columns; 
                    // Example: 4 visible rows give 125 * 4 / 4 - 3 = 122 pixels.
                    int scrollBarHeight = (125 * this.rows) / 4 - 3;
                    if (GameCore.deviceModel() == 59
                            || GameCore.deviceModel() == 51) {
                        scrollBarX = sx + 19 * this.columns;
                    }
                    Painter.drawScrollBar(g, scrollBarX, sy, 9,
                        scrollBarHeight, cursorRow, this.rows, totalRowNum);
                }
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws three slots at x 60, 88 and 116 with a surrounding rectangle and labels them
     * firstNumber, firstNumber + 1 and firstNumber + 2.
     */
    private static void drawNumberedRow(Graphics g, int x, int y, int spacing, int firstNumber) {
        Painter.drawSlot(g, 60, y);
        Painter.drawSlot(g, 60 + 28, y);
        Painter.drawSlot(g, 60 + 56, y);
        g.drawRect(60 - 3, y - 3, 84, 25);
        g.setColor(16777215);
        TextDraw.drawString(g, firstNumber + "", 60 + 7, y + 4);
        TextDraw.drawString(g, (firstNumber + 1) + "", 60 + 35, y + 4);
        TextDraw.drawString(g, (firstNumber + 2) + "", 60 + 63, y + 4);
    }

    /**
     * Draws four rows of pet stats starting at Pet.statPage. Below 16 each row shows stats i and i
     * + 1 and advances by 2; stats 16 to 18 take one row each. Example: statPage 0 shows pairs
     * (0,1), (2,3), (4,5), (6,7) and ends at i 8, so only the down arrow is drawn.
     */
    public static void drawPropertyPanel(Graphics g) {
        TextDraw.setColors(g, 0, -13870883, -1);
        Painter.drawPanel(g, 25, 164, 180, 95, 4, new int[] { 1, 1 });
        int i = Pet.statPage;
        for (int j = 0; j < 4; j++) {
            TextDraw.setColors(g, 16179625, -13032703, -1);
            if (i < 16) {
                String leftName = Pet.statNames[i];
                // Stats 6 to 11 get the text(1117) suffix when their bit, counted from stat 6, is
                // set in Pet.boostMask.
                if (i >= 6 && i <= 11 && (1 << i - 6 & Pet.boostMask) > 0) {
                    leftName = leftName + GameCore.text(1117);
                }
                TextDraw.drawString(g, leftName, 25 + 5, 170 + j * 23);
                if (i == 0) {
                    TextDraw.drawString(g, Pet.formatStat((int) Pet.stats[i]), 110, 170 + j
                            * 23, 8);
                } else if (i != 4) {
                    if (i >= 12 && i < 16) {
                        // Stats 12 and up are stored in hundredths: 1234 is shown as 12.34%.
                        int whole = (int) Pet.stats[i] / 100;
                        int hundredths = (int) Pet.stats[i] % 100;
                        TextDraw.drawString(g, "" + whole + "." + hundredths + "%", 110, 170 + j
                                * 23, 8);
                    } else {
                        TextDraw.drawString(g, "" + Pet.stats[i], 110, 170 + j
                                * 23, 8);
                    }
                }
                String rightName = Pet.statNames[i + 1];
                if (i + 1 >= 6 && i + 1 <= 11
                        && (1 << i - 5 & Pet.boostMask) > 0) {
                    rightName = rightName + GameCore.text(1117);
                }
                TextDraw.drawString(g, rightName, 120, 170 + j * 23);
                // Stat 3 is shown against a fixed 200.
                if (i + 1 == 3) {
                    TextDraw.drawString(g, "" + Pet.stats[i + 1] + "/200",
                            195, 170 + j * 23, 8);
                } else if (i + 1 >= 12 && i + 1 <= 16) {
                    int whole = (int) Pet.stats[i + 1] / 100;
                    int hundredths = (int) Pet.stats[i + 1] % 100;
                    TextDraw.drawString(g, "" + whole + "." + hundredths + "%", 195, 170 + j * 23, 8);
                } else {
                    TextDraw.drawString(g, "" + Pet.stats[i + 1], 195, 170 + j * 23, 8);
                }
                i += 2;
            } else if (i >= 16 && i < 19) {
                // Stat 18's row shows stats[19] over stats[18].
                if (i == 18) {
                    TextDraw.drawString(g, Pet.statNames[i], 25 + 5, 170 + j * 23);
                    TextDraw.drawString(g, "" + Pet.stats[i + 1] + "/" + Pet.stats[i],
                            195, 170 + j * 23, 8);
                } else {
                    TextDraw.drawString(g, Pet.statNames[i], 25 + 5, 170 + j * 23);
                    TextDraw.drawString(g, "" + Pet.stats[i], 195, 170 + j * 23, 8);
                }
                i++;
            }
        }
        Painter.drawScrollBar(g, 207, 163, 8, 95, Pet.statPage / 2, 4, 8, Pet.statsLocked);

        GameCore.scrollArrows.reset();
        // Up arrow only once the page has moved past the first eight stats, down arrow until stat
        // 19 is reached.
        if (i > 8) {
            GameCore.scrollArrows.draw(g, 25 + 84, 159, 2);
        }

        if (i != 19) {
            GameCore.scrollArrows.draw(g, 25 + 84, 264, 0);
        }
    }

    /**
     * Handles one frame of keys for this grid and tells the caller what happened: 0 nothing or
     * handled inside, 2 the cursor left downward or through a -1 entry, 1, 3 and 4 edge exits from
     * moveCursor. The calling screen moves focus on these codes.
     */
    public final int handleKey(boolean fireDetail) {
        // Key 196608 on a usable item opens the info panel for items of kind 3 and asks the server
        // for the item menu otherwise.
        if (GameCore.keyPressed(196608)) {
            if (selectedGoods != null) {
                if (selectedGoods.count <= 0) {
                    return 0;
                }
                if (this.showRemain && selectedGoods.count - selectedGoods.pending <= 0) {
                    return 0;
                }
                if (selectedGoods.kind == 3) {
                    openPanel(false, true, 8);
                } else {
                    GameCore.net.requestItemMenu(category, GameCore.focusGrid.kind,
                            GameCore.screenMode, selectedGoods.slot,
                            selectedGoods.id);
                }
                GameCore.redraw = 3;
            } else {
                // On an empty special cell of the equipment screen the same key shows a tip
                // instead.
                if (GameCore.focusGrid.kind == 1) {
                    if (cursor == 24) {
                        GameCore.showTip(GameCore.text(1118));
                    } else if (cursor == 25) {
                        GameCore.showTip(GameCore.text(1119));
                    }
                }
            }
        } else {
            int dir = -1;
            if (kind == 1) {
                dir = readDirection();
                if (dir == -1) {
                    return 0;
                }
                // navTable rows describe page 0; the target is shifted for the other pages below,
                // after a -1 has left the grid.
                int next = navTable[this.cursor][dir];
                if (next == -1) {
                    return 2;
                }
                // On page 1 targets below 24 move up by 12: target 3 becomes cell 15.
                if (pageType == 1 && next < 24) {
                    next += 12;
                }
                // In the numbered layout targets 1 to 11 move up by 25: target 3 becomes cell 28.
                if (pageType == 2 && next < 12 && next > 0) {
                    next += 25;
                }
                this.cursor = next;
                this.updateCursor();
            } else {
                if (kind == 2) {
                    dir = readDirection();
                    if (dir != -1) {
                        // Tries the candidates for this direction in order and takes the first
                        // open slot; reaching -1 first leaves the grid. Example: from slot 0, down
                        // tries 6 and leaves when 6 is closed.
                        int[] nav = navTableDeep[this.cursor][dir];
                        for (int i = 0; i < nav.length; i++) {
                            if (nav[i] == -1) {
                                return 2;
                            } else if (isSlotOpen(nav[i])) {
                                this.cursor = nav[i];
                                updateCursor();
                                break;
                            }
                        }
                    }
                } else if (kind == 3) {
                    // Negative cursors are clamped because navTableSmall has only rows 0 to 4.
                    if (cursor <= 0) {
                        this.cursor = 0;
                    }
                    dir = readDirection();
                    if (dir == -1) {
                        return 0;
                    }
                    int next = navTableSmall[this.cursor][dir];
                    if (next == -1) {
                        // Leaving the pet slots resets the cursor so the next visit starts at slot
                        // 0.
                        this.cursor = 0;
                        return 2;
                    }
                    this.cursor = next;
                    this.updateCursor();
                } else if (kind == 4) {

                } else if (kind == 0) {
                    return moveCursor();
                }
            }
        }
        return 0;
    }

    /**
     * Runs after the cursor moves forward. It clamps the cursor to the last slot and scrolls down
     * one row when the cursor's row passes the window. Example: 4 rows of 8 at scrollOffset 0,
     * cursor 32 is row 4, so scrollOffset becomes 1 when a fifth data row exists.
     */
    private void clampScroll() {
        if (this.cursor >= this.slotCount) {
            this.cursor = (this.slotCount - 1);
            if (this.cursor < 0) {
                this.cursor = 0;
                this.scrollOffset = 0;
            }
        }
        int rowOfCursor = this.cursor / this.columns;
        int totalRowsOfData = this.slotCount / this.columns
                + (this.slotCount % this.columns == 0 ? 0 : 1);
        if (rowOfCursor >= this.scrollOffset + this.rows && rowOfCursor < totalRowsOfData) {
            GameCore.redraw = 3;
            this.scrollOffset += 1;
        }
        updateCursor();
    }

    /**
     * Moves the kind 0 cursor and reports exits: 1 for left at index 0 or up from the first row, 2
     * for down on the last slot, 3 and 4 for left or right at a row edge of gridType 5 or 6.
     */
    public final int moveCursor() {
        if (GameCore.keyPressed(4112)) {
            if (this.cursor == 0) {
                return 1;
            }
            if (this.gridType == 5 && this.cursor % columns == 0) {
                return 3;
            }
            this.cursor -= 1;
            // Stepping left past the window start scrolls up one row.
            if (this.cursor < this.scrollOffset * this.columns && this.scrollOffset > 0) {
                this.scrollOffset -= 1;
            }
            if (this.cursor < 0) {
                this.cursor = 0;
                this.scrollOffset = 0;
            }
            updateCursor();
        } else if (GameCore.keyPressed(8256)) {
            if (this.gridType == 6 && this.cursor % columns == columns - 1) {
                return 4;
            }
            this.cursor += 1;
            clampScroll();
        } else if (GameCore.keyPressed(16388)) {
            // Up from the first row leaves the grid instead of moving.
            if (this.cursor < this.columns) {
                return 1;
            }
            this.cursor -= this.columns;
            if (this.cursor < 0) {
                this.cursor = 0;
                this.scrollOffset = 0;
            }
            // Example: 8 columns, cursor 10 moves to 2, row 0; with scrollOffset 1 the window
            // scrolls back to 0.
            int rowOfCursor = this.cursor / this.columns;
            if (rowOfCursor < this.scrollOffset) {
                GameCore.redraw = 3;
                this.scrollOffset -= 1;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            updateCursor();
            GameCore.redraw = 3;
        } else if (GameCore.keyPressed(33024)) {
            if (this.cursor == this.slotCount - 1) {
                return 2;
            }
            // Down from a partial last row lands on the last slot through clampScroll.
            this.cursor += this.columns;
            clampScroll();
            GameCore.redraw = 3;
        }
        return 0;
    }

    // 0 = up, 1 = down, 2 = left, 3 = right, -1 = none
    private static int readDirection() {
        // A horizontal key overrides a vertical one pressed in the same frame.
        int dir = -1;
        if (GameCore.keyPressed(16388)) {
            dir = 0;
        } else if (GameCore.keyPressed(33024)) {
            dir = 1;
        }
        if (GameCore.keyPressed(4112)) {
            dir = 2;
        } else if (GameCore.keyPressed(8256)) {
            dir = 3;
        }
        return dir;
    }

    /**
     * Installs a caller-given menu for the cursor's item and opens it; nothing happens when the
     * cursor has no item.
     */
    public final void openMenu(int[] actions) {
        ItemSlot preSelected = resolveItem(this.cursor);
        if (preSelected == null) {
            return;
        }
        actionList = null;
        actionList = actions;
        actionCursor = 0;
        if (actionList != null) {
            GameCore.popupState = 1;
        }
    }

    /**
     * Chooses the action menu from screenMode, the grid's kind or gridType and the selected item's
     * kind and flags, and opens it when one was found. Returns false when the cursor has no item
     * or the screen refuses it; a true result can still leave the menu closed when no row applies.
     */
    public final boolean buildActions() {
        // The numbered equipment cells of page 2 count as occupied here even when resolveItem
        // finds nothing for them.
        if ((kind == 1 && pageType == 2 && cursor > 25 && cursor < 35)
                || resolveItem(cursor) != null) {
            actionList = null;
            switch (GameCore.screenMode) {
                case 0:
                    if (kind == 1) {
                        actionList = actionTable[3];
                    } else if (kind == 0) {
                        // popupState 5 is the combine pick started by action 61, where only the
                        // combine menu is offered.
                        if (GameCore.popupState != 5) {
                            if (selectedGoods.kind == 1) {
                                actionList = actionTable[6];
                            } else if (selectedGoods.kind == 4) {
                                actionList = actionTable[30];
                            } else if (selectedGoods.isKind((short) 1)) {
                                // Items with flag 33554432 get the menu that adds action 418.
                                if (selectedGoods.hasFlag(33554432)) {
                                    actionList = actionTable[24];
                                } else {
                                    actionList = actionTable[8];
                                }
                            } else {
                                actionList = actionTable[7];
                            }
                        } else {
                            actionList = actionTable[18];
                        }
                    }
                    break;
                case 1:
                    if (kind == 1) {
                        actionList = actionTable[0];
                    }
                    break;
                case 2:
                    if (gridType == 0) {
                        if (mode == 0) {
                            actionList = actionTable[0];
                        } else if (confirmFlag) {
                            actionList = actionTable[1];
                        } else {
                            actionList = actionTable[0];
                        }
                    } else {
                        if (mode == 0) {
                            actionList = actionTable[17];
                        } else {
                            actionList = actionTable[2];
                        }
                    }
                    break;
                case 3:
                    if (isSelling) {
                        if (GameCore.focusGrid == GameCore.mainGrid) {
                            // Rows 27 and 28 are empty, so the menu opens with no entries.
                            actionList = actionTable[27];
                        } else {
                            actionList = actionTable[28];
                        }
                    } else {
                        if (GameCore.focusGrid == GameCore.bag) {
                            if (selectedGoods.hasFlag(33554432)) {
                                actionList = actionTable[25];
                            } else {
                                if (selectedGoods.kind == 4) {
                                    actionList = actionTable[31];
                                } else {
                                    actionList = actionTable[15];
                                }
                            }
                        } else {
                            if (category == 9) {
                                // In the forge grid a marked item gets the menu with action 211,
                                // which toggles highlightSlot.
                                if (getSlot(cursor).isMarked()) {
                                    actionList = actionTable[22];
                                } else if (selectedGoods.hasFlag(33554432)) {
                                    actionList = actionTable[26];
                                } else {
                                    actionList = actionTable[16];
                                }
                            } else {
                                if (category == 8 || category == 7) {
                                    if (getSlot(cursor).isMarked()) {
                                        actionList = actionTable[23];
                                    } else if (selectedGoods.hasFlag(33554432)) {
                                        actionList = actionTable[26];
                                    } else {
                                        actionList = actionTable[16];
                                    }
                                } else {
                                    if (selectedGoods.hasFlag(33554432)) {
                                        actionList = actionTable[26];
                                    } else {
                                        actionList = actionTable[16];
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // Only equipment may be used here; anything else shows prompt 218 and the menu
                    // stays closed.
                    if (selectedGoods.kind == 1) {
                        actionList = actionTable[9];
                    } else {
                        showMessage(GameCore.prompt(218), 0, -1);
                        return false;
                    }
                    break;
                case 5:
                    // menuIndex 0 lets the bag offer items into the trade (294) and the gridType 5
                    // grid take them back (178).
                    if (menuIndex == 0) {
                        if (gridType == 5) {
                            actionList = actionTable[11];
                        } else {
                            actionList = actionTable[10];
                        }
                    } else {
                        actionList = actionTable[0];
                    }
                    break;
                case 6:
                    if (GameCore.focusGrid == GameCore.bag) {
                        actionList = actionTable[12];
                    } else {
                        actionList = actionTable[13];
                    }
                    break;
                case 7:
                    if (kind == 3) {
                        actionList = actionTable[0];
                    }
                    break;
                case 8:
                    if (kind == 3) {
                        actionList = actionTable[3];
                    } else if (kind == 0) {
                        if (selectedGoods.kind == 1) {
                            actionList = actionTable[6];
                        } else if (selectedGoods.isKind((short) 1)) {
                            actionList = actionTable[8];
                        } else {
                            actionList = actionTable[7];
                        }
                    }
                    break;
                case 9:
                    if (GameCore.focusGrid == GameCore.bag) {
                        actionList = actionTable[19];
                    }
                    break;
                default:
                    break;
            }
            actionCursor = 0;
            if (actionList != null) {
                GameCore.popupState = 1;
            }
            return true;
        } 
        return false;
    }

    /**
     * Returns one of the shared grids by type: 0 bag, 1 equipment with 26 cells, 2 stall, 3 spirit
     * equipment, 4 pick grid. With createIfNull an existing grid is reused, cleared and, where it
     * has a size, resized.
     */
    public static Dialog getOrCreateGrid(byte type, boolean createIfNull, int size) {
        if (type == 0) {
            if (createIfNull) {
                if (GameCore.bag == null) {
                    GameCore.bag = new Dialog(0, size, 0);
                    GameCore.bag.setBounds(4, 8, 43, 167);
                } else {
                    GameCore.bag.clearAll();
                    GameCore.bag.slotCount = size;
                }
                return GameCore.bag;
            }
            return GameCore.bag;
        } else if (type == 1) {
            if (createIfNull) {
                if (GameCore.equipment == null) {
                    GameCore.equipment = new Dialog(1, 26, 0);
                } else {
                    GameCore.equipment.clearAll();
                }
                return GameCore.equipment;
            }
            return GameCore.equipment;
        } else if (type == 2) {
            if (createIfNull) {
                if (GameCore.stallGrid == null) {
                    GameCore.stallGrid = new Dialog(0, size, 7);
                    GameCore.stallGrid.setBounds(3, 8, 43, 50);
                } else {
                    GameCore.stallGrid.clearAll();
                    GameCore.stallGrid.slotCount = size;
                }
                return GameCore.stallGrid;
            } else {
                return GameCore.stallGrid;
            }
        } else if (type == 3) {
            if (createIfNull) {
                if (GameCore.spiritEquipment == null) {
                    GameCore.spiritEquipment = new Dialog(3, 3, 0);
                } else {
                    GameCore.spiritEquipment.clearAll();
                }
                return GameCore.spiritEquipment;
            } else {
                return GameCore.spiritEquipment;
            }
        } else if (type == 4) {
            if (createIfNull) {
                if (GameCore.pickGrid == null) {
                    GameCore.pickGrid = new Dialog(0, size, 0);
                    GameCore.pickGrid.setBounds(4, 8, 43, 167);
                } else {
                    GameCore.pickGrid.clearAll();
                    GameCore.pickGrid.slotCount = size;
                }
                return GameCore.pickGrid;
            } else {
                return GameCore.pickGrid;
            }
        }
        return null;
    }

    /**
     * Forces a redraw, refreshes the focused grid's selection, and closes any popup in state 47.
     */
    public static void refreshFocus() {
        GameCore.redraw = 3;
        if (GameCore.focusGrid != null)
            GameCore.focusGrid.updateCursor();
        if (GameCore.isPopupOpen() && GameCore.isState(47)) {
            GameCore.closePopup();
            GameCore.popupState = 0;
        }
    }

    /**
     * True when the focused grid uses a shop layout (gridType 1 or 4).
     */
    public static boolean isShopGrid() {
        boolean isShop = false;
        if (GameCore.focusGrid != null
                && (GameCore.focusGrid.gridType == 1 || GameCore.focusGrid.gridType == 4)) {
            isShop = true;
        }
        return isShop;
    }

    /**
     * Builds detailText and tipText for selectedGoods. Equipment gets name, enhance level, marks,
     * suffix, profession and level, compared against the player, plus stat differences. Other
     * items get their description, level and prices. A price the player cannot pay is closed with
     * ^r.
     */
    private static void buildDetailText() {
        if (selectedGoods == null)
            return;
        if (selectedGoods.kind == 1) {
            detailText = selectedGoods.namePrefix(true) + "^" + selectedGoods.quality + selectedGoods.name + "^" + selectedGoods.quality;
            if (selectedGoods.enhanceLevel > 0) {
                detailText = detailText + "+" + selectedGoods.enhanceLevel;
            }
            if (selectedGoods.marks != null && selectedGoods.marks.length > 0) {
                String markText = " [";
                // Marks 0, 1 and 2 become one symbol each inside brackets, and mark 2 is also
                // wrapped in ^r markers.
                for (int i = 0; i < selectedGoods.marks.length; ++i) {
                    switch (selectedGoods.marks[i]) {
                    case 0:
                        markText = markText + "\u3007";
                        break;
                    case 1:
                        markText = markText + "\u203b";
                        break;
                    case 2:
                        markText = markText + "^r\u203b^r";
                        break;
                    }
                }
                detailText = detailText + markText + "] ";
            }
            detailText = detailText + selectedGoods.suffix;
            String professionName = GameCore.label(0, Professions.nameIds[selectedGoods.profession]);
            String levelText = " " + selectedGoods.level + GameCore.text(370);
            if (!selectedGoods.isSpiritItem()) {
                // Profession 3 is treated as matching every player, so only other professions get
                // the ^r markers.
                if (selectedGoods.profession == GameCore.player.profession || selectedGoods.profession == 3) {
                    detailText = detailText + " " +  professionName;
                } else {
                    detailText = detailText + " ^r" + professionName + "^r";
                }
            }
            if (selectedGoods.level > GameCore.player.level && !selectedGoods.isSpiritItem()) {
                detailText = detailText + "^r" + levelText + "^r";
            } else {
                detailText = detailText + "" + levelText;
            }
            // Stat differences are listed only when findCompareItem returns something to compare
            // against.
            ItemSlot equippedItem = findCompareItem(selectedGoods);
            if (equippedItem != null) {
                for (int e = 0; e < 14; ++e) {
                    tipText = tipText + describeDelta(equippedItem, selectedGoods, e, true);
                }
            }
            // Affordability follows the shop mode: gold for 0, points for 2, count for 5 and 6.
            if (isShopGrid()) {
                if ((mode == 0 && Actor.gold < selectedGoods.price)
                        || (mode == 5 && count < selectedGoods.price)
                        || (mode == 6 && count < selectedGoods.price)
                        || (mode == 2 && Actor.points < selectedGoods.price)) {
                    detailText = detailText + GameCore.text(1121)
                            + selectedGoods.price + "^r";
                } else {
                    detailText = detailText + GameCore.text(1122)
                            + selectedGoods.price;
                }
            } else if (selectedGoods.sellPrice > 0) {
                detailText = detailText + GameCore.text(1123) + selectedGoods.sellPrice + " "
                        + ItemSlot.currencyNames[selectedGoods.currencyType];
            }
        } else {
            // A kind 0 item with flag 32 and exactly one parameter shows that parameter instead of
            // its description.
            if (selectedGoods.kind == 0 && selectedGoods.hasFlag(32)
                    && selectedGoods.params.length == 1) {
                tipText = GameCore.text(1120) + selectedGoods.params[0];
            } else {
                tipText = selectedGoods.description;
            }
            if (selectedGoods.kind == 4 && selectedGoods.enhanceLevel > 0) {
                detailText = detailText + "+" + selectedGoods.enhanceLevel;
            }
            if (selectedGoods.level > 0) {
                String levelText = selectedGoods.level + GameCore.text(370);
                if (selectedGoods.level > GameCore.player.level) {
                    detailText = detailText + " ^r" + levelText + "^r";
                } else {
                    detailText = detailText + " " + levelText;
                }
            }
            if (isShopGrid()) {
                if ((mode == 0 && Actor.gold < selectedGoods.price)
                        || (mode == 5 && count < selectedGoods.price)
                        || (mode == 6 && count < selectedGoods.price)
                        || (mode == 2 && Actor.points < selectedGoods.price)) {
                    detailText = detailText + GameCore.text(1121)
                            + selectedGoods.price + "^r";
                } else {
                    detailText = detailText + GameCore.text(1122)
                            + selectedGoods.price;
                }
                int convertedPrice = 0;
                // The converted price is appended only when applyRate changes the number.
                if ((convertedPrice = applyRate(selectedGoods.price)) != selectedGoods.price) {
                    detailText = detailText + "(" + currencyText + convertedPrice + ")";
                }
            } else if (selectedGoods.sellPrice > 0) {
                detailText = detailText + GameCore.text(1123) + selectedGoods.sellPrice;
            }
        }
    }

    /**
     * Returns the change in one stat from a to b as text, with a missing item counting as 0.
     * Example: 10 to 15 gives ^g, the label, an up arrow and 5, closed with ^g; a drop uses ^r and
     * a down arrow; no change gives an empty string.
     */
    static String describeDelta(ItemSlot a, ItemSlot b, int field,
            boolean includeLabel) {
        int v1 = 0;
        int v2 = 0;
        if (a != null) {
            v1 = a.stat(field);
        }
        if (b != null) {
            v2 = b.stat(field);
        }
        int diff = v2 - v1;
        if (diff == 0) {
            return "";
        }
        char arrow = diff > 0 ? '\u2191' : '\u2193';
        String labelPrefix = "";
        if (includeLabel) {
            labelPrefix = Texts.statNames[field] + ":";
        }
        if (diff > 0) {
            return "^g" + labelPrefix + arrow + Math.abs(diff) + "^g";
        }
        return "^r" + labelPrefix + arrow + Math.abs(diff) + "^r";
    }

    /**
     * Finds the equipped item that the equipment s would replace, for stat comparison. Only plain
     * items on screen 0 and spirit items on screen 8, outside the spirit grid, are compared; an
     * empty target slot gives emptyGoods.
     */
    static ItemSlot findCompareItem(ItemSlot s) {
        if (s == null || s.kind != 1)
            return null;
        if (selectedGoods.isSpiritItem() && GameCore.screenMode != 8) {
            return null;
        }
        if (!selectedGoods.isSpiritItem() && GameCore.screenMode != 0) {
            return null;
        }
        if (selectedGoods.isSpiritItem()) {
            if (GameCore.screenMode == 8 && GameCore.focusGrid == GameCore.spiritEquipment) {
                return null;
            }
        }
        int slotIndex = s.equipSlot;
        // Equip slots above 5 shift up by one because rings take grid slots 5 and 6: equipSlot 6
        // reads grid slot 7.
        if (slotIndex > 5) {
            slotIndex++;
        }
        Dialog targetGrid = GameCore.equipment;
        if (s.isSpiritItem()) {
            targetGrid = GameCore.spiritEquipment;
        }
        if (targetGrid == null) {
            return emptyGoods;
        }
        // rings occupy slots 5 and 6
        if (slotIndex == 5) {
            // With both rings worn the right ring (slot 6) is compared; with either ring slot
            // empty the new ring is compared against nothing.
            ItemSlot lRing = targetGrid.getSlot(5);
            ItemSlot rRing = targetGrid.getSlot(6);
            if (lRing == null || rRing == null) {
                return emptyGoods;
            }
            return rRing;
        }
        if (s.isSpiritItem()) {
            // Spirit equip slots 0, 1 and 2 cover grid slots {0,1}, {2,3} and {4}; any empty slot
            // in the group compares against nothing, otherwise the first is used.
            int[][] equipSlots = {
                { 0, 1 },
                { 2, 3 }, { 4 } };
            if (slotIndex >= 0 && slotIndex < 3) {
                ItemSlot first = null;
                for (int j = 0; j < equipSlots[slotIndex].length; j++) {
                    ItemSlot slotItem;
                    if ((slotItem = targetGrid.getSlot(equipSlots[slotIndex][j])) == null) {
                        return emptyGoods;
                    }
                    if (first == null)
                        first = slotItem;
                }
                return first;
            }
            return emptyGoods;
        }
        ItemSlot resultSlot = targetGrid.getSlot(slotIndex);
        if (resultSlot == null) {
            return emptyGoods;
        }
        return resultSlot;
    }

    /**
     * Raises alert 1 on the first item at or below 10 percent durability and clears it when none
     * is found. Example: 9 of 100 raises it, 11 of 100 does not; items with maxDurability 1 or
     * less are ignored.
     */
    public final void checkLowDurability() {
        for (int idx = 0; idx <= slotCount; idx++) {
            ItemSlot s = getSlot(idx);
            if (s != null && s.maxDurability > 1) {
                // at most 10 percent durability left
                if (s.durability * 100 / s.maxDurability <= 10) {
                    GameCore.setAlert(1);
                    if (GameCore.player.level < 30) {
                        // The notice is shown only to players below level 30; the alert is raised
                        // for everyone.
                        Notice.show(75, 16, 180, 1, 5000, GameCore.prompt(377));
                    }
                    return;
                }
            }
        }
        GameCore.clearAlert(1);
    }

    /**
     * Rebuilds filterMap so that view indices 0, 1, 2 list the items having any flag in filterIds.
     * Example: matches at slots 2 and 5 give view 0 to 2 and view 1 to 5. With filterIds null the
     * map stays empty, so every view index resolves to nothing.
     */
    public final void buildFilter() {
        filterMap = new Hashtable();
        int viewIndex = 0;
        if (filterIds == null)
            return;
        for (int i = 0; i < slotCount; i++) {
            ItemSlot s = getSlot(i);
            if (s != null) {
                boolean ok = false;
                for (int j = 0; j < filterIds.length
                        && !(ok = s.hasFlag(filterIds[j])); j++) {
                }
                if (ok) {
                    filterMap.put(new Integer(viewIndex++), new Integer(i));
                }
            }
        }
    }

    /**
     * Keeps items whose type and flag both match one pair; an item matching two pairs gets two
     * view indices.
     */
    public final void buildFilterByAttrs(int[][] filterPairs)
    {
        filterMap = new Hashtable();
        int index = 0;
        for (int i = 0; i < slotCount; i++)
        {
            ItemSlot s = getSlot(i);
            if (s != null)
            {
                for (int j = 0; j < filterPairs.length; j++)
                {
                    if (s.hasType(filterPairs[j][0]) && s.hasFlag(filterPairs[j][1]))
                    {
                        filterMap.put(new Integer(index++), new Integer(i));
                    }
                }
            }
        }
    }

    /**
     * Opens the item info panel for selectedGoods without making it full-screen; the arguments are
     * not read.
     */
    public static void openDialog(boolean info, ItemSlot s, ItemSlot lastSlot) {
        openPanel(false, false, 8);
    }

    public static void openDialogEx(boolean showScrollArrows, ItemSlot a, ItemSlot b,
                           boolean autoClear) {
        openPanel(showScrollArrows, true, 8);
    }

    /**
     * Prepares the info popup: counts lines either of ItemSlot.infoText wrapped at 130 pixels or
     * of selectedGoods, caps the visible lines at 8 and resets scrolling. Only fullScreen sets
     * popupState 2. Without a selected item in item mode nothing changes.
     */
    public static void openPanel(boolean isInfo, boolean fullScreen, int flag) {
        Dialog.showingInfo = isInfo;
        scrollPos = 0;
        if (Dialog.showingInfo) {
            maxItems = TextLayout.wrap(ItemSlot.infoText, 130)[0];
        } else {
            if (selectedGoods == null) return;
            maxItems = selectedGoods.infoLineCount();
        }
        visibleRows = maxItems > 8 ? 8 : maxItems;
        if (fullScreen) {
            GameCore.popupState = 2;
        }
        GameCore.redraw = 3;
    }

    /**
     * Draws the info popup at x 50, 140 pixels wide and 13 pixels per line plus a 39 pixel header.
     * Example: 8 visible lines give 13 * 9 + 39 = 156, and top -1 centres it at (320 - 156) >> 1 =
     * 82. The caller's clip is saved and restored.
     */
    public static void drawPopup(Graphics g, int x, int y, int top,
                             boolean fullScreen) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int bodyHeight = 13 * (visibleRows + 1) + 39;
        int left = 50;
        if (top == -1) top = 320 - bodyHeight >> 1;

        if (showingInfo) {
            Painter.drawWindow(g, left, top, 140, bodyHeight,
                    true, GameCore.text(1137), true);
        } else {
            lastItemId = selectedGoods.id;
            Painter.drawWindow(g, left, top, 140, bodyHeight, true, "", true,
                    null, (byte) 1);
            selectedGoods.drawIcon(g, left + 70, top + 13 - 10, 1);
        }
        int px = left + 5;
        int py = top + 21 + 6;
        int socketOffset = 0;
        byte socketCount;
        // Socketed items (flag 8192) get a row of socket icons 19 pixels apart, which pushes the
        // text down 25 pixels.
        if (selectedGoods != null && selectedGoods.hasFlag(8192) && !Dialog.showingInfo
                && (socketCount = selectedGoods.socketCount) > 0) {
            for (int j = 0; j < socketCount; j++) {
                if (selectedGoods.socketItems[j] > 0)
                {
                    // With flag 131072 and at least five parameters, parameter 4 is passed to each
                    // socket drawing.
                    if (selectedGoods.hasFlag(131072) && selectedGoods.params.length >= 5) {
                        ItemSlot.drawSocket(g, px + j * 19, py,
                                selectedGoods.socketIcons[j], selectedGoods.socketFrames[j], 1,
                                false, true, selectedGoods.params[4]);
                    } else {
                        ItemSlot.drawSocket(g, px + j * 19, py,
                                selectedGoods.socketIcons[j], selectedGoods.socketFrames[j], 1,
                                false, true, 0);
                    }
                    // The coloured frame is drawn only when the socket's colour index exists in
                    // the table.
                    if (selectedGoods.socketColors[j] < ItemSlot.socketColorTable.length) {
                        g.setColor(ItemSlot.socketColorTable[selectedGoods.socketColors[j]]);
                        g.drawRect(px + j * 19 - 1, py - 1, 17, 17);
                    }
                } else {
                    Painter.drawSlot(g, px + j * 19 - 2, py - 2, 19);
                }
            }
            socketOffset = 25;
        }

        py += socketOffset;
        TextDraw.setColors(g, 16179625, 0, -1);
        // Text is clipped to the body below the header and sockets and shifted up 13 pixels per
        // scrolled line.
        g.setClip(left, py,  140,
                bodyHeight - (socketOffset + 6 + 21));
        int[] lines = TextLayout.wrap(ItemSlot.infoText, 128);

        TextLayout.draw(g, ItemSlot.infoText,
                lines, px, py + (0 - scrollPos) * 13, 0, 100, 4,
                false);
        g.setClip(0, 0, 240, 320);
        // Arrows appear only when text overflows: up when scrolled, down until the last line is
        // shown.
        if (visibleRows < maxItems) {
            if (fullScreen) {
                GameCore.scrollArrows.reset();
                if (scrollPos != 0) {
                    GameCore.scrollArrows.draw(g, 120, top + 21, 2);
                }
                if (scrollPos != maxItems - visibleRows) {
                    GameCore.scrollArrows.draw(g, 120, top + bodyHeight, 0);
                }
            } else {
                int arrowWidth = GameCore.uiSheet.width(33);
                int arrowHeight = GameCore.uiSheet.height(33);
                if (scrollPos != 0) {
                    GameCore.upArrow.reset();
                    GameCore.upArrow.draw(g, 120 + (arrowHeight >> 1), top - arrowWidth, 4);
                }
                if (scrollPos != maxItems - visibleRows) {
                    GameCore.downArrow.reset();
                    GameCore.downArrow.draw(g, 120 + (arrowHeight >> 1), top + bodyHeight, 4);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Both closing keys end the popup; key 262144 also clears GameCore.infoOpen. Scrolling is
     * still processed in the same frame.
     */
    public static void handleScrollInput() {
        if (GameCore.keyPressed(196608)) {
            GameCore.popupState = 0;
            lastItemId = 0;
        } else if (GameCore.keyPressed(262144)) {
            GameCore.popupState = 0;
            lastItemId = 0;
            GameCore.infoOpen = false;
        }
        scrollPopup(false);
    }

    /**
     * smooth selects key codes 2048 and 1024 instead of up and down. Example: 12 lines with 8
     * visible keep scrollPos between 0 and 4.
     */
    public static void scrollPopup(boolean smooth) {
        boolean scrollUp = smooth ? GameCore.keyPressed(2048) : GameCore.keyPressed(16388);
        boolean scrollDown = smooth ? GameCore.keyPressed(1024)
                : GameCore.keyPressed(33024);
        if (scrollUp) {
            if (scrollPos > 0) {
                scrollPos--;
                if (scrollPos < 0) {
                    scrollPos = 0;
                    return;
                }
            }
        } else {
            if (scrollDown) {
                if (visibleRows < maxItems) {
                    scrollPos++;
                    if (scrollPos + visibleRows > maxItems) {
                        scrollPos = (maxItems - visibleRows);
                    }
                }
            }
        }
    }

    /**
     * Fills infoIndex and infoLines for actor's character sheet: 36 entries with full info, 30
     * otherwise, where hidden values read ???. Hit points and mana shown are capped at attributes
     * 4 and 5.
     */
    public static void showInfo(Actor actor) {
        shownActor = actor;
        focusedGrid = 0;
        int hp;
        int mp;
        String expText;
        String maxExpText;
        if (actor.fullInfo) {
            infoIndex = new int[36];
            hp = Actor.hp;
            mp = Actor.mp;
            expText = "" + Actor.exp;
            maxExpText = "" + Actor.maxExp;
        } else {
            infoIndex = new int[30];
            hp = lastY;
            mp = lastX;
            expText = "???";
            maxExpText = "???";
        }
        // Shown current values never exceed the maxima: 120 against a maximum of 100 shows
        // 100/100.
        int shownHp = hp > actor.attributes[4] ? actor.attributes[4] : hp;
        int shownMp = mp > actor.attributes[5] ? actor.attributes[5] : mp;
        for (int i = 0; i < infoIndex.length; i++) {
            infoIndex[i] = (i + 87);
        }

        infoLines = new String[infoIndex.length];
        int p = 0;
        if (actor != null) {
            // Empty entries make drawInfo take the value from the following entry on the same row.
            infoLines[(p++)] = "";
            infoLines[(p++)] = (shownHp + "/" + actor.attributes[4]);
            infoLines[(p++)] = "";
            infoLines[(p++)] = (shownMp + "/" + actor.attributes[5]);
            infoLines[(p++)] = "";
            infoLines[(p++)] = (actor.rank + "");
            infoLines[(p++)] = "";
            infoLines[(p++)] = ("" + expText + "/" + maxExpText);
            infoLines[(p++)] = (actor.level + "");
            switch (actor.profession) {
                case 0:
                    infoLines[(p++)] = GameCore.label(0, 140);
                    break;
                case 1:
                    infoLines[(p++)] = GameCore.label(0, 141);
                    break;
                case 2:
                    infoLines[(p++)] = GameCore.label(0, 142);
                    break;
                default:
                    break;
            }
            infoLines[(p++)] = Texts.factionNames[actor.factionIndex];

            if (actor.fullInfo) {
                infoLines[(p++)] = (Actor.bankGold + "");
                infoLines[(p++)] = (actor.honor + "");
                infoLines[(p++)] = (actor.merit + "");
                infoLines[(p++)] = (Actor.gold + "");
                infoLines[(p++)] = (Actor.charm + "");
            } else {
                infoLines[(p++)] = "???";
                infoLines[(p++)] = "???";
                infoLines[(p++)] = "???";
                infoLines[(p++)] = "???";
                infoLines[(p++)] = "???";
            }

            infoLines[(p++)] = (actor.attributes[0] + "");
            infoLines[(p++)] = (actor.attributes[2] + "");
            infoLines[(p++)] = (actor.attributes[1] + "");
            infoLines[(p++)] = (actor.attributes[3] + "");
            // Percent attributes are stored in hundredths: 1250 shows as 12.50%.
            infoLines[(p++)] = (actor.attributes[7] / 100 + "." + actor.attributes[7]
                    % 100 + "%");
            infoLines[(p++)] = (actor.attributes[9] / 100 + "." + actor.attributes[9]
                    % 100 + "%");
            infoLines[(p++)] = (actor.attributes[10] / 100 + "." + actor.attributes[10]
                    % 100 + "%");
            infoLines[(p++)] = (actor.attributes[11] / 100 + "." + actor.attributes[11]
                    % 100 + "%");
            infoLines[(p++)] = (actor.attributes[13] / 100 + "." + actor.attributes[13]
                    % 100 + "%");
            infoLines[(p++)] = (actor.attributes[14] / 100 + "." + actor.attributes[14]
                    % 100 + "%");
            infoLines[(p++)] = "";
            infoLines[(p++)] = (""+ "\u3010" + actor.guildName + "\u3011" + "^x"
                    + actor.guildTitle + "^t");
            if (actor.fullInfo) {
                infoLines[(p++)] = "";
                infoLines[(p++)] = (""+ Actor.friendCount + "/" + Actor.friendMax);
                infoLines[(p++)] = "";
                infoLines[(p++)] = (""+ Actor.killCount);
                infoLines[(p++)] = "";
                infoLines[(p++)] = (""+ Actor.deathCount);
                infoLines[(p++)] = "";
                // The last entry is written without advancing p because it fills the final array
                // slot.
                infoLines[(p)] = (""+ Actor.storageUsed + "/" + (Actor.storageSize + Actor.storageExtra));
            }
        }
    }

    /**
     * Draws four rows of the character sheet from entry 2 * focusedGrid with a scroll bar and
     * arrows. A row whose value is empty takes the next entry's value and consumes two entries.
     */
    public static void drawInfo(Graphics g) {
        panelRect = new int[4];
        GameCore.uiSheet.getRect(66, 0, panelRect, 0);
        GameCore.uiSheet.draw(g, 65 + 1, 0, 0, 0);
        panelLeft = panelRect[0];
        panelTop = panelRect[1];
        panelInnerWidth = (panelRect[(2)] >> 1) - 2;
        panelHeight = panelRect[(3)];
        Painter.drawPanel(g, panelLeft, panelTop, panelRect[(2)],
                panelHeight, 4, new int[] { 1, 1 });
        int entry = 2 * focusedGrid;
        for (int i = 0; i < 4; i++) {
            if (entry < infoLines.length) {
                // Entry id 98 is skipped and id 113 skips two, and id 101 shows
                // Painter.playerTitle instead of its label.
                if (infoIndex[entry] == 98) {
                    entry++;
                }
                if (infoIndex[entry] == 113) {
                    entry += 2;
                }
                String label = GameCore.label(1, infoIndex[entry]);
                if (infoIndex[entry] == 101) {
                    label = Painter.playerTitle;
                }
                TextDraw.setColors(g, 16179625, -13870883, -1);
                TextDraw.drawString(g, label, panelLeft + 2, panelTop + i
                        * 22 + 4, 20);
                String value = infoLines[entry];
                if (infoLines[entry] == "") {
                    if (entry + 1 < infoLines.length) {
                        value = infoLines[(entry + 1)];
                    }
                    entry += 2;
                } else {
                    entry += 1;
                }
                TextDraw.drawString(g, value, panelLeft
                        + (panelInnerWidth << 1) - 2 + 3, panelTop
                        + i * 22 + 4, 24);
            }
        }
        // Last scroll step plus one: 36 entries give 18 - 4 + 1 = 15, 30 entries give 12.
        int stepCount = infoLines.length / 2 - 4
                + (1 + infoLines.length % 2);
        if (GameCore.focusGrid == null) {
            Painter.drawScrollBar(g, panelLeft + panelRect[(2)] + 4, panelTop - 3, 9,
                    panelHeight + 10, focusedGrid, 4, stepCount);
        } else {
            Painter.drawScrollBar(g, panelLeft + panelRect[(2)] + 4, panelTop - 3, 9,
                    panelHeight + 10, focusedGrid, 4, stepCount, true);
        }
        if (focusedGrid > 0) {
            GameCore.scrollArrows.draw(g, panelLeft + panelRect[(2)] / 2 - 4, panelTop, 2);
        }
        if (focusedGrid != stepCount - 1) {
            GameCore.scrollArrows.draw(g, panelLeft + panelRect[(2)]
                    / 2 - 4, panelTop + panelHeight + 5, 0);
        }
    }

    /**
     * Moves the character sheet one step per frame while up or down is pressed or held, and stops
     * at the last step. Returns true when up is used at the top, letting the caller leave the
     * sheet.
     */
    public static boolean moveInfoSelection() {
        int stepCount = infoLines.length / 2 - 4
                + (1 + infoLines.length % 2);
        boolean goUp = false;
        boolean goDown = false;
        goUp = GameCore.keyPressed(16388) || GameCore.keyHeld(16388);
        goDown = GameCore.keyPressed(33024) || GameCore.keyHeld(33024);
        if (goUp) {
            if (focusedGrid == 0) {
                return true;
            }
            focusedGrid--;
            if (focusedGrid < 0) {
                focusedGrid = 0;
            }
        } else if (goDown) {
            focusedGrid++;
            if (focusedGrid > stepCount - 1) {
                focusedGrid = (stepCount - 1);
            }
        }
        return false;
    }

    /**
     * Pages Pet.statPage by two between 0 and 14 unless Pet.statsLocked; returns true when up is
     * pressed on page 0.
     */
    public static boolean scrollPetStats() {
        if (GameCore.keyPressed(16388)) {
            if (!Pet.statsLocked)
            {
                if (Pet.statPage > 0) {
                    Pet.statPage -= 2;
                } else {
                    return true;
                }
            }
        } else if (GameCore.keyPressed(33024)) {
            if (!Pet.statsLocked) {
                if (Pet.statPage < 14) {
                    Pet.statPage += 2;
                }
            }
        }
        return false;
    }

    /**
     * Draws the trade screen: both names, the two amount boxes, both grids and, during menuIndex 0
     * or 1, an extra box. The bottom bar shows the stage label, or frame 94 drawn with transform 1
     * while a popup is open.
     */
    public static void drawTrade(Graphics g) {
        Painter.drawLabel(g, GameCore.partnerName, 70, 45, 15794032, 0);
        Painter.drawLabel(g, GameCore.text(1176), 170, 45, 15794032, 0);
        Painter.drawAmountBox(g, sellCount, 2, 28, 106, 90, true, false);
        Painter.drawAmountBox(g, buyCount, 2, 123, 106, 90, true, closeFlag);
        GameCore.tradeGrid.paint(g);
        GameCore.partnerGrid.paint(g);
        if (menuIndex == 0 || menuIndex == 1) {
            BoxPainter.drawBox(g, 28, 60, 91, 66);
        }
        TextDraw.setColors(g, -597591, -13032703, 4);
        if (GameCore.popupState == 0) {
            GameCore.uiSheet.draw(g, 90, 0, 0, 0);
            TextDraw.drawString(g, menuLabels[menuIndex], 120, 320
                    - GameCore.uiSheet.height(90) + 3, 1);
        } else {
            GameCore.uiSheet.setTransform(1);
            GameCore.uiSheet.draw(g, 94, 0, 0, 0);
            GameCore.uiSheet.setTransform(0);
        }
    }

    /**
     * Handles trade screen keys. With a grid focused its exit codes move focus, and with none
     * focused up and down pick a grid again. Key 196608 at menuIndex 0 asks for buyCount, bounded
     * by Actor.points. Key 262144 asks to cancel with action 10.
     */
    public static void handleTradeKeys() {
        if (GameCore.keyPressed(262144)) {
            showMessage(GameCore.text(1177), 10, -1);
            return;
        } else if (GameCore.focusGrid != null) {
            int action = GameCore.focusGrid.handleKey(true);
            if (action > 0) {
                if (GameCore.focusGrid == GameCore.tradeGrid) {
                    // Leaving the trade grid downward parks the focus on the amount row and hides
                    // the cursor frame off-screen.
                    if (action == 2) {
                        closeFlag = true;
                        GameCore.focusGrid = null;

                        GameCore.setCursor(-100, -100);
                    } else if (action == 3 || action == 1) {
                        if (menuIndex == 2) {
                            GameCore.focusGrid = GameCore.partnerGrid;
                        }
                    }
                } else if (GameCore.focusGrid == GameCore.partnerGrid) {
                    if (action == 2) {
                        GameCore.focusGrid = GameCore.bag;
                    } else if (action == 4) {
                        GameCore.focusGrid = GameCore.tradeGrid;
                    }
                } else if (GameCore.focusGrid == GameCore.bag) {
                    if (action == 1) {
                        closeFlag = true;
                        GameCore.focusGrid = null;

                        GameCore.setCursor(-100, -100);
                    }
                }
                if (GameCore.focusGrid != null)
                    GameCore.focusGrid.updateCursor();
            }
        } else if (GameCore.keyPressed(196608) && menuIndex == 0) {
            showConfirm(GameCore.text(1178),
                    4, buyCount, Actor.points, true, false);
        } else if (GameCore.keyPressed(16388)) {
            GameCore.focusGrid = GameCore.tradeGrid;
            GameCore.focusGrid.updateCursor();
            closeFlag = false;
        } else if (GameCore.keyPressed(33024)) {
            GameCore.focusGrid = GameCore.bag;
            GameCore.focusGrid.updateCursor();
            closeFlag = false;
        }

        // Key 1 is checked every frame: at menuIndex 0 it locks the trade with buyCount, and at
        // menuIndex 2 it asks for confirmation with action 9.
        if (GameCore.keyPressed(1)) {
            if (menuIndex == 0) {
                menuIndex = 1;
                GameCore.net.lockTrade(buyCount, GameCore.tradeGrid);
            } else if (menuIndex == 2) {
                showMessage(GameCore.text(1179), 9, -1);
            }
        }
    }

    /**
     * Empties the trade and partner grids and both amounts whichever way keepB is set; nothing
     * happens unless both grids exist.
     */
    public static void resetGrids(boolean keepB) {
        if (GameCore.tradeGrid == null || GameCore.partnerGrid == null) {
            return;
        }
        if (!keepB) {
            for (int i = 0; i < GameCore.tradeGrid.slotCount; i++) {
                GameCore.tradeGrid.getSlot(i);
            }
            GameCore.tradeGrid.clearAll();
            GameCore.partnerGrid.clearAll();
            buyCount = 0;
            sellCount = 0;
        } else {
            GameCore.tradeGrid.clearAll();
            GameCore.partnerGrid.clearAll();
            buyCount = 0;
            sellCount = 0;
        }
    }

    /**
     * On the trade screen in state 47 this cancels the trade with the server and refreshes the
     * screen.
     */
    public static void useGoods() {
        if (GameCore.isState(47) && GameCore.screenMode == 5) {
            GameCore.net.cancelTrade(GameCore.player.actorId);
            GameCore.refreshScreen();
        }
    }

    public static void drawBar(Graphics g) {
        Painter.drawAmountBox(g, price, 2, 60, 107, 120, true, closeFlag);
    }

    /**
     * Stall screen keys: 262144 leaves the screen, grid exit codes park focus on the amount row,
     * and key 196608 with no grid focused opens the actionTable[14] menu.
     */
    public static void handleSell() {
        if (GameCore.keyPressed(262144)) {
            GameCore.exitScreen();
            return;
        } else if (GameCore.focusGrid != null) {
            int action = GameCore.focusGrid.handleKey(true);
            if (action > 0) {
                if (GameCore.focusGrid == GameCore.stallGrid) {
                    if (action == 2) {
                        closeFlag = true;
                        GameCore.focusGrid = null;

                        GameCore.setCursor(-100, -100);
                    }
                } else if (GameCore.focusGrid == GameCore.bag) {
                    if (action == 1) {
                        closeFlag = true;
                        GameCore.focusGrid = null;

                        GameCore.setCursor(-100, -100);
                    }
                }
                if (GameCore.focusGrid != null)
                    GameCore.focusGrid.updateCursor();
            }
        } else if (GameCore.keyPressed(196608)) {
            actionCursor = 0;
            actionList = actionTable[14];
            GameCore.popupState = 1;
        } else if (GameCore.keyPressed(16388)) {
            GameCore.focusGrid = GameCore.stallGrid;
            GameCore.focusGrid.updateCursor();
            closeFlag = false;
        } else if (GameCore.keyPressed(33024)) {
            GameCore.focusGrid = GameCore.bag;
            GameCore.focusGrid.updateCursor();
            closeFlag = false;
        }
    }

    /**
     * Maps a display index to an equipment grid slot. Indices 0 to 4 are unchanged; 5 is the ring
     * and gives null when only slot 5 is filled. Indices 6 to 9 read slots 7 to 10, skipping the
     * second ring slot: index 7 reads slot 8.
     */
    public static ItemSlot getSlotOfGrid(Dialog grid, int slot) {
        switch (slot) {
            case 0:
                return grid.getSlot(0);
            case 1:
                return grid.getSlot(1);
            case 2:
                return grid.getSlot(2);
            case 3:
                return grid.getSlot(3);
            case 4:
                return grid.getSlot(4);
            case 5:
                if ((grid.getSlot(5) != null)
                        && (grid.getSlot(6) == null)) {
                    return null;
                } else {
                    return grid.getSlot(5);
                }
            case 6:
                return grid.getSlot(7);
            case 7:
                return grid.getSlot(8);
            case 8:
                return grid.getSlot(9);
            case 9:
                return grid.getSlot(10);
            default:
                return null;
        }
    }

    /**
     * Shows the current category centred with its neighbours on each side, wrapping at the ends:
     * with 5 categories at index 0 the left shows 4 and the right shows 1.
     */
    public static void drawCatalog(Graphics g) {
        GameCore.uiSheet.draw(g, 53, 0, 40, 0);
        TextDraw.setColors(g, -9080, -13032703, 4);
        TextDraw.drawString(g, categoryNames[categoryIndex], 122, 40 + 6, 1);

        TextDraw.setColors(g, 6902561, -13032703, -1);
        int neighbour = categoryIndex - 1;
        if (neighbour < 0) {
            neighbour = categoryCount - 1;
        }
        TextDraw.drawString(g, categoryNames[neighbour], 65, 40 + 6, 1);
        neighbour = categoryIndex + 1;
        if (neighbour >= categoryCount) {
            neighbour = 0;
        }
        TextDraw.drawString(g, categoryNames[neighbour], 179, 40 + 6, 1);
    }

    /**
     * Keys 2048 and 1024 change category at any time; 4096 and 8192 do so only while no grid has
     * focus. Both wrap around and request the new page.
     */
    public static void switchCategory() {
        if (GameCore.keyPressed(2048)
                || (GameCore.keyPressed(4096) && GameCore.focusGrid == null)) {
            categoryIndex -= 1;
            if (categoryIndex < 0) {
                categoryIndex = (categoryCount - 1);
            }
            sendCategory();
            GameCore.redraw = 3;
        }
        if (GameCore.keyPressed(1024)
                || (GameCore.keyPressed(8192) && GameCore.focusGrid == null)) {
            categoryIndex += 1;
            if (categoryIndex >= categoryCount) {
                categoryIndex = 0;
            }
            sendCategory();
            GameCore.redraw = 3;
        }
    }

    /**
     * Asks for the new category page only in screenMode 2.
     */
    private static void sendCategory() {
        if (GameCore.screenMode == 2) {
            GameCore.net.requestShopPage(shopId,
                    categoryValues[categoryIndex], false, mode == 9);
        }
    }

    // price scaled by rateFactor percent, rounded up, at least 1
    private static int applyRate(int price) {
        // Example: price 15 at rateFactor 110 gives 1650 / 100 = 16, the remainder 50 adds 1 for
        // 17; a result of 0 becomes 1.
        boolean needRound = price * rateFactor % 100 > 0;
        price = price * rateFactor / 100;
        if (needRound)
            price++;
        if (price > 0) {
            return price;
        }
        return 1;
    }

    /**
     * Opens the amount popup (popupState 3) for action. In number mode the current value is laid
     * right-aligned into as many digits as maxValue has: range 1500 with value 25 gives digits
     * 0,0,2,5 with the cursor on the last. Otherwise actionCursor picks between the confirm
     * options.
     */
    private static void showConfirm(String title, int action,
                               int value, int range, boolean numberEntry,
                               boolean withTotal) {
        isNumeric = numberEntry;
        Dialog.title = title;
        quantity = value;
        maxValue = range;
        showTotal = withTotal;
        if (numberEntry) {
            String max = Integer.toString(maxValue);
            String cur = Integer.toString(quantity);
            int maxLen = max.length();
            int curLen = cur.length();
            digits = new byte[maxLen];
            for (int i = maxLen - curLen; i < maxLen; i++) {
                char ch = cur.charAt(i - (maxLen - curLen));
                digits[i] = (byte) Character.digit(ch, 10);
            }
            digitCount = maxLen;
            actionCursor = maxLen - 1;
        } else {
            actionCursor = 0;
        }
        pendingAction = action;
        GameCore.popupState = 3;
    }

    public static void drawMessage(Graphics g) {

        if (isNumeric) {
            Painter.drawWindow(g, 57, 120, 126, 80, true,
                    title, true);
            // Digits are 12 pixels apart and centred: four digits start at (240 - 48) >> 1 = 96.
            int beginX = (240 - (digitCount * 12)) >> 1;
            for (int i = 0; i < digitCount; i++) {
                TextDraw.setColors(g, 16179625, 0, -1);
                TextDraw.drawString(g, "" + digits[i], beginX + i * 12, 160);
            }
            GameCore.scrollArrows.reset();
            GameCore.scrollArrows.draw(g, beginX + actionCursor * 12, 160 + 14, 0);
            GameCore.scrollArrows.draw(g, beginX + actionCursor * 12, 160 - 6, 2);
        } else {
            String s = "";
            if (selectedGoods != null) {
                // With showTotal the line shows price times quantity plus, in shop grids, the
                // converted total when the rate changes it; otherwise it shows sellPrice times
                // quantity when the item has one.
                if (showTotal) {
                    int unitPrice = selectedGoods.price;
                    s = GameCore.text(1164) + (unitPrice * quantity);
                    int convertedPrice = 0;
                    if (isShopGrid()
                            && (convertedPrice = applyRate(unitPrice)) != selectedGoods.price) {
                        s = s + "(" + currencyText + convertedPrice * quantity + ")";
                    }
                } else {
                    if (selectedGoods.sellPrice != 0) {
                        s = GameCore.text(1164)
                                + (selectedGoods.sellPrice * quantity);
                    }
                }
            }
            // The box is at least 142 pixels wide and grows with the total text.
            int w = TextDraw.stringWidth(s) + 16 + 13;
            w = Math.max(w, 142);
            int px = 120 - (w >> 1) + (w >> 3);
            Painter.drawQuantityBox(g, "", GameCore.confirmOptions,
                    actionCursor, w, true, title, true);
            String name = selectedGoods.name;
            TextDraw.setColors(g, 16179625, -16777216, -1);
            TextDraw.drawString(g, name, px + 19, 125);
            g.setColor(14595437);
            g.fillRect(129, 160 - 6, 22, 13);
            g.setColor(0);
            g.drawRect(129, 160 - 6, 22, 13);
            TextDraw.drawString(g, quantity + "", 134, 160 - 6);
            TextDraw.setColors(g, 16179625, -16777216, -1);
            TextDraw.drawString(g, GameCore.label(0, 63), 74, 160 - 5);
            g.setColor(16179625);
            g.drawRect(px, 129, 16, 16);
            TextDraw.setColors(g, 16179625, -16777216, -1);
            if (selectedGoods != null) {
                selectedGoods.draw(g, px, 130, false, false);
                TextDraw.drawString(g, s, px + 19, 140);
            }
            GameCore.sideArrows.reset();
            GameCore.sideArrows.draw(g, 120, 157, 0);
            GameCore.sideArrows.draw(g, 161, 157, 1);
        }
    }

    /**
     * Handles the amount popup. Key 262144 closes it. In number mode up and down roll the active
     * digit and held left and right move between digits. Otherwise held left and right change
     * quantity, and key 196608 runs pendingAction or closes the box when option 1 is chosen.
     */
    public static void handleAmountInput() {
        if (GameCore.keyPressed(262144)) {
            GameCore.popupState = 0;
            return;
        }

        if (isNumeric) {
            if (GameCore.keyPressed(16388)) {
                // Digits wrap: 9 plus 1 gives 0 and 0 minus 1 gives 9.
                digits[actionCursor] = (byte) (digits[actionCursor] + 1);
                if (digits[actionCursor] > 9) {
                    digits[actionCursor] = 0;
                }
            } else if (GameCore.keyPressed(33024)) {
                digits[actionCursor] = (byte) (digits[actionCursor] - 1);
                if (digits[actionCursor] < 0) {
                    digits[actionCursor] = 9;
                }
            } else if (GameCore.keyHeld(8256)) {
                actionCursor += 1;
                if (actionCursor >= digitCount) {
                    actionCursor = (digitCount - 1);
                }
            } else if (GameCore.keyHeld(4112)) {
                actionCursor -= 1;
                if (actionCursor < 0) {
                    actionCursor = 0;
                }
            } else if (GameCore.keyPressed(196608)) {
                byte[] arr = digits;
                int num = 0;
                // Digits are weighted by powers of ten: 0,1,2,5 gives 125. A result above maxValue
                // shows a message and keeps the box open.
                for (int i = 0; i < arr.length; i++) {
                    int weight = 1;
                    for (int e = 0; e < arr.length - i - 1; e++) {
                        weight *= 10;
                    }
                    num += weight * arr[i];
                }
                quantity = num;
                if (quantity > maxValue) {
                    showMessage(GameCore.text(1165), 0, -1);
                } else {
                    executeAction(pendingAction);
                }
            }
        } else {
            moveMenu(GameCore.confirmOptions.length);
            if (GameCore.keyHeld(4112)) {
                quantity -= 1;
                // Decreasing below 1 wraps to maxValue.
                if (quantity <= 0) {
                    quantity = maxValue;
                    return;
                }
            } else {
                if (GameCore.keyHeld(8256)) {
                    quantity += 1;
                    if (quantity > maxValue) {
                        // Increasing past maxValue wraps to 1 for bulk items and stays at maxValue
                        // otherwise.
                        if (selectedGoods.isBulk()) {
                            quantity = 1;
                        } else {
                            quantity = maxValue;
                        }
                        return;
                    }
                } else {
                    if (GameCore.keyPressed(196608)) {
                        if (actionCursor == 1) {
                            GameCore.popupState = 0;
                        } else {
                            executeAction(pendingAction);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the message popup (popupState 4). action 0 makes it a plain notice, any other value
     * adds confirm options and runs that action on confirm. quantity is reset to 1, so actions
     * started from a message act on one item.
     */
    public static void showMessage(String s, int action, int id) {
        cardId = id;
        pendingAction = action;
        quantity = 1;
        messageText = s;
        GameCore.popupState = 4;
        GameCore.redraw = 3;
        actionCursor = 0;
    }

    public static void showShortMessage(String s, int action) {
        showMessage(s, action, -1);
    }

    public static void drawNotice(Graphics g) {
        if (messageText == null) {
            return;
        }
        // Plain notices are drawn as an alert without options.
        if (pendingAction == 0) {
            GameCore.drawAlert(g, GameCore.prompt(162), messageText);
        } else {
            Painter.drawConfirmBox(g, messageText,
                    GameCore.confirmOptions, actionCursor, 142,
                    true, GameCore.prompt(162), true);
        }
    }

    /**
     * Handles the message popup. Key 196608 closes it and runs pendingAction when the first option
     * is chosen or when there are no options. Any other option or key 262144 just closes it.
     */
    public static void updateMessage() {
        if (messageText == null) {
            return;
        }
        if (pendingAction != 0) {
            moveMenu(GameCore.confirmOptions.length);
        }
        if (GameCore.keyPressed(196608)) {
            if (pendingAction == 0) {
                GameCore.popupState = 0;
                GameCore.redraw = 3;
                executeAction(pendingAction);
                messageText = null;
            } else {
                if (actionCursor == 0) {
                    GameCore.popupState = 0;
                    executeAction(pendingAction);
                    messageText = null;
                } else {
                    messageText = null;
                    GameCore.popupState = 0;
                    GameCore.redraw = 3;
                }
            }
        } else if (GameCore.keyPressed(262144)) {
            messageText = null;
            GameCore.popupState = 0;
            GameCore.redraw = 3;
        }
    }

    /**
     * Runs a confirmed popup action with quantity and selectedGoods. Most cases send a request and
     * fall through to the tail, which waits for reply 3, closes the popup and redraws. Cases that
     * return handle their own closing.
     */
    private static void executeAction(int action) {
        if (action == 0)
            return;
        switch (action) {
            case 1:
                // Buying is refused with a tip when the balance for the current mode is below the
                // unit price.
                if (mode == 0) {
                    if (Actor.gold < selectedGoods.price) {
                        GameCore.showTip(pendingText);
                        return;
                    }
                } else if (mode == 5) {
                    if (count < selectedGoods.price) {
                        GameCore.showTip(GameCore.text(1168));
                        return;
                    }
                } else if (mode == 6) {
                    if (count < selectedGoods.price) {
                        GameCore.showTip(GameCore.text(1169));
                        return;
                    }
                }
                GameCore.net.buyItem(selectedGoods.id,
                        (byte) quantity, (byte) categoryIndex);
                break;
            case 2:
                GameCore.net.sellItems(selectedGoods.id,
                        (byte) quantity, selectedGoods.slot);
                break;
            case 3:
                GameCore.net.dropItems(selectedGoods.id,
                        (byte) quantity, selectedGoods.slot);
                break;
            case 4:
                // Stores the typed trade amount without contacting the server.
                buyCount = quantity;
                GameCore.popupState = 0;
                return;
            case 5:
                if (GameCore.focusGrid == GameCore.equipment) {
                    GameCore.net.depositItem(selectedGoods, false, (byte) 1);
                } else {
                    GameCore.net.depositItem(selectedGoods, false, (byte) 0);
                }
                break;
            case 6:
                GameCore.net.depositItem(null, true, (byte) 0);
                break;
            // Actions 7 and 8 add to or take from the trade grid; 15 and 16 do the same for the
            // forge grid.
            case 7:
                trySell(true, GameCore.tradeGrid, selectedGoods, quantity);
                return;
            case 8:
                trySell(false, GameCore.tradeGrid, selectedGoods, quantity);
                return;
            case 9:
                GameCore.net.confirmTrade(GameCore.player.actorId);
                menuIndex = 3;
                break;
            case 10:
                GameCore.net.cancelTrade(GameCore.player.actorId);
                GameCore.waitFor(4);
                return;
            case 11:
                GameCore.net.moveItems((byte) 1, selectedGoods.id, selectedGoods.slot,
                        (byte) quantity);
                break;
            case 12:
                GameCore.net.moveItems((byte) 0, selectedGoods.id, selectedGoods.slot,
                        (byte) quantity);
                break;
            case 13:
                GameCore.net.transferMoney((byte) 1, quantity);
                break;
            case 14:
                GameCore.net.transferMoney((byte) 0, quantity);
                break;
            case 15:
                trySell(true, GameCore.forgeGrid, selectedGoods, quantity);
                return;
            case 16:
                trySell(false, GameCore.forgeGrid, selectedGoods, quantity);
                return;
            case 18:
                if (mode == 0 && Actor.gold < selectedGoods.price) {
                    GameCore.showTip(pendingText);
                    return;
                } else {
                    HudState.setMode(2);
                    GameCore.resetHud();
                    GameCore.net.sendHudRequest((byte) 2, 0, HudState.values[1]);
                    GameCore.closeMenus();
                }
                return;
            case 19:
                HudState.setMode(1);
                GameCore.resetHud();
                GameCore.net.sendHudRequest((byte) 2, 0, HudState.values[1]);
                GameCore.closeMenus();
                return;
            case 20:
                GameCore.net.requestForge(category, false, (byte) 1);
                return;
            case 21:
                // The card is equipped only when it is not equipped already; otherwise a toast is
                // shown.
                Card card = Card.find(cardId);
                if (card != null) {
                    if (!card.isEquipped()) {
                        GameCore.player.equipCard(card);
                    } else {
                        GameCore.showToast(GameCore.text(212));
                    }
                    GameCore.refreshScreen();
                }
                return;
            case 22:
                GameCore.net.sendItemValue(selectedGoods.id, selectedGoods.slot, lastValue);
                return;
            case 23:
                GameCore.net.pickUp();
                break;
            case 24:
                GameCore.net.pickUpAll();
                break;
            case 27:
                GameCore.net.makeCard(selectedGoods.slot);
                GameCore.popupState = 0;
                return;
        }
        GameCore.waitFor(3);
        GameCore.popupState = 0;
        GameCore.redraw = 3;
    }

    /**
     * Shorthand for trade with no server origin and no target slot.
     */
    public static boolean trySell(boolean buyMode, Dialog dialog,
                               ItemSlot deltaSlot, int amount) {
        return trade(buyMode, dialog, deltaSlot, amount, false, -1);
    }
    
    /**
     * Moves amount of deltaSlot into dialog when buyMode is true, or takes it out when false. It
     * closes the popup and refreshes the focused grid in both cases, and returns true unless a
     * removal found nothing.
     */
    public static boolean trade(boolean buyMode, Dialog dialog,
                               ItemSlot deltaSlot, int amount, boolean fromServer, int targetSlot) {
        boolean result = false;
        if (buyMode) {
            if (fromServer) {
                // Items placed on the server's behalf carry slot -1 into the new stacks'
                // positions.
                deltaSlot.slot = -1;
            }
            // The whole amount is reserved as pending first; whatever could not be placed is
            // released again below.
            deltaSlot.pending += amount;
            if (GameCore.isState(47)) {
                GameCore.redraw = 3;
            }
            int remaining = (byte) amount;
            // Example: amount 12, a stack takes 4 and returns 8, and the next call places 8 and
            // returns 0. A -1 stops the loop with the rest unplaced.
            while (true) {
                int rest = dialog.putGoods(deltaSlot, remaining, targetSlot);
                if (rest == -1) {
                    break;
                } else if (rest == 0) {
                    remaining = 0;
                    break;
                } else {
                    remaining = rest;
                }
            }
            // nothing could be placed
            if (remaining == amount) {
                showMessage(GameCore.text(1162), 0, -1);
            }
            if (remaining > 0) {
                deltaSlot.pending -= remaining;
            }
            result = true;
        } else {
            // takeFrom works against the bag and gives the index to clear in dialog; a negative
            // result means nothing was removed.
            int removedIdx = deltaSlot.takeFrom(GameCore.bag, amount);
            if (removedIdx >= 0) {
                dialog.removeGoods(removedIdx);
                result = true;
            }
        }
        GameCore.popupState = 0;
        if (GameCore.focusGrid != null) {
            GameCore.focusGrid.updateCursor();
        }
        return result;
    }

    /**
     * Draws three nested outlines 18, 20 and 22 pixels wide around the 19 pixel cell.
     */
    private static void drawSelectFrame(Graphics g, int color, int x, int y,
            int w, int h) {
        g.setColor(color);
        g.drawRect(x + 1, y + 1, 18 - 1, 18 - 1);
        g.drawRect(x, y, 20 - 1, 20 - 1);
        g.drawRect(x - 1, y - 1, 22 - 1, 22 - 1);
    }

    /**
     * Starts a forge selection from the bag: clears the forge grid and all reservations, then on
     * the forge screen places amount of the bag item into targetSlot.
     */
    public static void selectItem(int bagSlot, int targetSlot, int amount) {
        ItemSlot first = GameCore.bag.getSlot(bagSlot);
        GameCore.forgeGrid.slotMap.clear();
        GameCore.bag.clearPending();
        if (GameCore.isState(47) && 3 == GameCore.screenMode) {
            GameCore.bag.showRemain = true;
            if (first != null) {
                buyItem(first, targetSlot, amount);
            }
        }
    }

    /**
     * Leaving the forge screen empties its grid and returns every reserved bag item.
     */
    public static void clearCurrent() {
        if (GameCore.isState(47) && 3 == GameCore.screenMode) {
            GameCore.forgeGrid.slotMap.clear();
            GameCore.bag.clearPending();
            GameCore.exitScreen();
        }
    }

    /**
     * Entries are drawn numbered from 1 so that number keys can pick them in handleAction.
     */
    public static void drawActions(Graphics g) {
        if (showActionLabels) {
            Painter.drawMenu(g, actionLabels, 120 + 15,
                    actionCursor, true, true);
        } else if (actionList != null) {
            int actionCount = actionList.length;
            String[] labels = new String[actionCount];
            for (int i = 0; i < actionCount; i++) {
                labels[i] = "" + (i + 1) + "."
                        + GameCore.label(0, actionList[i]);
            }
            Painter.drawMenu(g, labels, 120 + 15,
                    actionCursor, true, true);
        }
    }

    public static void handleAction() {
        if (actionList == null) {
            return;
        }
        int actionCount = actionList.length;
        // A number key picks and runs the matching entry at once; 0 or a number past the list
        // falls through to normal navigation.
        int index = GameCore.numberKey() - 1;
        if (index >= 0 && index < actionCount) {
            actionCursor = index;
            executeSelected();
            return;
        }
        moveMenu(actionCount);
        if (GameCore.keyPressed(196608)) {
            executeSelected();
        } else if (GameCore.keyPressed(262144)) {
            // Backing out of the combine menu returns to the combine pick instead of closing
            // everything.
            if (actionList == actionTable[18]) {
                GameCore.popupState = 5;
            } else {
                GameCore.popupState = 0;
            }
            GameCore.redraw = 3;
        }
    }

    /**
     * Moves the menu cursor with wrap-around: with 3 entries, up from 0 gives 2 and down from 2
     * gives 0.
     */
    public static void moveMenu(int actionCount) {
        int last = actionCount - 1;
        if (GameCore.keyPressed(16384)) {
            actionCursor -= 1;
            if (actionCursor < 0) {
                actionCursor = last;
            }
        } else if (GameCore.keyPressed(32768)) {
            actionCursor += 1;
            if (actionCursor > last) {
                actionCursor = 0;
            }
        }
    }

    /**
     * Runs the chosen menu action on selectedGoods. The cursor is refreshed first so the selection
     * matches the grid. Known ids are handled here; unknown ones are sent to the server with the
     * screen context, and cases that fall through close the popup at the end.
     */
    private static void executeSelected() {
        if (actionCursor > actionList.length - 1)
            return;
        GameCore.redraw = 3;
        if (GameCore.focusGrid != null) {
            GameCore.focusGrid.updateCursor();
        }
        switch (actionList[actionCursor]) {
            case 2:
                GameCore.openScreen(9, true);
                // Opens screen 9 and feeds it a simulated key press.
                Keypad.press((byte) 53);
                return;
            case 39:
                if (actionList == actionTable[18]) {
                    GameCore.popupState = 5;
                } else {
                    GameCore.popupState = 0;
                }
                return;
            case 56:
                // On screen 8 only spirit items are equipped to the pet; elsewhere plain items
                // must pass canUse and the level check before use, and spirit items are equipped.
                if (GameCore.screenMode == 8) {
                    if (selectedGoods.isSpiritItem()) {
                        GameCore.net.petEquip(Pet.petId,
                                selectedGoods.id, selectedGoods.slot);
                    }
                    GameCore.popupState = 0;
                    GameCore.redraw = 3;
                    return;
                } else {
                    if (!selectedGoods.isSpiritItem()) {
                        boolean canUse = true;
                        if (!selectedGoods.canUse()) {
                            showMessage(GameCore.text(1084), 0, -1);
                            canUse = false;
                        } else {
                            if (selectedGoods.level > GameCore.player.level) {
                                showMessage(GameCore.text(1085), 0, -1);
                                canUse = false;
                            }
                        }
                        if (canUse) {
                            // Using an item while the guide is at step 4 and not finished also
                            // advances the guide.
                            if (GameCore.guideStep == 4
                                    && !GameCore.guideDone) {
                                GameCore.net.advanceGuide(4);
                            }
                            GameCore.net.useItem(selectedGoods.id,
                                    selectedGoods.slot);
                            GameCore.waitFor(3);
                        }
                    } else {
                        GameCore.net.equipItem((byte) 1, selectedGoods.id, selectedGoods.slot);
                    }
                }
                GameCore.popupState = 0;
                GameCore.redraw = 3;
                return;
            case 57:
                // Dropping several asks how many with action 3; a single item only asks for
                // confirmation.
                if (selectedGoods.count > 1) {
                    showConfirm(GameCore.text(1148), 3, 1, selectedGoods.count, false, false);
                    return;
                } else {
                    showMessage(GameCore.text(1149), 3, -1);
                }
                return;
            case 59:
                if (GameCore.screenMode == 8) {
                    GameCore.net.petUnequip(Pet.petId,
                            selectedGoods.id, selectedGoods.slot);
                } else {
                    GameCore.net.unequipItem(selectedGoods.id,
                            selectedGoods.slot);
                    GameCore.waitFor(3);
                }
                return;
            case 60:
                // Combines the stored first item with the picked one and, when the pick grid is
                // main, returns the main grid and focus to the bag.
                if (pendingGoods == null || selectedGoods == null)
                    return;
                GameCore.net.combineItem(pendingGoods,
                        selectedGoods.slot);
                if (GameCore.mainGrid == GameCore.pickGrid) {
                    GameCore.focusGrid = GameCore.mainGrid = GameCore.bag;
                    GameCore.popupState = 0;
                }
                GameCore.redraw = 3;
                return;
            case 61:
                if (selectedGoods == null)
                    return;
                // Placeable items are equipped or placed at once; item 30108 starts the combine
                // pick; anything else is given to the interaction target.
                if (selectedGoods.isPlaceable()) {
                    if (GameCore.screenMode == 8) {
                        GameCore.net.petPlace(selectedGoods, Pet.petId);
                        GameCore.popupState = 0;
                    } else {
                        GameCore.net.equipItem((byte) 1, selectedGoods.id,
                                selectedGoods.slot);
                    }
                    return;
                } else if (selectedGoods.id == 30108) {
                    // choose a second item from the bag to combine with
                    GameCore.popupState = 5;
                    GameCore.mainGrid = GameCore.pickGrid;
                    actionList = actionTable[18];
                    pendingGoods = selectedGoods;
                    if (GameCore.mainGrid == GameCore.pickGrid) {
                        int itemCount = GameCore.bag.slotCount;
                        if (GameCore.pickGrid == null) {
                            GameCore.pickGrid = new Dialog(0, itemCount, 2);
                            GameCore.pickGrid.setBounds(4, 8, 43, 167);
                        } else {
                            GameCore.pickGrid.clearAll();
                            GameCore.pickGrid.slotMap.clear();
                        }
                        int idx = 0;
                        for (int i = 0; i < itemCount; i++) {
                            ItemSlot s = GameCore.bag.getSlot(i);
                            // Only bound materials that still have count are offered as combine
                            // partners.
                            if (s != null && s.isMaterial() && s.bound == 1
                                    && s.count > 0) {
                                GameCore.pickGrid.addGoods(s, idx++);
                            }
                        }
                        GameCore.focusGrid = GameCore.mainGrid = GameCore.pickGrid;
                        GameCore.focusGrid.updateCursor();
                    }
                } else {
                    GameCore.net.giveItem(selectedGoods,
                            GameCore.interactTarget);
                    GameCore.popupState = 0;
                }
                return;
            case 178:
                // Taking several unbound items out of the trade asks how many with action 8;
                // otherwise one is taken.
                if (selectedGoods.count > 1
                        && selectedGoods.bound == 0) {
                    showConfirm(GameCore.text(1154), 8, 1, selectedGoods.count, false, false);
                    return;
                } else {
                    trySell(false, GameCore.tradeGrid, selectedGoods, 1);
                }
                return;
            case 179:
                if (selectedGoods.count > 1) {
                    showConfirm(GameCore.text(1155), 11, 1, selectedGoods.count, false, false);
                    return;
                }
                GameCore.net.moveItems((byte) 1, selectedGoods.id,
                        selectedGoods.slot, 1);
                GameCore.popupState = 0;
                GameCore.waitFor(3);
                return;
            case 180:
                if (selectedGoods.count > 1) {
                    showConfirm(GameCore.text(1156), 12, 1, selectedGoods.count, false, false);
                    return;
                }
                GameCore.net.moveItems((byte) 0, selectedGoods.id,
                        selectedGoods.slot, 1);
                GameCore.popupState = 0;
                GameCore.waitFor(3);
                return;
            case 181:
                buyItem(selectedGoods, -1, -1);
                return;
            case 182:
                sellItem(selectedGoods);
                return;
            case 183: {
                showConfirm(GameCore.text(1157), 13, 0, Actor.points, true, false);
                return;
            }
            case 184: {
                showConfirm(GameCore.text(1158), 14, 0, price, true, false);
                return;
            }
            case 185: {
                // Non-stacking goods get a yes/no message for one unit; stacking goods get an
                // amount box with a running total, starting at the full count for bulk items and
                // at 1 otherwise.
                if (selectedGoods.maxStack <= 1) {
                    showMessage(StringUtil.formatPrice(GameCore.text(1141),
                            selectedGoods.price, selectedGoods.name), 1, -1);
                    return;
                }
                short startAmount = selectedGoods.isBulk() ? selectedGoods.count : 1;
                showConfirm(GameCore.text(1143) + selectedGoods.price, 1, startAmount, selectedGoods.count, false, true);
                return;
            }
            case 186:
                GameCore.net.pickUpAll();
                GameCore.closeMenus();
                break;
            case 187:
                GameCore.net.pickUp();
                GameCore.closeMenus();
                break;
            case 188:
                if (selectedGoods.kind == 1) {
                    showMessage(StringUtil.formatPrice(GameCore.text(1146),
                            selectedGoods.price, selectedGoods.name), 18, -1);
                } else {
                    showConfirm(GameCore.text(1143) + selectedGoods.price, 18, 1, selectedGoods.count, false, true);
                }
                return;
            case 189:
                if (selectedGoods.kind == 1) {
                    showMessage(StringUtil.formatPrice(GameCore.text(1147),
                            selectedGoods.price, selectedGoods.name), 19, -1);
                } else {
                    showConfirm(GameCore.text(1143) + selectedGoods.price, 19, 1, selectedGoods.count, false, true);
                }
                return;
            case 210:
                openPanel(false, true, 8);
                return;
            case 211:
                // Toggles the highlight between the forge grid's cursor slot and none.
                highlightSlot = highlightSlot == GameCore.forgeGrid.cursor ? -1 : GameCore.forgeGrid.cursor;
                GameCore.popupState = 0;
                System.out.println("s_ItemBeChoose = " + highlightSlot);
                return;
            case 212:
                GameCore.net.requestEnhance();
                break;
            case 213:
                GameCore.net.requestSoulBind();
                break;
            case 219:
                if (GameCore.focusGrid == GameCore.equipment) {
                    GameCore.net.withdrawItem(selectedGoods, false, (byte) 1);
                } else {
                    GameCore.net.withdrawItem(selectedGoods, false, (byte) 0);
                }
                return;
            case 220:
                GameCore.net.withdrawItem(null, true, (byte) 0);
                return;
            case 246:
                // Selling several asks how many with action 2; a single item shows the cost
                // message instead.
                if (selectedGoods.count > 1) {
                    showConfirm(GameCore.text(1144)
                            + selectedGoods.sellPrice, 2, 1, selectedGoods.count, false, false);
                    return;
                } else {
                    showMessage(StringUtil.formatCost(GameCore.text(1145),
                            selectedGoods.sellPrice, ItemSlot.currencyNames[selectedGoods.currencyType],
                            selectedGoods.name), 2, -1);
                }
                return;
            case 267:
                GameCore.net.openCardScreen(2);
                lastSelected = selectedGoods;
                return;
            case 268:
                GameCore.net.openCardScreen(1);
                lastSelected = selectedGoods;
                return;
            case 269:
                if (selectedGoods != null) {
                    GameCore.net.processItem(selectedGoods.id,
                            selectedGoods.slot, 0);
                }
                GameCore.popupState = 0;
                GameCore.redraw = 3;
                return;
            case 270:
                if (selectedGoods != null) {
                    GameCore.net.processItem(selectedGoods.id,
                            selectedGoods.slot, 1);
                }
                GameCore.popupState = 0;
                GameCore.redraw = 3;
                return;
            case 271:
                HudState.actor = GameCore.player;
                if (GameCore.focusGrid != null) {
                    if (GameCore.focusGrid.kind == 0) {
                        GameCore.net.markTransfer(selectedGoods.slot,
                                selectedGoods.id);
                    }
                }
                GameCore.net.sendCommand(271);
                GameCore.popupState = 0;
                return;
            case 272:
                if (selectedGoods != null) {
                    showMessage(GameCore.text(1310), 27, -1);
                }
                return;
            case 273:
                if (selectedGoods != null) {
                    GameCore.net.openCardScreen(4);
                    lastSelected = selectedGoods;
                }
                return;
            case 274:
                if (selectedGoods != null) {
                    GameCore.net.openCardScreen(3);
                    lastSelected = selectedGoods;
                }
                return;
            case 294:
                // Bound items cannot be offered. Otherwise several free units open an amount box
                // with action 7, and a single unit is offered when the trade grid has room.
                if (selectedGoods.bound == 1) {
                    showMessage(GameCore.text(1151), 0, -1);
                } else {
                    int max = selectedGoods.count - selectedGoods.pending;
                    if (max > 1) {
                        showConfirm(GameCore.text(1152), 7, 1, max, false, false);
                        return;
                    }
                    if (GameCore.tradeGrid.findSlotFor(selectedGoods) == -1) {
                        showMessage(GameCore.text(1153), 0, -1);
                    } else {
                        trySell(true, GameCore.tradeGrid, selectedGoods,
                                1);
                    }
                }
                return;
            case 418:
                GameCore.net.unlockItem();
                return;
            default:
                if (GameCore.focusGrid != null) {
                    if (selectedGoods != null) {
                        GameCore.net.sendItemAction(actionList[actionCursor],
                                category, GameCore.focusGrid.kind,
                                GameCore.screenMode,
                                selectedGoods.slot,
                                selectedGoods.id);
                    }
                }
                break;
        }
        GameCore.popupState = 0;
        GameCore.redraw = 3;
    }

    /**
     * Moves deltaSlot into the forge grid, at slot targetSlot when given, requested units when
     * given. Without requested and with more than one unit possible it first asks how many with
     * action 15.
     * It refuses with a message when no slot fits or all fitting slots are full.
     */
    public static void buyItem(ItemSlot deltaSlot, int targetSlot, int requested) {
        if (category == 1) {
            // In category 1 only one item with flag 8192 may sit in the forge grid, so an existing
            // one is taken out first.
            if (deltaSlot.hasFlag(8192)) {
                // only one such item may sit in the forge grid; take the old one out first
                ItemSlot cardItem = null;
                Dialog grid = GameCore.forgeGrid;
                for (int i = 0; i < grid.slotCount; i++) {
                    ItemSlot item = grid.getSlot(i);
                    if (item != null && item.hasFlag(8192)) {
                        cardItem = item;
                        break;
                    }
                }
                if (cardItem != null) {
                    sellItem(cardItem);
                }
            }
        }

        Dialog grid = GameCore.forgeGrid;
        int[] values = new int[2];
        values[0] = 0;
        values[1] = 0;
        if (deltaSlot != null) {
            // Capacity counts slots whose flag the item has and whose exclusion flag it lacks: two
            // such slots of 5 holding 3 give used 3 of 10.
            for (int i = 0; i < grid.slotCount; i++) {
                if ((slotFlags[i] < 0)
                        || (!deltaSlot.hasFlag(slotFlags[i]))) {
                    continue;
                }
                if ((slotExcludeFlags[i] != 0)
                        && (deltaSlot.hasFlag(slotExcludeFlags[i]))) {
                    continue;
                }
                ItemSlot held = grid.getSlot(i);
                if (held != null) {
                    values[0] += held.count;
                }
                values[1] += slotMaxCounts[i];
            }
        }
        if (values[1] == 0) {
            showMessage(GameCore.text(1159), 0, -1);
            return;
        }
        if (values[0] >= values[1]) {
            showMessage(GameCore.text(1160), 0, -1);
            return;
        }

        int max = 0;
        int itemType = deltaSlot.typeFlags;
        Dialog grid2 = GameCore.forgeGrid;
        // Free room is taken from the first slot whose flags include every bit of the item's
        // typeFlags.
        for (int i = 0; i < grid2.slotCount; i++) {
            if ((slotFlags[i] < 0)
                    || ((slotFlags[i] & itemType) != itemType)) {
                continue;
            }
            short current = 0;
            ItemSlot item = grid2.getSlot(i);
            if (item != null) {
                current = item.count;
            }
            max = slotMaxCounts[i] - current;
            break;
        }
        // Example: a slot of 10 holding 4 leaves 6, and an item with count 8 and pending 2 has 6
        // free, so up to 6 can be chosen.
        int canBuy = max;
        max = deltaSlot.count - deltaSlot.pending;
        if (canBuy > max) {
            canBuy = max;
        }
        if (canBuy > 1 && requested == -1) {
            showConfirm(GameCore.text(1161), 15, 1, canBuy, false, false);
            return;
        }

        int amount = requested == -1 ? 1 : requested;
        if (GameCore.forgeGrid.findSlotFor(deltaSlot) == -1) {
            showMessage(GameCore.text(1162), 0, -1);
        } else {
            boolean res = trade(true, GameCore.forgeGrid, deltaSlot, amount, false, targetSlot);
            if (res) {
                if (autoClose == 1) {
                    GameCore.closeMenus();
                    GameCore.net.requestForge(category, false, (byte) 0);
                }
            }
        }
    }

    /**
     * Takes deltaSlot out of the forge grid, asking how many with action 16 when it has more than
     * one.
     */
    public static void sellItem(ItemSlot deltaSlot) {
        if (deltaSlot.count > 1) {
            showConfirm(GameCore.text(1163), 16, 1, deltaSlot.count, false, false);
            return;
        }
        boolean res = trySell(false, GameCore.forgeGrid, deltaSlot, 1);
        if (res) {
            if ((category == 7) || (category == 8) || (category == 9)) {
                // In categories 7 to 9, removing a socketed item also empties every other forge
                // slot.
                if (deltaSlot.socketCount > 0) {
                    int i = 0;
                    while (i < GameCore.forgeGrid.slotCount) {
                        ItemSlot item;
                        if ((item = GameCore.forgeGrid.getSlot(i)) != null) {
                            trySell(false, GameCore.forgeGrid, item, item.count);
                        }
                        i++;
                    }
                }
            }
            if (autoClose == 1) {
                GameCore.closeMenus();
                GameCore.net.requestForge(category, false, (byte) 0);
            }
        }
    }
}
