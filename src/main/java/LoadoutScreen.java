/*
 * Runs a loadout editor with two modes. In normal mode it fills two rows of eight tagged slots
 * (cards, bag items or function indices) from three source tabs. In deck mode it fills a 16-entry
 * card deck that starts out ordered by card level. enterWithDeck resets the shared static fields
 * state, mode, tab, selectedSlot and listCursor, and either builds the deck or backs up the
 * loadout. Each frame, update reads input and changes those fields, and paint draws them. The
 * confirm menu either sends the edited deck or loadout, or copies the backup back; paintSlots
 * draws slot rows and can add a cooldown overlay through paintCooldown.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadoutScreen
{
    /**
     * Width of the cursor frame drawn in paint: 19 over a slot or list cell, 48 over a tab label
     * in MODE_TAB.
     */
    private static int selWidth = 0;
    /**
     * Index 0 to 15 into the two loadout rows, or into the deck when editing: row is selectedSlot
     * / 8 and column is selectedSlot % 8, so slot 11 is loadout[1][3].
     */
    private static int selectedSlot = 0;
    private static final byte MODE_FOCUS = 0;
    private static final byte MODE_TAB = 1;
    private static final byte MODE_LIST = 2;
    /**
     * Which part takes input: the slot rows (MODE_FOCUS), the tab labels (MODE_TAB) or the list
     * under the tabs (MODE_LIST); enterWithDeck resets it to MODE_FOCUS.
     */
    private static byte mode = 0;
    /**
     * Source tab for the list area, kept between 0 and 2; switching wraps from TAB_OPTION to
     * TAB_DECK and back.
     */
    private static int tab = 0;
    private static final int TAB_DECK = 0;
    private static final int TAB_BAG = 1;
    private static final int TAB_OPTION = 2;
    /**
     * Label text ids for the three tabs, indexed by tab and drawn left to right in paint.
     */
    private static int[] tabTextIds = { 30, 298, 230 };
    private static final int STATE_MAIN = 0;
    private static final int STATE_MENU = 1;
    private static final int STATE_DIALOG = 2;
    private static final int STATE_CARD_DETAIL = 3;
    private static final int STATE_FUNC_DETAIL = 4;
    /**
     * Overlay state; it is -1 until enterWithDeck sets STATE_MAIN, and update does nothing for -1
     * because it falls to the default case.
     */
    private static int state = -1;
    static byte pending = 0;
    /**
     * Icon ids by function index: paintSlots reads itemIds[value & 0xfffffff] for function slots,
     * and the option tab draws the icons in list order.
     */
    static final int[] itemIds = { 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 47, 52, 53 };
    /**
     * Description text id per function index, read as descTextIds[listIndices[i]]; it must be at
     * least one longer than the largest value in listIndices.
     */
    private static int[] descTextIds = {
        328, 330, 332, 334, 336, 338, 340, 342,
        344, 346, 348, 350, 352, 354, 356, 358,
        360, 362, 364
    };
    /**
     * Title text id per function index, read by the STATE_FUNC_DETAIL popup; it runs parallel to
     * descTextIds.
     */
    private static int[] titleTextIds = {
        329, 331, 333, 335, 337, 339, 341, 343,
        345, 347, 349, 351, 353, 355, 357, 359,
        361, 363, 365
    };
    /**
     * Function index shown at each list position of the option tab. This identity table makes
     * position i store index i, and paint and update skip any entry below zero.
     */
    private static int[] listIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    /**
     * True while the 16-card deck is edited instead of the loadout; it locks the tab to TAB_DECK
     * and turns off tab switching and the side arrows.
     */
    private static boolean editingDeck = false;
    /**
     * Deck under edit, 16 tagged card entries where 0 marks an empty cell; it is built only in
     * deck mode.
     */
    private static int[] deck;
    // Slot values are tagged: 0x80000000 card, 0x40000000 bag item (category << 16 | id), 0x20000000 function index.
    static int[][] loadout = new int[2][8];
    /**
     * Copy of loadout taken on entering normal mode, copied back when the menu's second entry is
     * chosen.
     */
    private static int[][] loadoutBackup = new int[2][8];
    private static int menuIndex = 0;
    /**
     * Cursor cell in the list area, at row listCursor / 8 and column listCursor % 8; in the bag
     * tab it mirrors the bag's own cursor.
     */
    private static int listCursor;
    /**
     * Confirm menu labels: index 0 commits the edit and index 1 discards it.
     */
    private static String[] menuLabels = { GameCore.text(1191), GameCore.text(1192) };
    /**
     * Created on each normal-mode entry; updateSlotQuality writes to it only once it exists.
     */
    private static Dialog dialog;

    /**
     * Runs one numbered action; cases 8 to 11 and unknown numbers do nothing. Cases 12, 13, 14 and
     * 17 change Pet.mood, ModeState.index, optionA and optionB, the same state paintSlots reads
     * when it draws function indices 12, 13, 14 and 17.
     */
    static void handleAction(int action) {
        switch (action) {
            case 0:
                GameCore.openScreen(57);
                break;
            case 1:
                GameCore.closeMenu();
                break;
            case 2:
                GameCore.openScreen(Game.LOADOUT);
                break;
            case 3:
                GameCore.switchTab(1, true);
                break;
            case 4:
                HudState.setMode(0);
                GameCore.openPanel(81);
                break;
            case 5:
                GameCore.resetSelection();
                GameCore.net.sendHudRequest((byte)2, 0, HudState.values[1]);
                GameCore.refreshView();
                break;
            case 6:
                GameCore.switchTab(0, true);
                break;
            case 7:
                HudState.setMode(2);
                GameCore.openPanel(81);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 12:
                // Mood steps 0, 1, 2 and back to 0, and the text for the new mood is shown as a
                // message.
                Pet.mood++;
                if (Pet.mood >= 3) {
                    Pet.mood = 0;
                }
                String message = "";
                switch (Pet.mood) {
                    case 0:
                        message = GameCore.text(1186);
                        break;
                    case 1:
                        message = GameCore.text(1187);
                        break;
                    case 2:
                        message = GameCore.text(1188);
                        break;
                    default:
                        break;
                }
                GameCore.showMessage(message);
                break;
            case 13:
                // The same three-step cycle as the mood, but the network cycle call runs before
                // the message is picked.
                ModeState.index++;
                if (ModeState.index >= 3) {
                    ModeState.index = 0;
                }
                GameCore.net.cycle();
                // message is the variable declared under case 12. The switch body is one scope,
                // and here it is assigned before any read.
                message = "";
                switch (ModeState.index) {
                    case 0:
                        message = GameCore.text(178);
                        break;
                    case 1:
                        message = GameCore.text(179);
                        break;
                    case 2:
                        message = GameCore.text(180);
                        break;
                    default:
                        break;
                }
                GameCore.showMessage(message);
                break;
            case 14:
                GameCore.optionA = (!GameCore.optionA);
                break;
            case 15:
                GameCore.net.sendCommand(10090);
                break;
            case 16:
                GameCore.saveGame();
                break;
            case 17:
                // Flips the option, shows the text for the new value and sends that new value.
                GameCore.optionB = (!GameCore.optionB);
                if (GameCore.optionB) {
                    GameCore.showMessage(GameCore.text(1189));
                } else {
                    GameCore.showMessage(GameCore.text(1190));
                }
                GameCore.net.sendOption(GameCore.optionB);
                break;
            case 18:
                // action is always 18 in this case, so 18 is the value passed.
                GameCore.net.select(action);
        }
    }

    /**
     * Creating an instance only resets the shared static loadout.
     */
    public LoadoutScreen() {
        initLoadout();
    }

    /**
     * Clears all 16 slots to -1 (empty), then fills the default layout. The values decode by the
     * tag comment above: 1073742825 is 0x40000000 | 1001, a bag item with category 0 and id 1001;
     * 536870918 is 0x20000000 | 6, function index 6; 536870912 is function index 0.
     */
    private static void initLoadout() {
        for (int i = 0; i < 8; i++) {
            LoadoutScreen.loadout[0][i] = -1;
            LoadoutScreen.loadout[1][i] = -1;
        }
        LoadoutScreen.loadout[0][0] = -1;
        LoadoutScreen.loadout[0][1] = 1073742825;
        LoadoutScreen.loadout[0][2] = 1073742830;
        LoadoutScreen.loadout[0][3] = 536870918;
        // Integer.MIN_VALUE is the 0x80000000 card tag, so the default card's id sits in the low
        // bits.
        LoadoutScreen.loadout[0][4] = Integer.MIN_VALUE | Card.defaultId();
        LoadoutScreen.loadout[0][5] = 536870912;
        LoadoutScreen.loadout[0][6] = 536870925;
        LoadoutScreen.loadout[0][7] = 1073771872;
        LoadoutScreen.loadout[1][0] = 536870914;
        LoadoutScreen.loadout[1][1] = 536870919;
        LoadoutScreen.loadout[1][2] = 536870916;
        LoadoutScreen.loadout[1][3] = 536870917;
        LoadoutScreen.loadout[1][4] = 536870918;
        LoadoutScreen.loadout[1][5] = 536870912;
        LoadoutScreen.loadout[1][6] = 536870926;
        LoadoutScreen.loadout[1][7] = 536870913;
    }

    /**
     * Passes fromHome true and editDeck false, so the bag bounds are reset and the loadout is
     * backed up.
     */
    public static void enter(boolean fromHome) {
        enterWithDeck(true, false);
    }
    
    /**
     * Resets the screen to the first slot in MODE_FOCUS on the deck tab, then prepares either the
     * deck or the loadout backup. It must run before update or paint, since state starts at -1 and
     * deck and dialog start null.
     */
    public static void enterWithDeck(boolean fromHome, boolean editDeck) {
        if (fromHome) {
            GameCore.bag.setBounds(4, 8, 42, 181);
            GameCore.bag.showFrame = false;
        }
        setState(STATE_MAIN);
        selectedSlot = 0;
        mode = MODE_FOCUS;
        tab = TAB_DECK;
        listCursor = 0;
        selWidth = 19;
        if (editDeck) {
            deck = new int[16];
            tab = TAB_DECK;
            editingDeck = true;
            // Each unlocked, usable card with a level of at most 16 goes to cell level - 1, so a
            // level-3 card lands in cell 2. When two cards share a level the later one in
            // Card.cards wins, and cells left unfilled stay 0.
            for (int i = 0; i < Card.cards.size(); i++) {
                Card card = (Card) Card.cards.elementAt(i);
                if (card != null && !card.isLocked() && card.isUsable() && card.level() <= deck.length) {
                    deck[card.level() - 1] = 0x80000000 | card.id;
                }
            }
        } else {
            editingDeck = false;
            // The backup is copied element by element, so later edits to loadout leave it intact;
            // the cancel path in STATE_MENU restores from it.
            for (int i = 0; i < 8; i++) {
                loadoutBackup[0][i] = loadout[0][i];
                loadoutBackup[1][i] = loadout[1][i];
            }
            LoadoutScreen.dialog = new Dialog(0, 16, 0);
            LoadoutScreen.dialog.setBounds(4, 8, 43, 167);
        }
    }

    /**
     * Every state change asks for a redraw by setting GameCore.redraw to 3.
     */
    private static void setState(int state) {
        LoadoutScreen.state = state;
        GameCore.redraw = 3;
    }

    /**
     * Draws the frame, the top slot area (deck grid or two loadout rows), the list area for the
     * current tab, the tab labels, the cursors, the focused slot's name, the info line and any
     * overlay for state. It only reads the shared fields; update is what changes them.
     */
    public static void paint(Graphics g) {
        if (editingDeck) {
            // Keeps the tab on TAB_DECK for the whole deck edit.
            tab = TAB_DECK;
            Painter.drawHeader(g, -1, 38, GameCore.text(1193));
        } else {
            Painter.drawHeader(g, -1, 38, GameCore.rawText(1193));
        }
        // Sheet frame 52 + tab gives one frame per tab, 52 to 54.
        GameCore.sheet.draw(g, 52 + tab, 0, 157, 0);
        GameCore.sheet.draw(g, 4, 0, 0, 0);
        GameCore.sheet.draw(g, 6, 240 - GameCore.sheet.width(6) >> 1, 51, 0);
        TextDraw.setStyle(g, 16773329, 16773329, -1);
        GameCore.sheet.draw(g, 6, 240 - GameCore.sheet.width(6) >> 1, 136, 0);
        if (editingDeck) {
            // 16 deck cells in two rows of eight: cell i sits at x = 45 + (i % 8) * 19 and y = 79
            // or 98, so cell 9 is at (64, 98). Cells holding 0 lack the card tag and show only
            // their number.
            Painter.drawGrid(g, 44, 79, 0, 2, 8, -1);
            for (int i = 0; i < deck.length; i++) {
                int y = 79;
                if (i < 8) {
                    y = 79;
                } else {
                    y = 98;
                }
                int x = 45 + ((i % 8) % 10) * 19;
                if ((deck[i] & 0x80000000) != 0) {
                    int id = deck[i] & 0xfffffff;
                    Card card = Card.find(id);
                    if (card != null) {
                        card.draw(g, x + 1, y + 2, false);
                    }
                }
                TextDraw.setFont(2);
                TextDraw.drawString(g, (i + 1) + "", x, y, 0);
                TextDraw.setFont(1);
            }
        } else {
            // The two loadout rows use the same y values, 79 and 98, as the deck grid, so both
            // modes share one cursor layout; the cooldown overlay is off here.
            paintSlots(g, loadout[0], (byte) 0, 45, 79, 19, null, 0, 0, false);
            paintSlots(g, loadout[1], (byte) 1, 45, 98, 19, null, 0, 0, false);
        }
        if (tab == TAB_BAG) {
            GameCore.bag.setBounds(4, 8, 42, 181);
            GameCore.bag.paint(g);
        } else {
            int end = 0;
            // List area: a grid of 4 rows by 8 cells at (42, 181), where icon i goes to column i %
            // 8 and row i / 8.
            Painter.drawGrid(g, 42, 181, 0, 4, 8, -1);
            if (tab == TAB_DECK) {
                if (Card.inventory() != null) {
                    for (int i = 0; i < Card.inventory().size(); i++) {
                        Card card = (Card) Card.inventory().elementAt(i);
                        if (card != null) {
                            GameCore.drawIcon(ImageBank.load(25), g, card.icon, 43 + (i % 8) * 19 + 1, 182 + (i / 8) * 19 + 1, 0);
                        }
                    }
                }
            } else {
                // In this branch tab is TAB_OPTION. Paging only runs when listIndices has 32 or
                // more entries; with the 19 entries here start stays 0 and all 19 icons are drawn.
                int start = 0;
                if (tab == TAB_OPTION) {
                    int page = listCursor / 8;
                    start = 0;
                    end = listIndices.length;
                    if (listIndices.length / 8 > 3) {
                        // Shift binds looser than minus, so this is (page - 1) << 3: with 40
                        // entries and listCursor 20, page is 2, start is 8 and end is 40.
                        start = page - 1 << 3;
                        end = start + 32;
                        if (start < 0) {
                            start = 0;
                        }
                        if (end > listIndices.length) {
                            end = listIndices.length;
                        }
                        if (page == 0) {
                            start = 0;
                            end = 32;
                        } else if (page >= 4) {
                            // From page 4 on, the window starts two rows before the last full row;
                            // with 40 entries that is row 3, start 24.
                            start = (listIndices.length / 8 - 2) << 3;
                        }
                    }
                }
                for (int i = start; i < end; i++) {
                    // Icons are placed relative to start, so the first entry shown always fills
                    // the top-left cell.
                    GameCore.drawIcon(ImageBank.load(25), g, itemIds[i], 43 + ((i - start) % 8) * 19 + 1, 182 + ((i - start) / 8) * 19 + 1, 0);
                }
            }
        }
        // The selected tab's label gets the highlighted style; the labels are drawn at x 73, 121
        // and 169.
        for (int i = 0; i < 3; i++) {
            if (i == tab) {
                TextDraw.setStyle(g, -9080, -13032703, 4);
            } else {
                TextDraw.setStyle(g, 6902561, -13032703, -1);
            }
            TextDraw.drawString(g, GameCore.textFor(0, tabTextIds[i]), 73 + i * 48, 164, 1);
        }
        TextDraw.setStyle(g, 16179625, -13032703, -1);
        TextDraw.drawString(g, GameCore.text(1195), 120, 123, 1);
        // Outside MODE_FOCUS the slot under edit gets a fixed cursor and the other 15 slots are
        // filled over; in MODE_FOCUS the list area is filled over instead.
        if (mode != MODE_FOCUS) {
            GameCore.drawCursor(g, 46 + (selectedSlot % 8) * 19 + 1 - 3, 80 + (selectedSlot / 8) * 19 + 1 - 2, 19, 19, false);
            for (int i = 0; i < 16; i++) {
                if (i != selectedSlot) {
                    GameCanvas.fill(g, 46 + (i % 8) * 19, 80 + (i / 8) * 19 + 1, 16, 16);
                }
            }
        } else {
            GameCanvas.fill(g, 40, 180, 155, 80);
        }
        GameCore.sheet.draw(g, 90, 0, 0, 0);
        TextDraw.setStyle(g, -597591, -13032703, 4);
        TextDraw.drawString(g, GameCore.text(703), 120, 320 - GameCore.sheet.height(90) / 2, 3);
        if (tab != TAB_BAG) {
            // The scroll bar position is the cursor's row, listCursor / 8, out of 4 rows.
            Painter.drawScrollBar(g, 197, 181, 9, 79, listCursor / 8, 4, 4);
        }
        TextDraw.setStyle(g, 16179625, 16179625, -1);
        if (mode == MODE_FOCUS) {
            String desc = "";
            // Tagged slot under the focus; in deck mode the deck entry replaces it. Both -1 and 0
            // mean empty and show no name.
            int loadoutId = loadout[selectedSlot / 8][selectedSlot % 8];
            if (editingDeck) {
                loadoutId = deck[selectedSlot];
            }
            if (loadoutId != -1 && loadoutId != 0) {
                if ((loadoutId & 0x80000000) != 0) {
                    int cardId = loadoutId & 0xfffffff;
                    Card card = Card.find(cardId);
                    if (card != null) {
                        desc = card.name;
                    }
                } else if ((loadoutId & 0x40000000) != 0) {
                    // Bag item: bits 16 to 27 give the category and the low 16 bits give the item
                    // id. The category slot is used if it still holds that id, otherwise the bag
                    // is searched by id, so an item that moved still resolves.
                    int cat = (loadoutId >> 16) & 0xfff;
                    int itemId = loadoutId & 0xffff;
                    ItemSlot slot = GameCore.bag.getSlot(cat);
                    if (slot == null || itemId != slot.id) {
                        slot = GameCore.bag.findGoodsById(itemId);
                    }
                    if (slot != null) {
                        desc = slot.name;
                    }
                } else if ((loadoutId & 0x20000000) != 0) {
                    int index = loadoutId & 0xfffffff;
                    // Function index: the low 28 bits, used only when it is in range of
                    // listIndices.
                    if (index < listIndices.length && listIndices[index] >= 0) {
                        desc = GameCore.textFor(0, descTextIds[listIndices[index]]);
                    }
                }
                TextDraw.drawString(g, desc, 120, 56, 1);
            }
        }
        // Info line for the list cursor: the card name in the deck tab, the dialog's detail text
        // in the bag tab, or the function description in the option tab.
        String info = "";
        switch (tab) {
            case TAB_DECK:
                if (Card.inventory() != null && listCursor < Card.inventory().size()) {
                    Card card = (Card) Card.inventory().elementAt(listCursor);
                    if (card != null && card.name != null) {
                        info = card.name;
                    }
                }
                break;
            case TAB_BAG:
                info = Dialog.detailText;
                break;
            case TAB_OPTION:
                if (listCursor < listIndices.length && listIndices[listCursor] >= 0) {
                    info = GameCore.textFor(0, descTextIds[listIndices[listCursor]]);
                }
                break;
            default:
                break;
        }
        Painter.drawText(g, info, TextDraw.textWidth(info), 28, 142, 182, 20);
        // The arrows appear only when tab switching is allowed.
        if (!editingDeck) {
            GameCore.leftArrow.reset();
            GameCore.leftArrow.draw(g, 25, 160, 0);
            GameCore.rightArrow.reset();
            GameCore.rightArrow.draw(g, 196, 160, 0);
        }
        // The moving cursor uses the position that update stored through GameCore.setCursor, with
        // width selWidth.
        GameCore.drawCursor(g, GameCore.cursorX, GameCore.cursorY, selWidth, 19);
        switch (state) {
            case STATE_MAIN:
            default:
                break;
            case STATE_MENU:
                Painter.drawMenu(g, GameCore.text(1198), menuLabels, menuIndex, 135, true, GameCore.text(232), true);
                break;
            case STATE_DIALOG:
                Dialog.drawPopup(g, 0, 0, -1, true);
                break;
            // Card detail: the card comes from the focused slot (or deck cell) in MODE_FOCUS, or
            // from the inventory cursor in the deck tab's list; otherwise id stays 0.
            case STATE_CARD_DETAIL:
                {
                    Painter.drawBox(g, 40, 54, 160, 212, false, null, true);
                    int id = 0;
                    if (mode == MODE_FOCUS) {
                        id = loadout[selectedSlot / 8][selectedSlot % 8] & 0xfffffff;
                        if (editingDeck) {
                            id = deck[selectedSlot] & 0xfffffff;
                        }
                    } else if (mode == MODE_LIST && tab == TAB_DECK) {
                        id = ((Card)Card.inventory().elementAt(listCursor)).id;
                    }
                    Card card = Card.find(id);
                    // While the card has no description, a placeholder text shows and the text is
                    // requested from the network; this repeats on every paint until the
                    // description is set.
                    String description = GameCore.text(537);
                    if (card.description != null) {
                        description = card.description;
                    } else {
                        GameCore.net.requestCardText(0, card.id);
                    }
                    TextDraw.setStyle(g, -597591, -13032703, 4);
                    Painter.drawText(g, description, TextMeasure.height(description, 150), 45, 59, 150, 202, 0, 15, 16, false);
                    break;
                }
            case STATE_FUNC_DETAIL:
                {
                    Painter.drawBox(g, 40, 80, 160, 160, false, null, true);
                    int idx = 0;
                    // The function index comes from the focused slot's low bits in MODE_FOCUS, or
                    // from listIndices in the option list, and it indexes titleTextIds.
                    if (mode == MODE_FOCUS) {
                        idx = loadout[selectedSlot / 8][selectedSlot % 8] & 0xfffffff;
                    } else if (mode == MODE_LIST && tab == TAB_OPTION) {
                        idx = listIndices[listCursor];
                    }
                    String title = GameCore.textFor(0, titleTextIds[idx]);
                    TextDraw.setStyle(g, -597591, -13032703, 4);
                    Painter.drawText(g, title, TextMeasure.height(title, 140), 50, 90, 150, 140, 0, 11, 16, false);
                    break;
                }
        }
    }

    /**
     * Handles one frame of input for the current state. Overlay states only wait for a close key,
     * while STATE_MAIN routes keys by mode. Each branch that changes what is shown sets redraw or
     * calls setState.
     */
    public static void update() {
        switch (state) {
            case STATE_MENU:
                {
                    int stride = 1;
                    int labelCount = menuLabels.length;
                    int total = labelCount * stride;
                    // lastIndex is the last menu index. With 2 labels, up from 0 wraps to 1 and down
                    // from 1 wraps to 0.
                    int lastIndex = total - stride;
                    if (GameCore.pressed(16384)) {
                        menuIndex = menuIndex - 1 < 0 ? lastIndex : menuIndex - 1;
                    }
                    if (GameCore.pressed(32768)) {
                        menuIndex = menuIndex + 1 > lastIndex ? 0 : menuIndex + 1;
                    }
                    // Confirm: entry 0 commits, sending the deck after Card.reset in deck mode or
                    // applying and sending the loadout otherwise. Entry 1 restores the loadout
                    // from the backup (the deck has none) and forces a redraw. Either way the
                    // submenu closes.
                    if (GameCore.pressed(196608)) {
                        if (menuIndex == 0) {
                            if (editingDeck) {
                                Card.reset();
                                GameCore.net.sendDeck(deck);
                            } else {
                                GameCore.applyLoadout();
                                GameCore.net.sendLoadout(loadout);
                            }
                            GameCore.closeSubmenu();
                        } else {
                            if (!editingDeck) {
                                for (int i = 0; i < 8; i++) {
                                    loadout[0][i] = loadoutBackup[0][i];
                                    loadout[1][i] = loadoutBackup[1][i];
                                }
                            }
                            GameCore.redraw = 3;
                            GameCore.closeSubmenu();
                        }
                    } else if (GameCore.pressed(262144)) {
                        menuIndex = 0;
                        LoadoutScreen.setState(STATE_MAIN);
                    }
                }
                break;
            case STATE_DIALOG:
                // The popup scrolls each frame, and either close key returns to the main state.
                Dialog.scrollPopup(false);
                if (GameCore.pressed(262144) || GameCore.pressed(196608)) {
                    setState(STATE_MAIN);
                }
                break;
            case STATE_CARD_DETAIL:
            case STATE_FUNC_DETAIL:
                if (GameCore.pressed(262144) || GameCore.pressed(196608)) {
                    setState(STATE_MAIN);
                }
                break;
            case STATE_MAIN:
                // Tab switching works from any mode and resets the list cursor to the first cell;
                // it is not available during deck edits.
                if (GameCore.pressed(2048) && !editingDeck) {
                    listCursor = 0;
                    tab = --tab < 0 ? TAB_OPTION : tab;
                    GameCore.redraw = 3;
                } else if (GameCore.pressed(1024) && !editingDeck) {
                    listCursor = 0;
                    tab = ++tab > TAB_OPTION ? TAB_DECK : tab;
                    GameCore.redraw = 3;
                } else if (GameCore.pressed(1)) {
                    if (editingDeck) {
                        tab = TAB_DECK;
                    }
                    if (mode == MODE_FOCUS) {
                        int loadoutId = loadout[selectedSlot / 8][selectedSlot % 8];
                        if (editingDeck) {
                            loadoutId = deck[selectedSlot];
                        }
                        if (loadoutId != -1 && loadoutId != 0) {
                            if ((loadoutId & 0x80000000) != 0) {
                                int cardId = loadoutId & 0xfffffff;
                                Card card = Card.find(cardId);
                                if (card != null) {
                                    setState(STATE_CARD_DETAIL);
                                }
                            } else if ((loadoutId & 0x40000000) != 0) {
                                int cat = (loadoutId >> 16) & 0xfff;
                                int itemId = loadoutId & 0xffff;
                                ItemSlot slot = GameCore.bag.getSlot(cat);
                                if (slot == null || itemId != slot.id) {
                                    slot = GameCore.bag.findGoodsById(itemId);
                                }
                                // selectedGoods is set even when the lookup finds nothing (null),
                                // and the popup opens only for a slot that was found.
                                Dialog.selectedGoods = slot;
                                if (slot != null) {
                                    Dialog.openDialog(false, null, null);
                                    setState(STATE_DIALOG);
                                }
                            } else if ((loadoutId & 0x20000000) != 0) {
                                setState(STATE_FUNC_DETAIL);
                            }
                        }
                    } else if (mode == MODE_LIST && tab == TAB_BAG) {
                        if (Dialog.selectedGoods != null) {
                            Dialog.openDialog(false, null, null);
                            setState(STATE_DIALOG);
                        }
                    } else if (mode == MODE_LIST && tab == TAB_DECK) {
                        if (Card.inventory() != null && listCursor < Card.inventory().size()) {
                            Card card = (Card) Card.inventory().elementAt(listCursor);
                            if (card != null) {
                                setState(STATE_CARD_DETAIL);
                            }
                        }
                    } else if (mode == MODE_LIST && tab == TAB_OPTION && listCursor < listIndices.length) {
                        setState(STATE_FUNC_DETAIL);
                    }
                    break;
                }
                if (mode == MODE_FOCUS) {
                    selWidth = 19;
                    // Left and right move by one, clamped to 0..15, so they cross from slot 7 to
                    // 8; the other pair moves a row of 8 only when the target is in range.
                    if (GameCore.pressed(4096)) {
                        selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
                    } else if (GameCore.pressed(8192)) {
                        selectedSlot = ++selectedSlot >= 16 ? 15 : selectedSlot;
                    } else if (GameCore.pressed(16384)) {
                        if (selectedSlot - 8 >= 0) {
                            selectedSlot -= 8;
                        }
                    } else if (GameCore.pressed(32768)) {
                        if (selectedSlot + 8 < 16) {
                            selectedSlot += 8;
                        }
                    } else if (GameCore.pressed(65536)) {
                        // 65536 moves input down a level: straight to the card list in deck mode,
                        // to the tab labels otherwise.
                        if (editingDeck) {
                            mode = MODE_LIST;
                        } else {
                            mode = MODE_TAB;
                        }
                        GameCore.redraw = 3;
                    } else if (GameCore.pressed(262144)) {
                        GameCore.redraw = 3;
                        setState(STATE_MENU);
                        menuIndex = 0;
                    }
                    // The cursor sits 2 pixels left of and 1 above the cell, so slot 9 gives (63,
                    // 98).
                    GameCore.setCursor(46 + (selectedSlot % 8) * 19 + 1 - 3, 80 + (selectedSlot / 8) * 19 + 1 - 2);
                } else if (mode == MODE_TAB) {
                    // The tab cursor is 48 wide and its x works out to 49 + 47 * tab, so tab 1
                    // gives 96.
                    selWidth = 48;
                    if (GameCore.pressed(4096)) {
                        tab = --tab < 0 ? TAB_OPTION : tab;
                        GameCore.redraw = 3;
                    } else if (GameCore.pressed(8192)) {
                        tab = ++tab > TAB_OPTION ? TAB_DECK : tab;
                        GameCore.redraw = 3;
                    } else if (GameCore.pressed(32768)) {
                        mode = MODE_LIST;
                        listCursor = 0;
                        // The bag keeps its own cursor; updateCursor syncs it, and the break skips
                        // setting the tab cursor.
                        if (tab == TAB_BAG) {
                            GameCore.bag.updateCursor();
                            selWidth = 19;
                            break;
                        }
                    } else if (GameCore.pressed(262144)) {
                        // Leaving the tab labels copies selectedSlot into listCursor.
                        mode = MODE_FOCUS;
                        listCursor = selectedSlot;
                        GameCore.redraw = 3;
                        break;
                    }
                    GameCore.setCursor(73 - tab - (selWidth >> 1) + tab * 48, 159);
                } else if (mode == MODE_LIST) {
                    selWidth = 19;
                    // Moving up from the first list row returns to the previous level instead of
                    // moving the cursor.
                    if (GameCore.pressed(16384) && listCursor < 8) {
                        if (editingDeck) {
                            mode = MODE_FOCUS;
                        } else {
                            mode = MODE_TAB;
                        }
                        GameCore.redraw = 3;
                        break;
                    } else if (GameCore.pressed(65536)) {
                        boolean ok = false;
                        if (tab == TAB_BAG) {
                            ItemSlot slot = GameCore.bag.getSlot(listCursor);
                            if (slot != null) {
                                // Items with flag 1 or 128 are refused with a toast, and the slot
                                // is left unchanged.
                                if (slot.hasFlag((short) 1) || slot.hasFlag((short) 128)) {
                                    GameCore.showToast(GameCore.text(1196));
                                    break;
                                }
                                // Packs the bag item with its slot number as the category: slot 3
                                // holding id 1001 gives 0x40000000 | 3 << 16 | 1001. Readers later
                                // mask the category to 12 bits and the id to 16 bits.
                                loadout[selectedSlot / 8][selectedSlot % 8] = 0x40000000 | (slot.slot << 16) | slot.id;
                                ok = true;
                            }
                        } else if (tab == TAB_DECK) {
                            if (listCursor >= 0 && Card.inventory() != null && listCursor < Card.inventory().size()) {
                                Card card = (Card) Card.inventory().elementAt(listCursor);
                                if (card != null) {
                                    if (editingDeck) {
                                        ok = false;
                                        // Card 3001 and locked cards cannot go into the deck; a
                                        // toast is shown instead.
                                        if (card.id == 3001 || card.isLocked()) {
                                            GameCore.showToast(GameCore.text(1197));
                                            break;
                                        } else {
                                            ok = true;
                                            deck[selectedSlot] = 0x80000000 | card.id;
                                            // Each card appears at most once in the deck: any
                                            // other cell holding the same tagged value is cleared
                                            // to 0, so placing a card moves it.
                                            for (int i = 0; i < deck.length; i++) {
                                                if (i != selectedSlot && deck[i] == deck[selectedSlot]) {
                                                    deck[i] = 0;
                                                }
                                            }
                                        }
                                    } else {
                                        ok = true;
                                        loadout[selectedSlot / 8][selectedSlot % 8] = 0x80000000 | card.id;
                                    }
                                }
                            }
                        } else if (tab == TAB_OPTION) {
                            if (listCursor >= 0 && listCursor < listIndices.length && listIndices[listCursor] >= 0) {
                                ok = true;
                                // Function slots store the function index from listIndices, not
                                // the list position.
                                loadout[selectedSlot / 8][selectedSlot % 8] = 0x20000000 | listIndices[listCursor];
                            }
                        }
                        // On success, input returns to the slot rows; otherwise the frame carries
                        // on into the cursor movement below.
                        if (ok) {
                            mode = MODE_FOCUS;
                            listCursor = selectedSlot;
                            GameCore.redraw = 3;
                            break;
                        }
                    } else if (GameCore.pressed(262144)) {
                        mode = MODE_FOCUS;
                        listCursor = selectedSlot;
                        GameCore.redraw = 3;
                        break;
                    }
                    // The bag moves its own cursor and listCursor copies it.
                    if (tab == TAB_BAG) {
                        GameCore.bag.moveCursor();
                        listCursor = GameCore.bag.cursor;
                    } else {
                        // The cursor range is the 32 cells of the 4-row grid, or the paged length
                        // when listIndices has 32 or more entries; the cursor can point past the
                        // last real entry.
                        int maxCursor = 32;
                        if (tab == TAB_OPTION) {
                            if (listIndices.length / 8 > 3) {
                                maxCursor = (listIndices.length / 8 + 1) << 3;
                            }
                        }
                        if (GameCore.pressed(16384)) {
                            if ((listCursor -= 8) < 0) {
                                listCursor = 0;
                            }
                        } else if (GameCore.pressed(32768)) {
                            GameCore.redraw = 3;
                            // A move down that would leave the range is undone, so the cursor
                            // stays in place rather than clamping.
                            if ((listCursor += 8) >= maxCursor) {
                                listCursor -= 8;
                            }
                        } else if (GameCore.pressed(4096)) {
                            if (--listCursor < 0) {
                                listCursor = 0;
                            }
                        } else if (GameCore.pressed(8192)) {
                            if (++listCursor >= maxCursor) {
                                listCursor = maxCursor - 1;
                            }
                        }
                        // actual is the cell used to place the cursor; it only shifts when option
                        // paging is active and the cursor is at 16 or beyond.
                        int actual = listCursor;
                        if (tab == TAB_OPTION && listIndices.length / 8 > 3) {
                            if (listCursor >= 16) {
                                int base = listCursor / maxCursor;
                                actual += (base - 1 << 3);
                            }
                        }
                        GameCore.setCursor(43 + (actual % 8) * 19 + 1 - 3, 182 + (actual / 8) * 19 + 1 - 2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one row of eight tagged slots at height y, skipping -1 slots, then the numbers 1 to 8
     * over the cells; the row picks sheet frame 12 or 13. For each slot it collects a cooldown
     * length and start, and draws the overlay with paintCooldown only when showCooldown is true.
     */
    public static void paintSlots(Graphics g, int[] slots, byte row, int x, int y, int px, int[][] players, int cx, int cy, boolean showCooldown) {
        long now = GameCore.now();
        GameCore.sheet.draw(g, row + 12, 120, y, 0);
        for (int i = 0; i < 8; i++) {
            if (slots[i] != -1) {
                g.setColor(16777215);
                long maxCD = 0;
                long cooldownStart = 0;
                if ((slots[i] & 0x80000000) != 0) {
                    int id = slots[i] & 0xfffffff;
                    Card card = Card.find(id);
                    if (card != null) {
                        // Cells are 19 pixels apart, starting at x 46.
                        card.draw(g, 45 + i * 19 + 1, y + 2, false);
                        if (card.hasCooldown()) {
                            maxCD = card.cooldownTotal;
                            cooldownStart = card.cooldownStart;
                        }
                    }
                } else if ((slots[i] & 0x40000000) != 0) {
                    int cat = (slots[i] >> 16) & 0xfff;
                    int itemId = slots[i] & 0xffff;
                    ItemSlot slot = GameCore.bag.getSlot(cat);
                    if (slot == null || itemId != slot.id) {
                        slot = GameCore.bag.findGoodsById(itemId);
                    }
                    if (slot != null) {
                        boolean showCount = true;
                        // Goods of kind 1 are drawn without a count; other goods show the bag's
                        // total count for the id.
                        if (slot.kind == 1) {
                            showCount = false;
                        }
                        slot.draw(g, 45 + i * 19 + 1, y + 2, GameCore.bag.countGoodsById(itemId), false, showCount);
                        maxCD = slot.cooldown;
                        cooldownStart = slot.useTime;
                    }
                } else if ((slots[i] & 0x20000000) != 0) {
                    GameCore.drawIcon(ImageBank.load(25), g, itemIds[slots[i] & 0xfffffff], 45 + i * 19 + 1, y + 2, 0);
                    // Function indices 14 and 17 show a full cooldown while their option flag is
                    // off: a length of 100000 started now stays fully shaded.
                    if (((slots[i] & 0xfffffff) == 14 && !GameCore.optionA) || ((slots[i] & 0xfffffff) == 17 && !GameCore.optionB)) {
                        maxCD = 100000L;
                        cooldownStart = now;
                    } else if ((slots[i] & 0xfffffff) == 12) {
                        // Index 12 shows Pet.mood: mood 0 gives no shade, mood 1 half (length 4,
                        // started 2 ago), mood 2 full. Index 13 below maps ModeState.index the
                        // other way round.
                        switch (Pet.mood) {
                            case 0:
                                maxCD = 0;
                                cooldownStart = now;
                                break;
                            case 1:
                                maxCD = 4;
                                cooldownStart = now - 2;
                                break;
                            case 2:
                                maxCD = 100000L;
                                cooldownStart = now;
                                break;
                            default:
                                break;
                        }
                    } else if ((slots[i] & 0xfffffff) == 13) {
                        switch (ModeState.index) {
                            case 0:
                                maxCD = 100000L;
                                cooldownStart = now;
                                break;
                            case 1:
                                maxCD = 4;
                                cooldownStart = now - 2;
                                break;
                            case 2:
                                maxCD = 0;
                                cooldownStart = now;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The overlay is drawn only when showCooldown is true. paint passes false, so this
                // screen shows no cooldown shading.
                if (showCooldown) {
                    paintCooldown(g, 45 + i * 19 + 1, y + 2, now, cooldownStart, maxCD);
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            TextDraw.setFont(2);
            TextDraw.drawString(g, (i + 1) + "", 45 + (i % 10) * 19, y, 0);
            TextDraw.setFont(1);
        }
    }

    /**
     * Shades the bottom part of an 18-pixel cell in proportion to the time left, drawing every
     * other line. Nothing is drawn for a zero or negative length, or once the elapsed time exceeds
     * the length.
     */
    public static void paintCooldown(Graphics g, int x, int y, long now, long start, long cooldown) {
        if (cooldown <= 0) {
            return;
        }
        int elapsed = (int)(now - start);
        if (elapsed > cooldown) {
            return;
        }
        // Number of shaded lines: a length of 4 with 2 elapsed gives 18 * 2 / 4 = 9. At elapsed 0
        // it is 18, and when elapsed equals the length it is 0 and the method returns.
        int cooling = (int)(18L * (cooldown - elapsed) / cooldown);
        if (cooling <= 0 || cooling > 18) {
            return;
        }
        for (int row = 0; row < cooling; row++) {
            // Lines are drawn where row - cooling is even. For 9 that is rows 1, 3, 5 and 7 of a
            // block starting 9 pixels down the cell; for 18 it is rows 0, 2 and so on up to 16.
            if ((row - cooling) % 2 == 0) {
                GameCanvas.fill(g, x, y + (18 - cooling) + row, 18, 1);
            }
        }
    }

    /**
     * Sets the quality of the dialog's copy of the goods to the bag's count for that id. It does
     * nothing before a dialog exists or when the dialog lacks the id, and it returns true in every
     * case.
     */
    public static boolean updateSlotQuality(int uid) {
        if (dialog != null) {
            // The count is narrowed to short, so counts above 32767 wrap.
            short quality = (short)GameCore.bag.countGoodsById(uid);
            ItemSlot slot = dialog.findGoodsById(uid);
            if (slot != null) {
                slot.quality = quality;
            }
        }
        return true;
    }
}
