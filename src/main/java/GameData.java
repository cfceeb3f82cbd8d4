/*
 * Stores incoming message records in fixed-size ring buffers and runs the screens that show them.
 * addMessage validates each record and files it under its tab and tab 0. It also queues a copy in
 * one of seven short "recent" rings, which paintTicker shows as scrolling notices at the bottom
 * and a marquee at the top. The main screen reads a tab's ring through selectTab, newest first,
 * into currentLines. handleInput and paint then share cursor, firstVisible and mode to scroll the
 * list and to run the action menu and the settings page. The emote and item pickers append "/NN"
 * or "/-1" tokens to draft and then reopen keypad 14.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the tab list, the rings, the tickers and the pickers all work on the
 * same shared fields.
 */
public final class GameData
implements Constants
{
    public static long lastTime = 0L;
    /**
     * Item grid cursor at the last popup refresh, so the goods popup is rebuilt only when the
     * cursor moves.
     */
    private static int lastCursor = 0;
    /**
     * Row height is never below 18 pixels, even with a smaller font; all wrapping, measuring and
     * scrolling step by this value. It needs Game.screenGraphics to exist when the class first
     * loads.
     */
    private static int lineHeight = Game.screenGraphics.getFont().getHeight() < 18 ? 18 : Game.screenGraphics.getFont().getHeight();
    /**
     * Text being composed, which the pickers extend with "/NN" picture tokens and "/-1" item
     * tokens.
     */
    public static String draft = "";
    /**
     * Index of the first record drawn in the list, kept in step with cursor by handleInput and
     * ensureCursorVisible.
     */
    private static byte firstVisible = 0;
    public static byte cursor = 0;
    /**
     * Selected cell of the 12-cell picture dial, 0 to 11, laid out three per row.
     */
    private static byte dialIndex = 0;
    /**
     * Screen state: 0 is the list, 1 the action menu, 3 a popup and 4 the settings page;
     * handleInput and paint branch on it.
     */
    public static byte mode = 0;
    public static int menuIndex;
    public static int savedMenuIndex;
    private static int scrollOffset = 0;
    private static String[] scrollText;
    private static int scrollWidth;
    /**
     * Set when a record arrives on channel 6 while its tab is not open; selectTab clears it when
     * that tab is chosen.
     */
    public static boolean unreadPrivate = false;
    public static boolean unreadGuild = false;
    /**
     * Settings row under the highlight; it runs from 1 to settingIds.length - 1, so entry 0 is
     * never shown or edited.
     */
    private static byte settingIndex = 1;
    /**
     * Eight tab rings of 30 records each. sizes holds the next slot to write, starts the oldest
     * slot, and wrapped whether the ring has filled once.
     */
    public static String[][] messages = new String[8][30];
    /**
     * Seven short rings of 10 records feeding the tickers, with their own starts, sizes and
     * wrapped arrays.
     */
    public static String[][] recentLines = new String[7][10];
    public static int[] sizes = new int[8];
    public static int[] starts = new int[8];
    public static int[] recentStarts = new int[7];
    public static int[] recentSizes = new int[7];
    public static boolean[] wrapped = new boolean[8];
    public static boolean[] recentWrapped = new boolean[7];
    /**
     * Per recent ring, how many of its newest records still wait to be shown; findRingEntry takes
     * this count to pick the oldest waiting one.
     */
    private static int[] recentWaiting = new int[7];
    /**
     * Remaining frames for the ticker line taken from each recent ring, counted down by 2 per
     * paint.
     */
    private static int[] scrollTicks = new int[7];
    /**
     * Fields copied from the item picked in the item picker; clearSelection sets them back to -1,
     * 0 or empty.
     */
    public static byte selectedTarget = -1;
    public static int selectedItemSlot = -1;
    public static byte selectedKind = -1;
    public static int selectedValue = 0;
    public static String selectedName = "";
    public static int selectedItemId = -1;
    public static byte selectedQuality = -1;
    public static byte selectedCount = 0;
    /**
     * Snapshot of the open tab's records, newest first, or null when the tab has nothing to show.
     */
    public static String[] currentLines;
    private static String scrollLineAlt;
    private static String scrollLine;
    /**
     * Static fields are set top to bottom, so lineHeight already has its value here. With
     * lineHeight 18, a period is 45 ticks.
     */
    private static int scrollPeriod = lineHeight + 27;
    /**
     * Within each period, the ticker moves only while ticks % period is below this range, so each
     * period scrolls exactly one row and then pauses.
     */
    private static int scrollRange = lineHeight;
    private static int scrollOffsetMain;
    private static int scrollOffsetAlt;
    private static int scrollTextRing;
    private static int scrollLineRing;
    /**
     * Text ids of the tab names, indexed by the record's channel field; drawLine, measureHeight
     * and formatLine show them as "[name]".
     */
    private static int[] tabNameIds = {
        43, 42, 46, 49, 48, 45, 44, 47
    };
    /**
     * Action id lists handed to HudState.showActions; performAction switches on the chosen id.
     */
    private static int[] actionsEmpty = {
        84, 82
    };
    private static int[] actionsReadOnly = {
        82
    };
    private static int[] actionsFull = {
        84, 85, 86, 87, 83, 106, 82
    };
    private static int[] actionsOwner = {
        85, 86, 87, 83, 106, 82
    };
    /**
     * Text colour per channel type, from 0 to 8; isValidRecord accepts the tabs' 0 to 7. drawLine
     * uses it when no colour is passed.
     */
    private static int[] colors = {
        0, 13683249, 15032576, 8987135, 2408192, 1998333, 15162562, 16711680, 65535
    };
    private static int[] settingIds = {
        130, 131, 132, 133, 134, 135, 136, 137
    };
    /**
     * Each row lists the label ids of one setting's choices. The row length is the number of
     * choices, so with two entries a value cycles 0, 1, 0, and paint shows the label at the
     * current value.
     */
    private static int[][] settingOptionIds = {{
            70, 70
        }, {
            70, 69
        }, {
            70, 69
        }, {
            70, 69
        }, {
            70, 69
        }, {
            70, 69
        }, {
            70, 69
        }, {
            70, 69
        }
    };
    public static int[] tabTextIds = {
        372, 373, 374, 375, 376
    };

    // Moves the first visible line so that the cursor line fits on screen.
    static void ensureCursorVisible() {
        if (GameData.currentLines == null) {
            return;
        }
        // The list area starts 60 + lineHeight pixels down and ends at 280, the same bounds paint
        // uses.
        int height = 60 + GameData.lineHeight;
        // After the cursor wraps from the last record back to 0, this brings the view back to the
        // top.
        if (GameData.cursor < GameData.firstVisible) {
            GameData.firstVisible = 0;
        }
        // Adds record heights from the cursor upward until they pass 280; the first record that
        // does not fit marks the row just below it as the new top. If everything fits,
        // firstVisible stays as it is.
        for (byte i = GameData.cursor; i >= 0; --i) {
            if (i >= GameData.currentLines.length || GameData.currentLines[i] == null) continue;
            int h = GameData.measureHeight(TextUtil.split(GameData.currentLines[i], "^", 11), 204);
            if ((height += h) <= 280) continue;
            GameData.firstVisible = (byte) (i + 1);
            return;
        }
    }

    // Draws one message record, wrapping at maxWidth; "%" starts an emoticon, "/NN" a picture and "/-1" an item link.
    private static void drawLine(Graphics g, String[] data, int px, int py, int maxWidth, int color) {
        // width counts pixels on the current wrapped row, px is the pen position, and startPx is
        // where each new row begins.
        int width = 0;
        int startPx = px;
        int channel = Integer.parseInt(data[1]);
        // A colour of -1 means the record's own channel colour from colors.
        if (color == -1) {
            color = colors[channel];
        }
        // Writes "[tab]" and "sender:" before the text; both count toward the first row's width.
        int nameWidth = TextUtil.drawText(g, color, "[" + Game.getText(0, tabNameIds[channel]) + "]", startPx, py, 0);
        px += nameWidth;
        width += nameWidth;
        int senderWidth = TextUtil.drawText(g, color, data[2] + ":", px, py, 0);
        px += senderWidth;
        width += senderWidth;
        for (int i = 0; i < data[3].length(); ++i) {
            int charWidth;
            char ch = data[3].charAt(i);
            // A '%' code that parseEmoticon accepts is drawn as an emoticon frame; i is bumped
            // once more to skip the code's second character.
            if (ch == '%' && i + 1 < data[3].length()) {
                int k = TextDraw.parseEmoticon(data[3].toCharArray(), i);
                if (k >= 0) {
                    ++i;
                    try {
                        int top = Game.emoticons.getOffsetY(k);
                        Game.emoticons.drawFrame(g, k, px, py + top, 0);
                        px += Game.emoticons.getFrameWidth(k);
                    } catch (Exception exception) {
                        // an emoticon that cannot be drawn is skipped
                    }
                    continue;
                }
            } else if (data[3].charAt(i) == '/' && i + 2 < data[3].length()) {
                // "/NN" with N from 00 to 11 draws picture frame NN, 18 pixels wide; "/09" and
                // "/11" match, "/12" and "/20" fall through as text.
                if (data[3].charAt(i + 1) >= '0' && data[3].charAt(i + 1) <= '1' && data[3].charAt(i + 2) >= '0' && data[3].charAt(i + 2) <= '9' && Integer.parseInt(data[3].substring(i + 1, i + 3)) < 12) {
                    width += 18;
                    if (width < maxWidth) {
                        ImageBank.get(24).drawFrame(g, Integer.parseInt(data[3].substring(i + 1, i + 3)), px, py, 0);
                        px += 18;
                        i += 2;
                        continue;
                    }
                    // When the token does not fit, the pen returns to startPx one row lower.
                    // Stepping i back makes the loop retry the same token on the new row.
                    px = startPx;
                    width = 0;
                    --i;
                    py += GameData.lineHeight;
                    continue;
                }
                // "/-1" draws the attached item's icon (fields 4 to 6) and its name (field 8) in
                // colour field 7, but only while field 9 is not -1.
                if (data[3].charAt(i + 1) == '-' && data[3].charAt(i + 2) == '1' && Integer.parseInt(data[9]) != -1) {
                    width += 16;
                    String name = data[8];
                    width += Game.font.stringWidth(name);
                    if (width < maxWidth) {
                        ItemSlot.drawIcon(g, px, py, Integer.parseInt(data[5]), Integer.parseInt(data[6]), 1, false, false, Integer.parseInt(data[4]));
                        px += 16;
                        TextUtil.drawText(g, Integer.parseInt(data[7]), name, px, py, 0);
                        px += Game.font.stringWidth(name);
                        i += 2;
                        // Field 9 is set to -1 after the first draw, so any later "/-1" in this
                        // record is printed as plain text.
                        data[9] = "-1";
                        continue;
                    }
                    px = startPx;
                    width = 0;
                    --i;
                    py += GameData.lineHeight;
                    continue;
                }
            }
            // Plain characters are drawn only when px is not negative, so text scrolled off the
            // left edge takes up space but is not drawn.
            if ((width += (charWidth = Game.font.charWidth(ch))) <= maxWidth) {
                g.setColor(color);
                if (px >= 0) {
                    g.drawChar(ch, px, py, 0);
                }
                px += charWidth;
                // Drawing stops once the pen reaches the right screen edge at 240.
                if (px < 240) continue;
                break;
            }
            // On overflow, the same character is retried at the start of the next row.
            px = startPx;
            width = 0;
            --i;
            py += GameData.lineHeight;
        }
    }

    /**
     * Opens the list screen on the tab last saved in savedMenuIndex, with the cursor at the top.
     */
    public static void open() {
        GameData.cursor = 0;
        GameData.menuIndex = GameData.savedMenuIndex;
        Game.setScreen(Game.MESSAGES);
        GameData.mode = 0;
        GameData.selectTab(GameData.menuIndex, true);
    }

    public static void openEmotePicker() {
        Game.setScreen(50);
    }

    /**
     * Screen 51 shows the item grid; the grid is reset and reloaded each time, and lastCursor is
     * synced so handleItemPickerInput can detect moves.
     */
    public static void openItemPicker() {
        Game.setScreen(51);
        if (Game.itemGrid != null) {
            Game.itemGrid.setBounds(4, 8, 42, 40);
            Game.itemGrid.resetScroll();
            Game.itemGrid.resetScroll();
            Game.loadItems();
            Game.itemGrid.filterMap = null;
            Game.listOffset = 0;
            Dialog.openPanel(false, false, 8);
            lastCursor = Game.itemGrid.cursor;
        }
    }

    public static void handleInput() {
        int k;
        if (GameData.mode == 0) {
            // The tab keys step menuIndex through tabNameIds with wrap-around; for example, stepping
            // left from 0 gives 7. The new tab is reloaded and the cursor reset.
            if (Game.isKeyPressed(4112)) {
                k = --GameData.menuIndex;
                if (k < 0) {
                    GameData.menuIndex = tabNameIds.length - 1;
                }
                GameData.selectTab(GameData.menuIndex, true);
                GameData.cursor = 0;
            } else if (Game.isKeyPressed(8256)) {
                k = ++GameData.menuIndex;
                if (k >= tabNameIds.length) {
                    GameData.menuIndex = 0;
                }
                GameData.selectTab(GameData.menuIndex, true);
                GameData.cursor = 0;
            }
            if (Game.isKeyPressed(0x40000)) {
                Game.goBack();
                // Leaving the screen clears every recent ring's waiting count and ticks, and the
                // lines still shown, so tickers start again from new records only.
                recentWaiting = new int[7];
                for (k = 0; k < 7; ++k) {
                    GameData.recentWaiting[k] = 0;
                    scrollTicks[k] = 0;
                }
                scrollLine = scrollLineAlt = null;
                scrollText = null;
                scrollOffsetMain = scrollOffsetAlt = 0;
            } else if (Game.isKeyPressed(196640)) {
                String[] item;
                k = 0;
                item = null;
                if (GameData.currentLines != null && GameData.currentLines.length > 0) {
                    // Field 0 of the record under the cursor is the sender id; 0 stands for no
                    // sender.
                    item = TextUtil.split(GameData.currentLines[GameData.cursor], "^", 11);
                    k = Integer.parseInt(item[0]);
                }
                int uid = k;
                Dialog.actionCursor = 0;
                // Chooses the action list: tabs 0 and 6 offer the owner list unless the sender is
                // 0. Tabs 1 to 5 fall back to the read-only list when the player lacks the team,
                // guild or faction they need. Otherwise they offer the empty list for sender 0 and
                // the full list for anyone else.
                switch (GameData.menuIndex) {
                    case 0: 
                    case 6: {
                        if (uid == 0) {
                            HudState.showActions(actionsReadOnly);
                            break;
                        }
                        HudState.showActions(actionsOwner);
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 8: {
                        if (GameData.menuIndex == 4 && GameCore.player.teamId == 0 || GameData.menuIndex == 5 && !Pet.isGuildMember() || GameData.menuIndex == 8 && GameCore.player.factionName.equals(Game.getMessage(163))) {
                            HudState.showActions(actionsReadOnly);
                            break;
                        }
                        if (uid == 0) {
                            HudState.showActions(actionsEmpty);
                            break;
                        }
                        HudState.showActions(actionsFull);
                        break;
                    }
                    case 7: {
                        HudState.showActions(actionsReadOnly);
                        break;
                    }
                }
                if (GameData.currentLines != null && GameData.currentLines.length > 0) {
                    item = TextUtil.split(GameData.currentLines[GameData.cursor], "^", 11);
                    int id = Integer.parseInt(item[0]);
                    // The chosen sender and the record's item (fields 9 and 10) become the HUD
                    // target before HudState opens.
                    HudState.target = new Pet();
                    HudState.target.id = id;
                    HudState.target.name = item[2];
                    HudState.targetItem = new ItemSlot();
                    HudState.targetItem.id = Integer.parseInt(item[9]);
                    HudState.targetItem.uniqueId = Long.parseLong(item[10]);
                }
                HudState.open(0, false);
            }
            // The cursor keys are ignored while an overlay is active.
            if (!Overlay.isActive()) {
                if (Game.isKeyPressed(16388)) {
                    // Up stops at 0 and pulls firstVisible up with it. Down wraps from the last
                    // record to 0 and then lets ensureCursorVisible fix the view.
                    --GameData.cursor;
                    if (GameData.currentLines != null && GameData.cursor < 0) {
                        GameData.cursor = 0;
                    }
                    if (GameData.cursor < GameData.firstVisible) {
                        GameData.firstVisible = GameData.cursor;
                    }
                } else if (Game.isKeyPressed(33024)) {
                    ++GameData.cursor;
                    if (GameData.currentLines != null && GameData.cursor >= GameData.currentLines.length) {
                        GameData.cursor = 0;
                    }
                    GameData.ensureCursorVisible();
                }
            }
        } else if (GameData.mode == 1) {
            if (Dialog.actionList != null) {
                int n = Dialog.actionList.length;
                Dialog.moveMenu(n);
                // Number key N picks action N - 1 straight away, if that many actions exist.
                k = Game.getNumberKey() - 1;
                if (k >= 0 && k < n) {
                    Dialog.actionCursor = k;
                    GameData.performAction();
                } else if (Game.isKeyPressed(196608)) {
                    GameData.performAction();
                } else if (Game.isKeyPressed(0x40000)) {
                    GameData.mode = 0;
                }
            }
        } else if (GameData.mode == 3) {
            if (Game.isKeyPressed(393216)) {
                GameCore.popupState = 0;
                GameData.mode = 0;
            } else {
                Dialog.scrollPopup(false);
            }
        } else if (GameData.mode == 4) {
            if (Game.isKeyPressed(16388)) {
                // Up and down cycle settingIndex through 1 to 7 with wrap-around, skipping entry
                // 0.
                if (settingIndex == 1) {
                    settingIndex = (byte) (settingIds.length - 1);
                } else {
                    --settingIndex;
                }
            } else if (Game.isKeyPressed(33024)) {
                if (settingIndex == settingIds.length - 1) {
                    settingIndex = 1;
                } else {
                    ++settingIndex;
                }
            } else if (Game.isKeyPressed(65536)) {
                // Each press steps the setting's value to its next choice and back to 0 after the
                // last.
                if (Settings.values[settingIndex] + 1 == settingOptionIds[settingIndex].length) {
                    Settings.values[settingIndex] = 0;
                } else {
                    Settings.values[settingIndex]++;
                }
            } else if (Game.isKeyPressed(131072)) {
                // Saving returns to tab 0, writes the settings to the store and sends them to the
                // client.
                savedMenuIndex = 0;
                GameData.menuIndex = 0;
                GameData.selectTab(0);
                GameData.mode = 0;
                Store.save(true, 4);
                Game.client.sendSettings();
                Game.showMessage(Game.getMessage(164));
            } else if (Game.isKeyPressed(0x40000)) {
                GameData.mode = 0;
            }
        }
    }

    public static void paint(Graphics g) {
        int setting;
        int y;
        String[] item;
        if (GameData.mode != 4) {
            // Modes 1 and 3 draw over the list, so the list is painted first in every mode except
            // settings.
            GameCanvas.setClipArea(0, 0, 240, 320);
            Painter.drawHeader(g, 2, 3, Game.getText(0, 31));
            Painter.drawTabs(g, 10, 40, 220, 230, 20, 5, 5, GameData.menuIndex, tabNameIds);
            // Tabs whose tabNameIds entry is 48 or 45 show a notice instead when there are no team or
            // guild members.
            if (tabNameIds[GameData.menuIndex] == 48 && Game.teamMembers.size() == 0) {
                Game.drawNotice(g, Game.getLabel(162), Game.getText(1, 139));
            }
            if (tabNameIds[GameData.menuIndex] == 45 && Game.guildMembers.size() == 0) {
                Game.drawNotice(g, Game.getLabel(162), Game.getText(1, 138));
            }
            y = 60 + GameData.lineHeight;
            int total = 0;
            int row = 0;
            if (GameData.currentLines != null) {
                // Drawing starts at firstVisible and stops at the first null entry or at the first
                // record that would pass 280. The top record is always drawn, even when it is
                // taller than the area.
                for (byte i = GameData.firstVisible; i < GameData.currentLines.length && GameData.currentLines[i] != null; ++i) {
                    item = TextUtil.split(GameData.currentLines[i], "^", 11);
                    int recordHeight = GameData.measureHeight(item, 204);
                    if (i == GameData.firstVisible) {
                        y = 60 + GameData.lineHeight;
                    } else {
                        if (y + recordHeight > 280) break;
                    }
                    if (GameData.cursor == i) {
                        g.setColor(118467);
                        GameCanvas.fillArea(15, y - 1, 202, recordHeight + 1);
                    }
                    GameData.drawLine(g, TextUtil.split(GameData.currentLines[i], "^", 11), 15, y, 204, -1);
                    y += recordHeight;
                    ++row;
                }
                total = GameData.currentLines.length;
            }
            // The scroll bar is given the cursor, the rows drawn and the total count.
            Painter.drawScrollBar(g, 219, 60 + GameData.lineHeight, 9, 220 - GameData.lineHeight, GameData.cursor, row, total);
        }
        if (GameData.mode == 1) {
            Dialog.drawActions(g);
        } else if (GameData.mode == 3) {
            Dialog.drawPopup(g, 0, 0, -1, true);
        } else if (GameData.mode == 4) {
            Painter.drawTitle(g, true, 2, 3, Game.getMessage(165));
            Painter.drawBackground(g);
            Painter.drawHint(g, Game.getMessage(166), 42, 298, 156, 18, 301);
            // The highlight sits 26 pixels per row below y 36; for example, settingIndex 3 puts it
            // at y 114.
            Painter.drawHighlight(g, 30, 36 + settingIndex * 26, 185, 18, true);
            for (setting = 1; setting < settingIds.length; ++setting) {
                if (settingIndex == setting) {
                    TextDraw.setColors(g, -5041, 16179625, -1);
                } else {
                    TextDraw.setColors(g, 5385734, 16179625, -1);
                }
                TextDraw.drawString(g, Game.getLabel(settingIds[setting]) + Game.getMessage(167), 50, 40 + setting * 26);
                TextDraw.drawString(g, Game.getLabel(settingOptionIds[setting][Settings.values[setting]]), 170, 40 + setting * 26);
            }
        }
    }

    public static void handleEmoteInput() {
        if (Game.isKeyPressed(4096)) {
            // Left and right step by one cell, and up and down by one row of three cells, all
            // modulo 12. For example, cell 1 moved up gives -2, which wraps to 10.
            --GameData.dialIndex;
            if (dialIndex < 0) {
                GameData.dialIndex = 11;
            }
        } else if (Game.isKeyPressed(8192)) {
            ++GameData.dialIndex;
            if (dialIndex >= 12) {
                GameData.dialIndex = 0;
            }
        } else if (Game.isKeyPressed(16384)) {
            GameData.dialIndex = (byte)(dialIndex - 3);
            if (dialIndex < 0) {
                GameData.dialIndex = (byte)(dialIndex + 12);
            }
        } else if (Game.isKeyPressed(32768)) {
            GameData.dialIndex = (byte)(dialIndex + 3);
            if (dialIndex >= 12) {
                GameData.dialIndex = (byte)(dialIndex - 12);
            }
        } else if (Game.isKeyPressed(0x40000)) {
            // Back closes the dial and reopens keypad 14 without adding anything.
            Game.popScreen();
            Keypad.show((byte)14);
        } else if (Game.isKeyPressed(1)) {
            // These three keys select cells 10, 9 and 11 directly. They set Game.pendingKey to
            // 131072, the same mask the confirm check below tests.
            GameData.dialIndex = 10;
            Game.pendingKey = 131072;
        } else if (Game.isKeyPressed(2048)) {
            GameData.dialIndex = 9;
            Game.pendingKey = 131072;
        } else if (Game.isKeyPressed(1024)) {
            GameData.dialIndex = 11;
            Game.pendingKey = 131072;
        } else {
            // numberKeys[i] selects cell i - 1, so the key at index 1 picks cell 0, labelled "1".
            for (int i = 1; i < Game.numberKeys.length; ++i) {
                if (!Game.isKeyPressed(Game.numberKeys[i])) continue;
                GameData.dialIndex = (byte)(i - 1);
                Game.pendingKey = 131072;
                break;
            }
        }
        if (Game.isKeyPressed(131072)) {
            if (GameData.dialIndex < 10) {
                // Cells under 10 are zero-padded, so the token is always three characters long,
                // the "/NN" form drawLine looks for; cell 7 adds "/07".
                draft = draft + "/0" + GameData.dialIndex;
            } else {
                draft = draft + "/" + GameData.dialIndex;
            }
            Keypad.showWith((byte)14, Keypad.whisperTarget);
            Game.popScreen();
        }
    }

    public static void paintEmotePicker(Graphics g) {
        GameCanvas.setClipArea(0, 0, 240, 320);
        Painter.drawTitle(g, true, 2, 3, Game.getText(0, 31));
        // The 12 cells sit three per row at 60-pixel steps. Cell i is in column i % 3 and row i /
        // 3, and its label runs 1 to 9, then "*", "0", "#".
        for (int i = 0; i < 12; ++i) {
            String label = i == 9 ? "*" : (i == 10 ? "0" : (i == 11 ? "#" : i + 1 + ""));
            ImageBank.get(24).drawFrame(g, i, 51 + i % 3 * 60, 51 + i / 3 * 60, 0);
            TextDraw.drawStringAligned(g, label, 60 + i % 3 * 60, 69 + i / 3 * 60, 1);
            if (GameData.dialIndex != i) continue;
            g.drawRect(45 + i % 3 * 60, 51 + i / 3 * 60 - 6, 30, 40);
        }
    }

    private static void performAction() {
        // Every action first drops back to the list mode; only the settings action then switches
        // on to mode 4.
        GameData.mode = 0;
        int id = Dialog.actionList[Dialog.actionCursor];
        String[] item = null;
        int uid = 0;
        if (GameData.currentLines != null && GameData.currentLines.length > 0) {
            item = TextUtil.split(GameData.currentLines[GameData.cursor], "^", 11);
            uid = Integer.parseInt(item[0]);
        }
        switch (id) {
            case 82: {
                GameData.mode = 4;
                return;
            }
            case 83: {
                // Fields 9 and 10 hold the record's item type and key; type -1 means no item is
                // attached, so only a message is shown.
                int type = Integer.parseInt(item[9]);
                long key = Long.parseLong(item[10]);
                if (type == -1) {
                    Game.showMessage(Game.getMessage(171));
                    return;
                }
                Game.client.requestLinkInfo(uid, type, key);
                Game.showWaiting();
                return;
            }
            case 84: {
                // Composing is refused on tab 6 when the tab is empty and on tab 2 below player
                // level 10. Otherwise keypad 14 opens and the tab is saved so open() can return to
                // it.
                if (GameData.menuIndex == 6 && (GameData.currentLines == null || GameData.currentLines.length <= 0)) {
                    Game.showMessage(Game.getMessage(169));
                    return;
                }
                if (GameData.menuIndex == 2 && GameCore.player.level < 10) {
                    Game.showMessage(Game.getMessage(170));
                    return;
                }
                Keypad.show((byte)14);
                GameData.savedMenuIndex = GameData.menuIndex;
                return;
            }
            case 85: {
                // Actions aimed at the record's sender refuse or redirect when the sender is the
                // player.
                if (uid == GameCore.player.actorId) {
                    Game.openInfo(1, true);
                    return;
                }
                Game.showWaiting();
                Game.client.requestProfile(uid);
                return;
            }
            case 86: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(168));
                    return;
                }
                // The tab is saved, the list moves to tab 6, and keypad 14 opens with the sender
                // id as its parameter.
                GameData.savedMenuIndex = GameData.menuIndex;
                GameData.menuIndex = 6;
                Keypad.showWith((byte)14, uid);
                return;
            }
            case 87: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(175));
                    return;
                }
                Game.client.requestFriend(uid);
                return;
            }
            case 88: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(172));
                    return;
                }
                Game.client.requestTeamInvite(uid);
                return;
            }
            case 89: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(173));
                    return;
                }
                Game.showWaiting();
                Game.client.requestTrade(uid);
                return;
            }
            case 93: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(175));
                    return;
                }
                Game.blockPlayer(uid);
                return;
            }
            case 94: {
                if (uid == GameCore.player.actorId) {
                    Game.showMessage(Game.getMessage(174));
                    return;
                }
                // The record's sender name becomes the mail recipient before screen 63 opens.
                MailState.recipient = item[2];
                Game.setScreen(63);
            }
        }
    }

    public static void resetMessages() {
        // Zeroing starts and sizes makes countEntries report 0 for every tab, so old strings stay
        // in the arrays but are never read.
        for (byte i = 0; i < 8; ++i) {
            GameData.starts[i] = 0;
            GameData.sizes[i] = 0;
            GameData.wrapped[i] = false;
        }
        GameData.currentLines = null;
        lastTime = 0L;
    }

    public static void resetRecent() {
        // Only the ring positions are cleared; recentWaiting keeps its counts.
        for (byte i = 0; i < 7; ++i) {
            GameData.recentStarts[i] = 0;
            GameData.recentSizes[i] = 0;
            GameData.recentWrapped[i] = false;
        }
    }

    public static void clearSelection() {
        GameData.selectedTarget = -1;
        GameData.selectedItemSlot = -1;
        GameData.selectedKind = -1;
        selectedName = "";
        GameData.selectedItemId = -1;
        GameData.selectedQuality = -1;
        GameData.selectedCount = 0;
        GameData.selectedValue = 0;
    }

    static void selectTab(int n) {
        GameData.selectTab(n, true);
    }

    /**
     * With clearPending, choosing tab 6 or 5 clears that tab's pending flag. Tabs 4, 5 and 8 show
     * nothing without a team, guild members or a faction, and firstVisible goes back to the top in
     * every case.
     */
    static void selectTab(int tab, boolean clearPending) {
        if (clearPending) {
            if (tab == 6) {
                unreadPrivate = false;
            } else if (tab == 5) {
                unreadGuild = false;
            }
        }
        if (tab == 4 && Game.teamMembers.size() == 0 || tab == 5 && Game.guildMembers.size() == 0 || tab == 8 && GameCore.player.factionName.endsWith(Game.getMessage(163))) {
            GameData.currentLines = null;
        } else {
            GameData.currentLines = GameData.readRing(GameData.messages[tab], GameData.starts[tab], GameData.sizes[tab], GameData.wrapped[tab]);
        }
        GameData.firstVisible = 0;
    }

    // Copies a ring buffer into a new array, newest entry first.
    static String[] readRing(String[] buf, int start, int size, boolean wrapped) {
        // With wrapped false, the ring has not wrapped and holds slots start to size - 1. Reading
        // from size - 1 down gives newest first.
        if (buf == null) {
            return null;
        }
        int count = GameData.countEntries(buf, start, size, wrapped);
        String[] result = new String[count];
        if (!wrapped) {
            int k = 0;
            for (int j = size - 1; j >= start && k < count; --j, ++k) {
                result[k] = buf[j];
            }
        } else {
            // In a wrapped ring, the read starts just below the write slot and jumps to the end of
            // the buffer at -1. For example, with size 3 and 30 entries, it reads 2, 1, 0, 29 and
            // on down to 3.
            int j = size - 1;
            for (int k = 0; k < count; ++k) {
                if (j < 0) {
                    j = count - 1;
                }
                result[k] = buf[j];
                --j;
            }
        }
        return result;
    }

    // Records are stored as "sender^channel^name^text^time".
    static void addMessage(int sender, int channel, String name, String text, long time) {
        // Empty text is dropped before any ring is touched.
        if (text.equals("")) {
            return;
        }
        int target = channel;
        // Channel 11 is filed under tab 7, and its record carries 7 as the channel field.
        if (channel == 11) {
            target = 7;
        }
        String payload = sender + "^" + target + "^" + name + "^" + text + "^" + time;
        if (!GameData.isValidRecord(payload)) {
            return;
        }
        // The record goes into its tab's write slot and tab 0's, and then both rings advance.
        GameData.messages[target][GameData.sizes[target]] = payload;
        GameData.messages[0][GameData.sizes[0]] = payload;
        GameData.advanceRing(GameData.starts, GameData.sizes, GameData.wrapped, target, 30);
        GameData.advanceRing(GameData.starts, GameData.sizes, GameData.wrapped, 0, 30);
        // The raw channel picks the recent ring: 7 to ring 5, 11 to ring 6, and 6 and 5 to rings 3
        // and 4 when their setting is 0; everything else goes to ring 0.
        if (channel == 7) {
            GameData.addRecent(5, payload);
        } else if (channel == 11) {
            GameData.addRecent(6, payload);
        } else if (channel == 6) {
            unreadPrivate = true;
            // The pending flag stays clear when the tab is open on screen 49 or the player sent
            // the record.
            if (Game.isScreenShown(Game.MESSAGES) && GameData.menuIndex == 6 || sender == GameCore.player.actorId) {
                unreadPrivate = false;
            }
            if (Settings.values[6] == 0) {
                GameData.addRecent(3, payload);
            }
        } else if (channel == 5) {
            unreadGuild = true;
            if (Game.isScreenShown(Game.MESSAGES) && GameData.menuIndex == 5 || sender == GameCore.player.actorId) {
                unreadGuild = false;
            }
            if (Settings.values[5] == 0) {
                GameData.addRecent(4, payload);
            }
        } else {
            GameData.addRecent(0, payload);
        }
    }

    static void advanceRing(int[] starts, int[] sizes, boolean[] wrapped, int channel, int max) {
        // Before the first wrap, sizes only counts up. When it reaches max it goes back to 0 and
        // starts becomes 1, because the next write overwrites slot 0.
        if (!wrapped[channel]) {
            if (++sizes[channel] >= max) {
                sizes[channel] = 0;
                starts[channel] = 1;
                wrapped[channel] = true;
            }
            return;
        }
        // After wrapping, the write slot and the oldest slot move together, so starts stays one
        // ahead of sizes modulo max.
        if (++sizes[channel] >= max) {
            sizes[channel] = 0;
        }
        if (++starts[channel] >= max) {
            starts[channel] = 0;
        }
    }

    // Height in pixels that drawLine needs for a record at the given width.
    private static int measureHeight(String[] data, int maxWidth) {
        int width = 0;
        // Follows the same wrap rules as drawLine, without drawing, and starts at one row. For
        // example, a 300-pixel record at width 204 wraps once and gives 2 * lineHeight.
        int height = GameData.lineHeight;
        width = Game.screenGraphics.getFont().stringWidth("[" + Game.getText(0, tabNameIds[Integer.parseInt(data[1])]) + "]");
        width += Game.screenGraphics.getFont().stringWidth(data[2] + ":");
        for (int i = 0; i < data[3].length(); ++i) {
            char ch = data[3].charAt(i);
            if (data[3].charAt(i) == '/' && i + 2 < data[3].length()) {
                if (data[3].charAt(i + 1) >= '0' && data[3].charAt(i + 1) <= '1' && data[3].charAt(i + 2) >= '0' && data[3].charAt(i + 2) <= '9' && Integer.parseInt(data[3].substring(i + 1, i + 3)) < 12) {
                    width += 18;
                    if (width > maxWidth) {
                        width = 0;
                        --i;
                        height += GameData.lineHeight;
                    } else {
                        i += 2;
                    }
                    continue;
                }
                if (data[3].charAt(i + 1) == '-' && data[3].charAt(i + 2) == '1' && Integer.parseInt(data[9]) != -1) {
                    width += 16;
                    width += GameCanvas.graphics.getFont().stringWidth(data[8]);
                    if (width > maxWidth) {
                        width = 0;
                        --i;
                        height += GameData.lineHeight;
                        continue;
                    }
                    // Marking the link used makes a later "/-1" in the same record count as text,
                    // as in drawLine.
                    data[9] = "-1";
                    i += 2;
                    continue;
                }
            }
            width += Game.font.charWidth(ch);
            if (width <= maxWidth) continue;
            width = 0;
            --i;
            height += GameData.lineHeight;
        }
        return height;
    }

    static String formatLine(String in) {
        // Gives "[tab]sender:text" with tokens left as they are, without drawing.
        String[] data = TextUtil.split(in, "^", 11);
        StringBuffer out = new StringBuffer();
        out.append("[");
        out.append(Game.getText(0, tabNameIds[Integer.parseInt(data[1])]));
        out.append("]");
        out.append(data[2] + ":");
        out.append(data[3]);
        return out.toString();
    }

    public static void paintItemPicker(Graphics g) {
        if (!Overlay.isActive()) {
            Painter.drawTitle(g, true, 2, 3, Game.getText(0, 121));
        }
        Game.itemGrid.paint(g);
        Game.drawPointer(g, Game.pointerX, Game.pointerY, 19, 19);
        // The hint appears only when more items exist than rows are visible.
        if (Dialog.maxItems - Dialog.visibleRows > 0) {
            Painter.drawHint(g, Game.getMessage(176), 50, 300, 140, 18, 303);
        }
        if (Dialog.selectedGoods != null) {
            Dialog.drawPopup(g, 0, 0, 140, true);
        }
        if (MailState.popupMode == 1) {
            Painter.drawMenu(g, "", new String[]{Game.getText(0, 2), Game.getText(0, 39)}, Dialog.actionCursor, 142, true, "", true);
            int[] popbox = {72, 130, 16, 16, 347218, 16707534};
            Painter.drawBox(g, popbox[0], popbox[1], popbox[2], popbox[3], popbox[4], popbox[5]);
            g.setColor(0);
            g.drawRect(71, 129, 17, 17);
            if (Dialog.selectedGoods != null) {
                Dialog.selectedGoods.draw(g, 72, 130, false, false);
                String iname = Dialog.selectedGoods.name;
                TextDraw.setColors(g, 16179625, -16777216, -1);
                TextDraw.drawString(g, iname, 100, 125);
            }
            g.setColor(15910705);
            g.fillRect(129, 154, 22, 13);
            g.setColor(0);
            g.drawRect(129, 154, 22, 13);
            TextDraw.setColors(g, 0, 0, -1);
            TextDraw.drawString(g, Dialog.quantity + "", 134, 154);
            TextDraw.setColors(g, 16179625, -16777216, -1);
            TextDraw.drawString(g, Game.getText(0, 63), 74, 155);
            Game.arrows.update();
            Game.arrows.draw(g, 120, 157, 0);
            Game.arrows.draw(g, 161, 157, 1);
        }
    }

    public static void handleItemPickerInput() {
        if (MailState.popupMode == 1) {
            Dialog.moveMenu(Game.popupOptions.length);
            // In the amount popup, the held keys step Dialog.quantity through 1 to the stack size
            // with wrap-around; for a stack of 5, stepping down from 1 gives 5.
            if (Game.isKeyHeld(4112)) {
                --Dialog.quantity;
                if (Dialog.quantity <= 0) {
                    Dialog.quantity = Dialog.selectedGoods.count;
                }
            } else if (Game.isKeyHeld(8256)) {
                ++Dialog.quantity;
                if (Dialog.quantity > Dialog.selectedGoods.count) {
                    Dialog.quantity = 1;
                }
            } else if (Game.isKeyPressed(0x40000)) {
                MailState.popupMode = 0;
            } else if (Game.isKeyPressed(196608)) {
                // Action 1 of the popup cancels; otherwise the grid item's fields and the amount
                // become the selection.
                if (Dialog.actionCursor == 1) {
                    MailState.popupMode = 0;
                    return;
                }
                ItemSlot item = Game.itemGrid.getSlot(Game.itemGrid.cursor);
                if (item == null) {
                    return;
                }
                // selectedTarget is only set for items with flag 32768 and at least one target;
                // otherwise it keeps its previous value.
                if (item.hasFlag(32768) && item.targets.length > 0) {
                    GameData.selectedTarget = (byte)item.targets[0];
                }
                GameData.selectedItemSlot = item.slot;
                GameData.selectedKind = (byte)item.kind;
                GameData.selectedValue = item.getValue();
                GameData.selectedName = item.name;
                GameData.selectedItemId = item.id;
                GameData.selectedQuality = (byte)item.quality;
                GameData.selectedCount = (byte)Dialog.quantity;
                MailState.popupMode = 0;
                // On screen 63 the pick is marked as attached before the picker closes.
                if (Game.getUnderScreen() == 63) {
                    MailState.itemAttached = true;
                }
                Game.popScreen();
            }
            return;
        }
        if (Game.isKeyPressed(0x40000)) {
            // Backing out from screen 49 reopens keypad 14 with its previous parameter.
            if (Game.getUnderScreen() == Game.MESSAGES) {
                Keypad.showWith((byte)14, Keypad.whisperTarget);
            }
            Game.popScreen();
            GameCore.popupState = 0;
        }
        Game.itemGrid.moveCursor();
        // The goods popup is refreshed only when the grid cursor moved while a popup is shown.
        if (lastCursor != Game.itemGrid.cursor && Dialog.selectedGoods != null) {
            Dialog.openPanel(false, false, 8);
            lastCursor = Game.itemGrid.cursor;
        }
        if (Game.isKeyPressed(196608)) {
            ItemSlot item = Game.itemGrid.getSlot(Game.itemGrid.cursor);
            if (item == null) {
                return;
            }
            if (item.hasFlag(32768) && item.targets.length > 0) {
                GameData.selectedTarget = (byte)item.targets[0];
            }
            GameData.selectedItemSlot = item.slot;
            GameData.selectedKind = (byte)item.kind;
            GameData.selectedValue = item.getValue();
            GameData.selectedName = item.name;
            GameData.selectedItemId = item.id;
            GameData.selectedQuality = (byte)item.quality;
            if (Game.getUnderScreen() == 63) {
                // On screen 63, bound items (bindState 1) are refused. Stacks over 1 open the
                // amount popup at 1, and single items are taken with count 1.
                if (item.bound == 1) {
                    Game.showMessage(Game.getMessage(177));
                    return;
                }
                if (Dialog.selectedGoods.count > 1) {
                    Dialog.quantity = 1;
                    Dialog.actionCursor = 0;
                    MailState.popupMode = 1;
                    return;
                }
                GameData.selectedCount = 1;
                Game.popScreen();
                return;
            }
            // On other screens the pick becomes an item link: "/-1" is appended and keypad 14
            // reopens.
            draft = draft + "/-1";
            Keypad.showWith((byte)14, Keypad.whisperTarget);
            Game.popScreen();
        } else {
            Dialog.scrollPopup(true);
        }
    }

    static void addRecent(int channel, String payload) {
        int k;
        // Ring 1 takes a record only if it is not already in the ring. When setting 7 is 1, the
        // record must also contain one of messages 178 to 180.
        if (channel == 1) {
            if (Settings.values[7] == 1 && payload.indexOf(Game.getMessage(178)) == -1 && payload.indexOf(Game.getMessage(179)) == -1 && payload.indexOf(Game.getMessage(180)) == -1) {
                return;
            }
            for (k = 0; k < GameData.recentLines[channel].length; ++k) {
                if (!payload.equals(GameData.recentLines[channel][k])) continue;
                return;
            }
        }
        GameData.recentLines[channel][GameData.recentSizes[channel]] = payload;
        GameData.advanceRing(recentStarts, recentSizes, recentWrapped, channel, 10);
        // The waiting count grows by one but never passes the entries held. For example, once a
        // 10-slot ring has wrapped, the count stays at 10 or below.
        ++recentWaiting[channel];
        k = GameData.countEntries(GameData.recentLines[channel], GameData.recentStarts[channel], GameData.recentSizes[channel], GameData.recentWrapped[channel]);
        if (recentWaiting[channel] > k) {
            GameData.recentWaiting[channel] = k;
        }
    }

    // Draws the scrolling notices at the bottom and the marquee line at the top.
    static void paintTicker(Graphics g) {
        int mainHeight = 0;
        // A new bottom line is taken only after the last one finished, trying ring 3, then 4, then
        // 0; scrollLineRing remembers which ring it came from.
        if (scrollLine == null) {
            scrollLineRing = 3;
            scrollLine = GameData.findRingEntry(recentLines[3], recentStarts[3], recentSizes[3], recentWrapped[3], recentWaiting[3]);
            if (scrollLine == null) {
                scrollLine = GameData.findRingEntry(recentLines[4], recentStarts[4], recentSizes[4], recentWrapped[4], recentWaiting[4]);
                scrollLineRing = 4;
            }
            if (scrollLine == null) {
                scrollLine = GameData.findRingEntry(recentLines[0], recentStarts[0], recentSizes[0], recentWrapped[0], recentWaiting[0]);
                scrollLineRing = 0;
            }
            if (scrollLine != null) {
                int h = GameData.measureHeight(TextUtil.split(scrollLine, "^", 11), 240);
                // Ticks are rows times period minus 1. With lineHeight 18, a two-row record gets
                // 89. Ticks fall by 2 per frame, and the line moves 2 pixels while ticks % 45 is
                // under 18: 9 frames per period, so 18 pixels per row and 36 in all.
                scrollTicks[scrollLineRing] = h / GameData.lineHeight * scrollPeriod - 1;
            }
        }
        if (scrollLine != null) {
            mainHeight = GameData.paintLinesBottom(g, 0, scrollOffsetMain, scrollLine, -1);
            SystemStats.counters[8]++;
            if (scrollTicks[scrollLineRing] % scrollPeriod < scrollRange) {
                scrollOffsetMain += 2;
            }
            scrollTicks[scrollLineRing] -= 2;
            // When the ticks run out, the line is dropped and its ring's waiting count falls by
            // one, so the next older record is shown next.
            if (scrollTicks[scrollLineRing] <= 0) {
                scrollTicks[scrollLineRing] = 0;
                scrollLine = null;
                --recentWaiting[scrollLineRing];
                scrollOffsetMain = 0;
            }
        }
        // Ring 1 uses its own line and offset and is drawn mainHeight pixels above the main line.
        if (scrollLineAlt == null && (scrollLineAlt = GameData.findRingEntry(recentLines[1], recentStarts[1], recentSizes[1], recentWrapped[1], recentWaiting[1])) != null) {
            int h = GameData.measureHeight(TextUtil.split(scrollLineAlt, "^", 11), 240);
            scrollTicks[1] = h / GameData.lineHeight * scrollPeriod - 1;
        }
        if (scrollLineAlt != null) {
            GameData.paintLinesBottom(g, mainHeight, scrollOffsetAlt, scrollLineAlt, 16179625);
            SystemStats.counters[8]++;
            if (scrollTicks[1] % scrollPeriod < scrollRange) {
                scrollOffsetAlt += 2;
            }
            scrollTicks[1] -= 2;
            if (scrollTicks[1] <= 0) {
                scrollOffsetAlt = 0;
                scrollTicks[1] = 0;
                scrollLineAlt = null;
                // drop the shown entry and everything older from channel 1
                String[] buf = recentLines[1];
                int waiting = recentWaiting[1];
                boolean wrap = recentWrapped[1];
                if (waiting > 0 && buf != null) {
                    int start = recentStarts[1];
                    int size = recentSizes[1];
                    int count = GameData.countEntries(buf, start, size, wrap);
                    if (!wrap) {
                        int k = 0;
                        for (int j = size - 1; j >= start && k < count; --j, ++k) {
                            // Counting newest first, entries from position waiting - 1 on are the
                            // shown record and older ones, and are set to null.
                            if (k >= waiting - 1) {
                                buf[j] = null;
                            }
                        }
                    } else {
                        int j = size - 1;
                        for (int k = 0; k < count; ++k) {
                            if (j < 0) {
                                j = count - 1;
                            }
                            if (k >= waiting - 1) {
                                buf[j] = null;
                            }
                            --j;
                        }
                    }
                }
                --recentWaiting[1];
            }
        }
        if (scrollText == null) {
            String record;
            // The top marquee tries ring 6 first, then ring 5.
            scrollTextRing = 6;
            record = GameData.findRingEntry(recentLines[6], recentStarts[6], recentSizes[6], recentWrapped[6], recentWaiting[6]);
            if (record == null) {
                scrollTextRing = 5;
                record = GameData.findRingEntry(recentLines[5], recentStarts[5], recentSizes[5], recentWrapped[5], recentWaiting[5]);
            }
            if (record != null) {
                // Width is measured on a copy of the record, as one unwrapped row, since drawLine is
                // later given this width as its limit.
                String[] data = TextUtil.split(record, "^", 11);
                GameData.scrollText = TextUtil.split(record, "^", 11);
                int width = Game.screenGraphics.getFont().stringWidth("[" + Game.getText(0, tabNameIds[Integer.parseInt(data[1])]) + "]");
                width += Game.screenGraphics.getFont().stringWidth(data[2] + ":");
                for (int i = 0; i < data[3].length(); ++i) {
                    char ch = data[3].charAt(i);
                    if (data[3].charAt(i) == '/' && i + 2 < data[3].length()) {
                        if (data[3].charAt(i + 1) >= '0' && data[3].charAt(i + 1) <= '1' && data[3].charAt(i + 2) >= '0' && data[3].charAt(i + 2) <= '9' && Integer.parseInt(data[3].substring(i + 1, i + 3)) < 12) {
                            width += 18;
                            i += 2;
                            continue;
                        }
                        if (data[3].charAt(i + 1) == '-' && data[3].charAt(i + 2) == '1' && Integer.parseInt(data[9]) != -1) {
                            width += 16;
                            width += GameCanvas.graphics.getFont().stringWidth(data[8]);
                            data[9] = "-1";
                            i += 2;
                            continue;
                        }
                    }
                    width += Game.font.charWidth(ch);
                }
                GameData.scrollWidth = width;
                // Offset -240 places the text just past the right edge; the pen x is
                // -scrollOffset.
                GameData.scrollOffset = -240;
            }
        } else if (scrollText != null) {
            // The marquee is clipped to the top row, 213 pixels wide, and redrawn 6 pixels further
            // left each frame. It finishes once the whole text has passed the left edge, and then
            // its ring's waiting count drops.
            g.setClip(0, 0, 213, GameData.lineHeight);
            GameCanvas.setClipArea(0, 0, 240, GameData.lineHeight);
            GameCanvas.clearArea(g, 0, 0, 240, GameData.lineHeight);
            // drawLine marks the record's item link as drawn, so each frame draws a copy of it
            String[] line = new String[scrollText.length];
            System.arraycopy(scrollText, 0, line, 0, line.length);
            GameData.drawLine(g, line, -scrollOffset, 0, scrollWidth, -1);
            g.setClip(0, 0, 240, 320);
            SystemStats.counters[8]++;
            scrollOffset += 6;
            if (scrollOffset > scrollWidth) {
                scrollText = null;
                GameData.scrollOffset = -240;
                --recentWaiting[scrollTextRing];
            }
        }
    }

    // Returns the want-th newest entry of a ring buffer, or null.
    private static String findRingEntry(String[] buf, int start, int size, boolean wrapped, int want) {
        // want 1 is the newest record; want equal to the entry count is the oldest. Zero or less
        // means nothing is waiting.
        if (want <= 0) {
            return null;
        }
        if (buf == null) {
            return null;
        }
        int count = GameData.countEntries(buf, start, size, wrapped);
        if (!wrapped) {
            int k = 0;
            for (int j = size - 1; j >= start && k < count; --j, ++k) {
                if (k != want - 1) continue;
                return buf[j];
            }
        } else {
            int j = size - 1;
            for (int k = 0; k < count; ++k) {
                if (j < 0) {
                    j = count - 1;
                }
                if (k == want - 1) {
                    return buf[j];
                }
                --j;
            }
        }
        return null;
    }

    private static int countEntries(String[] buf, int start, int size, boolean wrapped) {
        // An unwrapped ring holds size - start records; for example, start 0 and size 5 gives 5.
        // A wrapped ring is full, and the whole buffer length is used.
        int c = size - start;
        if (c < 0 || wrapped) {
            c = buf.length;
        }
        return c;
    }

    // Draws a record above the soft key bar, at most two lines high; returns the height used.
    private static int paintLinesBottom(Graphics g, int baseY, int scrollY, String text, int color) {
        int height = GameData.measureHeight(TextUtil.split(text, "^", 11), 240);
        // Height is capped at two rows. The clip window sits on top of the soft key bar and baseY,
        // and text taller than the window scrolls up through it as scrollY grows.
        if (height / GameData.lineHeight > 2) {
            height = GameData.lineHeight << 1;
        }
        GameCanvas.setClipArea(0, 320 - baseY - Game.softkeyBar.getHeight(20) - height, 240, height);
        GameCanvas.clearArea(g, 0, 320 - baseY - height - Game.softkeyBar.getHeight(20), 240, height);
        GameData.drawLine(g, TextUtil.split(text, "^", 11), 0, 320 - scrollY - baseY - height - Game.softkeyBar.getHeight(20), 240, color);
        GameCanvas.setClipArea(0, 0, 240, 320);
        return height;
    }

    public static boolean isValidRecord(String record) {
        try {
            // A record passes only if fields 0, 4 to 7, 9 and 10 parse as numbers and field 1 is a
            // tab's channel, from 0 to 7. Any parse failure or missing field returns false.
            String[] data = TextUtil.split(record, "^", 11);
            Integer.parseInt(data[0]);
            int type = 0;
            if ((type = Integer.parseInt(data[1])) < 0 || type > 7) {
                return false;
            }
            type = Integer.parseInt(data[4]);
            type = Integer.parseInt(data[5]);
            type = Integer.parseInt(data[6]);
            type = Integer.parseInt(data[7]);
            type = Integer.parseInt(data[9]);
            Long.parseLong(data[10]);
        } catch (Exception exception) {
            Game.getMessage(181);
            return false;
        }
        return true;
    }
}
