/*
 * Runs a pet-team screen as one integer state machine: update reads key presses each tick and
 * moves between states, and paint draws whatever the current state shows. The states cover the
 * three-slot team view with its action menus and confirmation dialog, a creation form (option,
 * toggle, name) with a live preview pet, a category picker that sends the creation request, and a
 * server list that opens a connection. All state is static and shared with GameCanvas. The pending
 * flag guards one-shot network requests, and redrawState 3 makes the paint routines rebuild the
 * cached background in GameCanvas.buffer before copying it to the screen. Every state change in
 * update goes through setState, which also drops the preview and forces that rebuild.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pet slot screen.
 *
 * Manages the 3-slot team display with stat panels,
 * pet creation with option, toggle and name selection,
 * server list browsing, and the category picker.
 */
public final class PetBattleScreen {

    // ---- Cross-screen references ----
    public static boolean pending;
    /**
     * Slot chosen when an occupied slot is confirmed in state 0. States 6, 7 and 18 act on
     * slots[savedSlot], and resetState(true) moves slotCursor back to it.
     */
    public static int savedSlot;

    // ---- Battle screen state ----
    public static boolean showSlots;

    // ---- Pet creation choices ----
    private static byte selectedToggle;
    /**
     * Highlighted option label in the creation form, kept in 0..2 and moved in step with level, so
     * the two stay equal after state 9 resets both to 0.
     */
    private static byte selectedOption;

    // ---- Menu cursors ----
    private static int cursor;
    /**
     * Highlighted team slot, 0..2 with wraparound. It picks the slot whose stats paintSlots shows,
     * the slot acted on by the state 10 dialog, and the slot index sent by sendCreatePet.
     */
    private static int slotCursor;

    // ---- Per-slot state flags ----
    static byte[] slotStates = { 1, 1, 1 };
    /**
     * Focused row of the creation form: 1 is the option row, 2 the toggle row, 3 the name field.
     * Key masks 16388 and 33024 clamp it to 1..3 without wrapping.
     */
    private static int menuLevel = 1;
    /**
     * Server last passed to connectToServer; its host and port build GameCanvas.serverUrl.
     */
    public static ServerInfo currentServer;

    // ---- Pet slot entities (3 teammates) ----
    public static Pet[] slots = { new Pet(), new Pet(), new Pet() };
    public static int[] slotIds = { -1, -1, -1 };
    public static int mode;
    /**
     * Creature id used by buildPreview and sent as the level argument of sendCreatePet, kept in
     * 0..2.
     */
    private static int level;
    /**
     * Name typed for the new pet, or null when none is accepted. It is set back to null when
     * validation fails, on cancel, and right after sendCreatePet.
     */
    static String inputName;

    // ---- Main state machine ----
    private static int state;
    /**
     * Menu entries for an occupied slot. Its three entries match cursor cases 0, 1 and 2 in state
     * 1.
     */
    private static int[] menuItemsA;
    /**
     * Two-entry menu for an empty slot, handled in state 9.
     */
    private static int[] menuItemsB;

    // ---- Cross-screen references ----
    private static String lastMessage;

    // ---- Pet creation screen ----
    private static Pet previewPet;

    // ---- Type display colors (RGB) ----
    private static int[] typeColors;
    /**
     * Label ids parallel to typeColors, both indexed by ServerInfo.status in paintServerList, so a
     * status outside 0..3 has no entry.
     */
    private static int[] typeLabelIds;

    // ---- Server list screen ----
    static int listIndex;

    // ---- Category picker ----
    public static byte selectedCategory;
    /**
     * Screen rectangles of the category icons as x, y, width, height. Allocated on the first
     * picker paint with the category count at that time, and rewritten each paint.
     */
    private static int[][] categoryRects;

    // ---- Connection state ----
    public static boolean connecting;
    /**
     * Group id of the server last passed to connectToServer.
     */
    public static int currentGroup;
    public static ServerInfo pendingServer;
    public static boolean useAltRoute;

    public PetBattleScreen() {
        int[][] buttonRects = { { 23, 47, 192, 19, 9919524, 9919524 }, { 23, 97, 192, 19, 9919524, 9919524 } };
        int[][] panelRects = { { 30, 62, 57, 106, 16577506, 11637914 }, { 91, 62, 57, 106, 16577506, 11637914 },
                { 152, 62, 57, 106, 16577506, 11637914 }, { 38, 181, 161, 18, 16577506, 14145495 },
                { 38, 204, 161, 18, 16577506, 14145495 }, { 38, 227, 161, 18, 16577506, 14145495 },
                { 38, 251, 161, 18, 16577506, 14145495 } };
        int[][] optionRects = { { 75, 150, 90, 25, 16642254, 16642254 }, { 75, 175, 90, 25, 16642254, 16642254 },
                { 75, 200, 90, 25, 16642254, 16642254 } };
    }

    static {
        int[] panelParams = { 15, 10, 1, 15, 15, 15 };
        showSlots = false;
        int[] iconIds = { 37, 27, 38 };
        int[] tabIds = { 26, 38 };
        String[] emptyLabels = { GameCanvas.text(0, 29), GameCanvas.text(0, 29), GameCanvas.text(0, 29) };
        int[] labelOffsets = { 43, 43, 43 };
        mode = 0;
        state = 0;
        menuItemsA = new int[] { 147, 148, 149 };
        menuItemsB = new int[] { 144, 149 };
        lastMessage = "";
        // Text colors for server status, indexed by the same status value as typeLabelIds.
        typeColors = new int[] { 0xA50000, 16750080, 48401, 16711926 };
        typeLabelIds = new int[] { 278, 279, 280, 281 };
        listIndex = 0;
        pendingServer = null;
        useAltRoute = false;
    }

    // ======================== State ========================

    public static void resetState(boolean keepFirst) {
        // Clears the scene, overlay, particles and both pending event queues, so nothing from the
        // previous screen stays queued or drawn.
        GameCanvas.sceneActive = false;
        Overlay.visible = false;
        Scene.clearActors();
        Scene.clearEffects();
        GameCanvas.pendingEvents.removeAllElements();
        EventQueue.events.removeAllElements();
        Particles.clear();
        // Only with keepFirst does the cursor return to the saved slot and screen flow 0 start
        // again; otherwise only the clearing happens.
        if (keepFirst) {
            slotCursor = savedSlot;
            ScreenFlow.enter(0);
        }
    }

    /**
     * Any state other than 5 drops the creation preview, so it is rebuilt from the current choices
     * by buildPreview on the next entry. Setting redrawState to 3 makes the next paint rebuild
     * the cached background in GameCanvas.buffer.
     */
    public static void setState(int newState) {
        state = newState;
        if (newState != 5) {
            previewPet = null;
        }
        GameCanvas.redrawState = 3;
    }

    /** Opens the pet editor for the given slot's pet. */
    public static void openSlotEditor(Pet src, int slotIndex) {
        // The id goes into the editor scratch data before any request is sent. Then the pet is
        // registered as an active entity and as the edited entity, old editor parts are cleared,
        // and the open and ready messages are sent in that order after requestEdit.
        EditorState.scratch[1] = src.id;
        Feedback.trigger(true, 5);
        GameCanvas.showLoading(7);
        GameCanvas.connection.requestEdit(src.id, -1);
        Entity.activeEntities.addElement(src);
        GameCanvas.editedEntity = src;
        if (GameCanvas.editorParts != null) {
            GameCanvas.editorParts.removeAllElements();
        }
        GameCanvas.connection.sendEditorOpen();
        GameCanvas.connection.sendEditorReady();
    }

    // ======================== State machine update ========================

    public static void update() {
        // One tick of input handling. Each case reads key masks through GameCanvas.isKeyPressed
        // and calls setState to move on. States without a case here do nothing in update.
        switch (state) {
            case 0:
                // Slot selection
                if (GameCanvas.isKeyPressed(4112)) {
                    if (slotCursor > 0) {
                        slotCursor--;
                    } else {
                        slotCursor = 2;
                    }
                } else if (GameCanvas.isKeyPressed(8256)) {
                    if (slotCursor < 2) {
                        slotCursor++;
                    } else {
                        slotCursor = 0;
                    }
                } else if (GameCanvas.isKeyPressed(196608)) {
                    // An id of -1 marks an empty slot, which opens the create menu instead of the
                    // action menu.
                    if (slots[slotCursor].id == -1) {
                        cursor = 0;
                        setState(9);
                    } else {
                        // The slot is recorded before entering state 1, so the editor opened from
                        // state 7 works on this pet.
                        savedSlot = slotCursor;
                        setState(1);
                        cursor = 0;
                        Feedback.trigger(false, 2);
                        if (slotStates[slotCursor] != 0) {
                            break;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(262144)) {
                    exitToMenu();
                }
                break;

            case 1:
                // Occupied slot: action menu
                moveCursor(menuItemsA.length);
                if (GameCanvas.isKeyPressed(196608)) {
                    if (cursor == 0) {
                        // Keys are cleared and pending is reset so that state 7 opens the editor
                        // exactly once, on the next tick.
                        GameCanvas.clearKeys();
                        PetBattleScreen.pending = false;
                        setState(7);
                    } else if (cursor == 1) {
                        // The confirmation dialog opens with its second option preselected.
                        setState(10);
                        GameCanvas.dialogCursor = 1;
                        cursor = 0;
                    } else if (cursor == 2) {
                        setState(0);
                    }
                } else if (GameCanvas.isKeyPressed(262144)) {
                    cursor = 0;
                    setState(0);
                }
                break;

            case 4:
                // Request the pet list once
                if (!PetBattleScreen.pending) {
                    GameCanvas.showLoading(7);
                    GameCanvas.connection.requestPetList(0);
                    PetBattleScreen.pending = true;
                }
                if (GameCanvas.isKeyPressed(262144)) {
                    exitToMenu();
                }
                break;

            case 5:
                // Pet creation: option row, toggle row, name field
                if (GameCanvas.isKeyPressed(16388)) {
                    if (menuLevel > 1) {
                        menuLevel--;
                    }
                    GameCanvas.redrawState = 3;
                } else if (GameCanvas.isKeyPressed(33024)) {
                    if (menuLevel < 3) {
                        menuLevel++;
                    }
                    GameCanvas.redrawState = 3;
                }

                if (menuLevel != 0) {
                    if (menuLevel == 2) {
                        // Toggle selector (left/right)
                        if (GameCanvas.isKeyPressed(4112)) {
                            // With only two toggle values, both masks flip between 0 and 1, and
                            // the preview is rebuilt to match.
                            selectedToggle = (byte) (selectedToggle == 0 ? 1 : 0);
                            buildPreview();
                        } else if (GameCanvas.isKeyPressed(8256)) {
                            selectedToggle = (byte) (selectedToggle == 0 ? 1 : 0);
                            buildPreview();
                        }
                    } else if (menuLevel == 1) {
                        // Option selection
                        if (GameCanvas.isKeyPressed(4112)) {
                            // level and selectedOption move together within 0..2. level picks the
                            // preview creature in buildPreview, and selectedOption picks the
                            // highlighted label and the description text.
                            if (level > 0) { level--; selectedOption--; }
                            buildPreview();
                            Ui.textOffset = -35;
                            GameCanvas.redrawState = 3;
                        } else if (GameCanvas.isKeyPressed(8256)) {
                            if (level < 2) { level++; selectedOption++; }
                            buildPreview();
                            Ui.textOffset = -35;
                            GameCanvas.redrawState = 3;
                        }
                    } else if (menuLevel == 3) {
                        // Name input
                        if (GameCanvas.isKeyPressed(65536)) {
                            // Opens text entry for the name. The break skips the confirm and
                            // cancel checks for this tick.
                            TextInput.open((byte) 10);
                            break;
                        }
                        // Validation runs each tick while the name row is focused. A name over 12
                        // characters gives message 300, and one containing '^' or a space gives
                        // message 301. Either case clears the name, so confirm then shows message
                        // 302. Paint wraps the name in ^x and ^t codes.
                        if (inputName != null) {
                            if (inputName.length() > 12) {
                                inputName = null;
                                lastMessage = GameCanvas.message(300);
                                GameCanvas.showMessage(lastMessage);
                            } else if (inputName.indexOf(94) != -1 || inputName.indexOf(32) != -1) {
                                inputName = null;
                                lastMessage = GameCanvas.message(301);
                                GameCanvas.showMessage(lastMessage);
                            }
                        }
                    }
                }

                // Confirm: send the name or ask for one
                if (GameCanvas.isKeyPressed(131072)) {
                    // A valid name resets pending and asks the connection for a name check.
                    // Without one, message 302 is shown and the state stays at 5.
                    if (inputName != null) {
                        GameCanvas.clearKeys();
                        PetBattleScreen.pending = false;
                        GameCanvas.connection.sendNameCheck();
                    } else {
                        lastMessage = GameCanvas.message(302);
                        GameCanvas.showMessage(lastMessage);
                    }
                }

                // Cancel -> slot screen
                if (GameCanvas.isKeyPressed(262144)) {
                    // Cancel drops the typed name but keeps option, level and toggle, which the
                    // next entry through state 9 partly resets.
                    inputName = null;
                    setState(0);
                }
                break;

            case 6:
                // Send the pet request once
                if (!PetBattleScreen.pending) {
                    // Sends the command for the saved slot once. The pending flag keeps later
                    // ticks from resending, and this method has no exit from state 6.
                    GameCanvas.connection.sendPetCommand(slots[savedSlot].id);
                    PetBattleScreen.pending = true;
                }
                break;

            case 7:
                // Open editor once
                if (!PetBattleScreen.pending) {
                    // The editor is opened and the screen returns to state 0 in the same tick.
                    // Pending stays true until another path resets it.
                    openSlotEditor(slots[savedSlot], -1);
                    PetBattleScreen.pending = true;
                    setState(0);
                }
                break;

            case 8:
                break;

            case 9:
                // Empty slot: create action menu
                moveCursor(menuItemsB.length);
                if (GameCanvas.isKeyPressed(196608)) {
                    // Starting creation resets option, level and form row to their first values,
                    // keeps the last toggle, and builds the preview after the reset so it shows
                    // creature 0.
                    if (cursor == 0) {
                        selectedOption = 0;
                        menuLevel = 1;
                        level = 0;
                        setState(5);
                        cursor = 0;
                        buildPreview();
                    } else if (cursor == 1) {
                        setState(0);
                        cursor = 0;
                    }
                } else if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    cursor = 0;
                }
                break;

            case 10:
                // Confirmation dialog for the selected slot
                GameCanvas.moveDialogCursor(GameCanvas.dialogOptions.length);
                if (GameCanvas.isKeyPressed(196608)) {
                    if (GameCanvas.dialogCursor == 0) {
                        // Confirming sends the command for the slot under the cursor, marks its
                        // state flag 1 and clears keys so the same press does not act again in
                        // state 0.
                        GameCanvas.connection.sendPetCommand(slots[slotCursor].id);
                        PetBattleScreen.pending = false;
                        slotStates[slotCursor] = 1;
                        Feedback.trigger(true, 2);
                        setState(0);
                        GameCanvas.dialogCursor = 0;
                        GameCanvas.clearKeys();
                    } else if (GameCanvas.dialogCursor == 1) {
                        setState(0);
                        GameCanvas.dialogCursor = 0;
                    }
                } else if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    cursor = 0;
                    GameCanvas.dialogCursor = 0;
                }
                break;

            case 11:
                // Stays until GameCanvas reports the dialog finished, then returns to the slot
                // view.
                if (GameCanvas.isDialogDone()) {
                    setState(0);
                }
                break;
            case 13:
                // Server list browser
                if (GameCanvas.isKeyPressed(262144)) {
                    // Cancel exits to the menu whether or not a connection exists.
                    exitToMenu();
                } else if (GameCanvas.connection != null) {
                    // already connected or connecting
                } else {
                    // A null entry acts as a separator: moving onto one steps once more in the
                    // same direction.
                    if (GameCanvas.isKeyPressed(16384) && listIndex > 0) {
                        listIndex--;
                        if (GameCanvas.servers.elementAt(listIndex) == null) {
                            listIndex--;
                        }
                    }
                    if (GameCanvas.isKeyPressed(32768) && listIndex < GameCanvas.servers.size() - 1) {
                        listIndex++;
                        if (GameCanvas.servers.elementAt(listIndex) == null) {
                            listIndex++;
                        }
                    }
                    if (GameCanvas.isKeyPressed(196608)) {
                        // A null entry under the cursor does nothing. An unavailable server shows
                        // message 309, and any other starts connecting and hides the slot panels.
                        ServerInfo srv = (ServerInfo) GameCanvas.servers.elementAt(listIndex);
                        if (srv != null) {
                            if (srv.isUnavailable()) {
                                GameCanvas.showMessage(GameCanvas.message(309));
                            } else {
                                Feedback.trigger(true, 5);
                                connectToServer(srv);
                                showSlots = false;
                            }
                        }
                    }
                }
                break;

            case 15:
                // States 15 and 16 share this input, and their paint shows message 303 or 304.
                handleConfirmInput();
                break;

            case 16:
                handleConfirmInput();
                break;

            case 18:
                // Preselect the pet's category
                selectedCategory = slots[savedSlot].preferredCategory;
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                }
                break;

            case 19:
                // Category picker
                byte typeCount = GameCanvas.categoryCount;
                if (GameCanvas.isKeyPressed(4112)) {
                    selectedCategory = (selectedCategory - 1) < 0 ? (byte) (typeCount - 1) : (byte) (selectedCategory - 1);
                } else if (GameCanvas.isKeyPressed(8256)) {
                    selectedCategory = (selectedCategory + 1) > typeCount - 1 ? (byte) 0 : (byte) (selectedCategory + 1);
                }
                if (GameCanvas.isKeyPressed(262144)) {
                    setState(0);
                    inputName = null;
                } else if (GameCanvas.isKeyPressed(196608)) {
                    // selectedCategory is a picker position, mapped through GameCanvas.categories to
                    // the category id that is sent. The name is cleared right after sending.
                    GameCanvas.connection.sendCreatePet(selectedToggle, level,
                        GameCanvas.categories[selectedCategory], slotCursor, inputName);
                    inputName = null;
                    // The state stays 19 behind the loading indicator; the move to another state
                    // happens outside update.
                    GameCanvas.showLoading(5);
                }
                break;
        }
    }

    private static void handleConfirmInput() {
        // The mask 393216 returns to the server list, and the list is reloaded there.
        if (GameCanvas.isKeyPressed(393216)) {
            setState(13);
            GameCanvas.reloadServers();
        }
    }

    /** True in states 15 and 16, whose paint shows the failure message every frame. */
    static boolean showsFailure() {
        return state == 15 || state == 16;
    }

    private static void moveCursor(int count) {
        // Wraps the menu cursor over count entries. With 3 entries, moving up from 0 gives 2 and
        // moving down from 2 gives 0.
        int lastIndex = count - 1;
        if (GameCanvas.isKeyPressed(16388)) {
            cursor = (cursor - 1) < 0 ? lastIndex : cursor - 1;
        } else if (GameCanvas.isKeyPressed(33024)) {
            cursor = (cursor + 1) > lastIndex ? 0 : cursor + 1;
        }
    }

    // ======================== Rendering ========================

    static void paint(Graphics g) {
        // States without their own case, including 0, 4, 6, 7 and 18, draw only the slot view.
        switch (state) {
            case 1:
                paintSlots(g);
                paintMenu(g, menuItemsA);
                break;

            case 5: {
                Graphics frame = GameCanvas.frameGraphics;
                if (menuLevel == 3 || inputName != null) {
                    Ui.drawTitleBar(frame, true, 2, 3, GameCanvas.text(0, 144));
                } else {
                    Ui.drawTitleBar(frame, true, -1, 3, GameCanvas.text(0, 144));
                }

                // (240 - width) >> 1 centers the frame on the 240-pixel-wide screen; subtraction
                // binds tighter than the shift. A 200-wide frame lands at x 20.
                GameCanvas.sprites.drawFrame(frame, 6, 240 - GameCanvas.sprites.frameWidth(6) >> 1, 45, 0);
                GameCanvas.sprites.drawFrame(frame, 6, 240 - GameCanvas.sprites.frameWidth(6) >> 1, 105, 0);
                GameCanvas.sprites.drawFrame(frame, 4, 0, 0, 0);

                // Text colors and headings
                TextRenderer.setColors(g, -597591, -13032703, 4);
                TextRenderer.drawAnchored(frame, GameCanvas.message(308), 120, 110, 1);
                TextRenderer.drawAnchored(frame, GameCanvas.text(0, 139), 120, 50, 1);
                GameCanvas.sprites.selectPalette(0);

                for (int i = 0; i < 2; i++) {
                    // Toggle labels sit at x 51 and 158. The selection box pads the label's text
                    // bounds by 2 pixels on every side.
                    int ix = 46 + i * 107 - 20 + 25;
                    int iy = 137;
                    g.setColor(2099456);
                    TextRenderer.setSize((byte) 1);
                    TextRenderer.setColors(g, -5041, -6924519, 4);
                    TextRenderer.draw(frame, TextRenderer.toggleLabels[i], ix, iy);
                    int[] r = new int[4];
                    r[0] = ix;
                    r[1] = iy;
                    r[2] = r[0] + TextRenderer.width(TextRenderer.toggleLabels[i]);
                    r[3] = r[1] + TextRenderer.height(TextRenderer.toggleLabels[i]);
                    if (selectedToggle == i) {
                        Ui.drawSelection(g, r[0] - 2, r[1] - 2, r[2] - r[0] + 4, r[3] - r[1] + 4);
                    }
                }

                for (int i = 0; i < 3; i++) {
                    // Option labels sit at x 43, 109 and 175 on row y 79, each boxed the same way
                    // when selected.
                    int ix = 43 + i * 66;
                    int iy = 79;
                    g.setColor(2099456);
                    TextRenderer.setSize((byte) 1);
                    TextRenderer.setColors(g, -5041, -6924519, 4);
                    TextRenderer.draw(frame, TextRenderer.optionLabels[i], ix, iy);
                    int[] r = new int[4];
                    r[0] = ix;
                    r[1] = iy;
                    r[2] = r[0] + TextRenderer.width(TextRenderer.optionLabels[i]);
                    r[3] = r[1] + TextRenderer.height(TextRenderer.optionLabels[i]);
                    if (selectedOption == i) {
                        Ui.drawSelection(g, r[0] - 2, r[1] - 2, r[2] - r[0] + 4, r[3] - r[1] + 4);
                    }
                }

                // The description text follows selectedOption: text ids 257, 258 and 259 for
                // options 0, 1 and 2.
                String text = GameCanvas.text(0, 257);
                if (selectedOption == 0) {
                    text = GameCanvas.text(0, 257);
                } else if (selectedOption == 1) {
                    text = GameCanvas.text(0, 258);
                } else if (selectedOption == 2) {
                    text = GameCanvas.text(0, 259);
                }
                // Description text box
                TextRenderer.setColors(g, 16179625, 0xFFFFFF, -1);
                Ui.drawTextBox(g, text, TextWrap.wrap(text, 120), 90, 190, 130, 80, 0, 6, 0, false);

                String shownName = "";
                if (inputName != null) {
                    // The name is wrapped in ^x and ^t codes for display. It is left empty when
                    // none is accepted.
                    shownName = "^x" + inputName + "^t";
                }
                // The name field is drawn highlighted only while the name row has focus.
                Ui.drawField(g, 24, 162, 192, 25, 48, GameCanvas.text(0, 249), shownName, menuLevel == 3);
                // The preview exists only after buildPreview. It is refreshed and drawn every
                // frame at 50, 250.
                if (previewPet != null) {
                    previewPet.refresh(true);
                    previewPet.draw(g, 50, 250, true);
                }
                break;
            }

            case 9:
                paintSlots(g);
                paintMenu(g, menuItemsB);
                break;

            case 10:
                paintSlots(g);
                // Options are rebuilt each frame, and update reads their count for cursor
                // wrapping.
                GameCanvas.dialogOptions = new String[] { GameCanvas.text(0, 2), GameCanvas.text(0, 39) };
                Ui.drawDialog(g, GameCanvas.text(0, 153) + GameCanvas.text(0, 27), GameCanvas.dialogOptions,
                    GameCanvas.dialogCursor, 100, true, GameCanvas.text(0, 162), true);
                break;

            case 11:
                paintSlots(g);
                GameCanvas.drawMessageBox(g, GameCanvas.text(0, 162), GameCanvas.text(0, 255));
                break;

            case 13:
                paintServerList(g);
                break;

            case 15:
                GameCanvas.showMessage(GameCanvas.message(303));
                break;

            case 16:
                GameCanvas.showMessage(GameCanvas.message(304));
                break;

            case 19:
                paintCategoryPicker(g);
                break;

            default:
                paintSlots(g);
                break;
        }
    }

    private static void paintMenu(Graphics g, int[] items) {
        Ui.drawMenu(g, 0, items, 135, cursor, false, true, false);
    }

    // ---- Pet team slot panels with name + level ----
    private static void paintSlots(Graphics g) {
        // The title, frame 11 and button go into the cached buffer only when redrawState is 3.
        // Setting it to 0 makes later frames just copy the buffer.
        if (GameCanvas.redrawState == 3) {
            Ui.drawTitleBar(GameCanvas.bufferGraphics, true, 2, 3, GameCanvas.text(0, 143));
            GameCanvas.sprites.drawFrame(GameCanvas.bufferGraphics, 11, 0, 0, 0);
            Ui.drawButton(GameCanvas.bufferGraphics, 50, 158, 138, 21, "");
            GameCanvas.redrawState = 0;
        }
        g.drawImage(GameCanvas.buffer, 0, 0, 0);

        if (showSlots) {
            int slotX = 0;
            int slotY = 0;
            for (int i = 0; i < 3; i++) {
                // Pets stand at x 56, 122 and 188. An empty slot shows a label at x 30, 96 or 162
                // instead.
                slotX = 26 + i * 66 + 30;
                slotY = 126;
                if (slots[i].id != -1) {
                    slots[i].refresh(true);
                    slots[i].draw(g, slotX, slotY, true);
                } else {
                    TextRenderer.setColors(g, -597591, -13032703, 4);
                    TextRenderer.draw(g, GameCanvas.text(0, 144), 26 + i * 66 + 4, 91);
                }
                if (slotCursor == i) {
                    // The full 240 by 320 clip is restored before the selection frame is measured
                    // and drawn.
                    g.setClip(0, 0, 240, 320);
                    int[] r = new int[4];
                    // Bounds of frame 141 at the slot position fill r as left, top, right, bottom.
                    // The +1 in width and height counts both edges.
                    GameCanvas.sprites.getFrameBounds(r, 141, 26 + i * 66, 51, 0);
                    Ui.drawSelection(g, r[0], r[1], r[2] - r[0] + 1, r[3] - r[1] + 1);
                }
            }
        }

        g.setClip(0, 0, 240, 320);
        TextRenderer.setColors(g, 0xFFFFFF, 0, -1);
        if (slots[slotCursor].name != null) {
            // Centered at x 120, with its vertical middle at y 169 for the current font.
            Ui.drawOutlinedText(g, slots[slotCursor].name, 120, 169 - (g.getFont().getHeight() >> 1), -597591, -13032703);
        }

        // Four stat rows for the slot under the cursor: level, stage text (id 140 plus stage),
        // category name and title. Values stay blank for an empty slot, and positions come from
        // StatLayout.
        for (int i = 0; i < 4; i++) {
            String value = "";
            String label = "";
            switch (i) {
                case 0:
                    label = GameCanvas.text(0, 145);
                    if (slots[slotCursor].id != -1) {
                        value = "" + slots[slotCursor].level;
                    }
                    break;
                case 1:
                    label = GameCanvas.text(0, 146);
                    if (slots[slotCursor].id != -1) {
                        value = GameCanvas.text(0, 140 + slots[slotCursor].stage);
                    }
                    break;
                case 2:
                    label = GameCanvas.message(307);
                    if (slots[slotCursor].id != -1) {
                        value = Categories.names[slots[slotCursor].category];
                    }
                    break;
                case 3:
                    label = GameCanvas.message(306);
                    if (slots[slotCursor].id != -1) {
                        value = slots[slotCursor].title;
                    }
                    break;
            }
            Ui.drawField(g, StatLayout.fieldX[i], StatLayout.fieldY[i], 140, 20, 50, label, value, false);
        }
    }

    /**
     * Logout is sent before the screen changes, and the connection is closed and set to null last.
     * This lets state 13 accept list input again.
     */
    public static void exitToMenu() {
        GameCanvas.closeMenus();
        cursor = 0;
        slotCursor = 0;
        if (GameCanvas.connection != null) {
            GameCanvas.connection.sendLogout(0, false);
        }
        GameCanvas.setScreen(5);
        GameCanvas.resetScreen();
        if (GameCanvas.connection != null) {
            GameCanvas.connection.close();
            GameCanvas.connection = null;
        }
    }

    // ======================== Pet creation ========================

    public static void buildPreview() {
        // Builds a fresh preview pet with a fixed name and rank 1. The level field is its creature
        // id and the toggle is its variant, and parts 0 and 8 get fixed values. The result
        // replaces any earlier preview.
        previewPet = null;
        int creatureId = level;
        int subVariant = selectedToggle;
        Pet pet = new Pet();
        pet.init("NB", 1, (byte) creatureId, (byte) 0);
        pet.variant = (byte) subVariant;
        pet.setPart(0, 6);
        pet.setPart(8, 1312);
        previewPet = pet;
    }

    // ======================== Server list ========================

    private static void paintServerList(Graphics g) {
        // The background is cached like paintSlots: it is rebuilt only when redrawState is 3.
        if (GameCanvas.redrawState == 3) {
            Ui.drawTitleBar(GameCanvas.bufferGraphics, true, 2, 3, GameCanvas.text(0, 150));
            Ui.drawButton(GameCanvas.bufferGraphics, (240 - GameCanvas.sprites.frameWidth(6) >> 1) + 2, 45, 138, 21, "");
            GameCanvas.sprites.drawFrame(GameCanvas.bufferGraphics, 4, 0, 0, 0);
            Ui.drawPanel(GameCanvas.bufferGraphics, 41, 80, 157, 176, false, null, true);
            GameCanvas.redrawState = 0;
        }
        g.drawImage(GameCanvas.buffer, 0, 0, 0);
        TextRenderer.setColors(g, -597591, -13032703, 4);
        TextRenderer.drawAnchored(g, GameCanvas.label(236), 120, 50, 1);

        int startIndex = 0;
        if (GameCanvas.servers.size() > 7) {
            // Shows a window of 7 rows that scrolls only when needed. With 12 servers and
            // listIndex 9, rows 3 through 9 show, and the selection sits in the last row.
            startIndex = listIndex <= 6 ? 0 : (listIndex - 7) + 1;
        }

        for (int i = 0; i < 7 && i + startIndex < GameCanvas.servers.size(); i++) {
            ServerInfo entry = (ServerInfo) GameCanvas.servers.elementAt(i + startIndex);
            if (entry != null) {
                if (i + startIndex == listIndex) {
                    // Rows are 25 pixels tall from y 84, and the highlighted row changes the text
                    // colors.
                    Ui.drawHighlight(g, 42, 84 + i * 25, 156, 25, true);
                    TextRenderer.setColors(g, 15880461, -13032703, 4);
                } else {
                    TextRenderer.setColors(g, -597591, -13032703, 4);
                }

                // Status picks both the color and the label of the right-hand column.
                byte type = ((ServerInfo) GameCanvas.servers.elementAt(i + startIndex)).status;
                TextRenderer.draw(g, ((ServerInfo) GameCanvas.servers.elementAt(i + startIndex)).name, 45, 86 + i * 25);
                TextRenderer.setColors(g, typeColors[type], -13032703, 4);
                TextRenderer.draw(g, GameCanvas.label(typeLabelIds[type]), 170, 86 + i * 25);
            }
        }

        int arrowHeight = GameCanvas.sprites.frameHeight(68);
        GameCanvas.arrows.animate();
        // The arrows sit at y 80 and 256, the top and bottom edges of the list panel (80 plus
        // 176).
        GameCanvas.arrows.draw(g, 240 - arrowHeight >> 1, 80, 2);
        GameCanvas.arrows.draw(g, 240 - arrowHeight >> 1, 256, 0);
    }

    // ======================== Category picker ========================

    private static void paintCategoryPicker(Graphics g) {
        // Unlike the other screens, the picker redraws its background into the buffer on every
        // frame.
        Ui.drawTitleBar(GameCanvas.bufferGraphics, true, 2, 3, GameCanvas.text(0, 150));
        GameCanvas.sprites.drawFrame(GameCanvas.bufferGraphics, 6, 240 - GameCanvas.sprites.frameWidth(6) >> 1, 45, 0);
        GameCanvas.sprites.drawFrame(GameCanvas.bufferGraphics, 4, 0, 0, 0);
        Ui.drawPanel(GameCanvas.bufferGraphics, 40, 180, 160, 80, false, null, true);
        GameCanvas.redrawState = 0;
        g.drawImage(GameCanvas.buffer, 0, 0, 0);
        TextRenderer.setColors(g, -597591, -13032703, 4);
        TextRenderer.drawAnchored(g, GameCanvas.message(310), 120, 50, 1);

        String[] typeNames = new String[GameCanvas.categoryCount];
        int w = GameCanvas.sprites.frameWidth(194);
        int h = GameCanvas.sprites.frameHeight(194);

        if (categoryRects == null) {
            categoryRects = new int[GameCanvas.categoryCount][4];
        }

        for (int i = 0; i < GameCanvas.categoryCount; i++) {
            typeNames[i] = Categories.names[GameCanvas.categories[i]];
            // Icons are spaced w + 20 apart. For a 40-wide frame, icon 0 centers at x 90 with its
            // left edge at 70, and icon 1 centers at 150 with its left edge at 130.
            int x = 120 - w / 2 - 10 + i * (w + 20);
            categoryRects[i][0] = x - w / 2;
            categoryRects[i][1] = 90;
            categoryRects[i][2] = w;
            categoryRects[i][3] = h;

            TextRenderer.setColors(g, -597591, -13032703, 4);
            GameCanvas.sprites.drawFrame(g, 194 + GameCanvas.categories[i], x - w / 2, 90, 0);
            TextRenderer.drawAnchored(g, typeNames[i], x, 90 + categoryRects[i][3], 33);

            if (selectedCategory == i) {
                g.setColor(16772175);
                g.drawRect(categoryRects[i][0] - 2, categoryRects[i][1] - 2, categoryRects[i][2] + 4, categoryRects[i][3] + 4);
            }
        }

        TextRenderer.setColors(g, -597591, -13032703, 4);
        // The description text id is the selected category id plus 324.
        String desc = GameCanvas.text(0, GameCanvas.categories[selectedCategory] + 324);
        Ui.drawTextBox(g, desc, TextWrap.wrap(desc, 150), 45, 185, 150, 70, 0, 5, 0, false);
    }

    /** Looks up a server by group id in the main list, then in the extra list. */
    public static ServerInfo findServer(int groupId) {
        // The main list is searched first, so a group id found there wins over a match in the
        // extra list.
        if (GameCanvas.servers == null) {
            return null;
        }
        for (int i = 0; i < GameCanvas.servers.size(); i++) {
            ServerInfo server = (ServerInfo) GameCanvas.servers.elementAt(i);
            if (server != null && server.group == groupId) {
                return server;
            }
        }
        for (int i = 0; i < GameCanvas.extraServers.size(); i++) {
            ServerInfo server = (ServerInfo) GameCanvas.extraServers.elementAt(i);
            if (server != null && server.group == groupId) {
                return server;
            }
        }
        return null;
    }

    public static void connectToServer(ServerInfo server) {
        if (server == null) {
            return;
        }
        currentServer = server;
        GameCanvas.serverUrl = "socket://" + currentServer.host + ":" + Integer.toString(currentServer.port) + "";
        currentGroup = server.group;
        if (GameCanvas.useAltAddress) {
            if (useAltRoute) {
                GameCanvas.serverUrl = "socket://" + currentServer.altHost + ":" + Integer.toString(currentServer.altPort) + "";
            } else {
                GameCanvas.serverUrl = "socket://" + currentServer.altHost + ":" + Integer.toString(currentServer.altPort) + "";
            }
        }
        // A new connection replaces GameCanvas.connection. From then on state 13 ignores list
        // input, and connecting stays true for code that checks it.
        GameCanvas.connection = new Connection();
        GameCanvas.connection.open(GameCanvas.serverUrl, true);
        connecting = true;
        GameCanvas.showLoading(7);
    }
}
