/*
 * Runs the game's menu screens as a state machine keyed by the static screenState. enterState
 * rebuilds the item list, title and flags for a screen number, update turns held keys into
 * selection moves, confirmations and back steps, and paint draws whichever screen is current.
 * pushState saves the current screen number on stateStack before entering a new one, popState
 * restores the last saved number, and replaceState empties the stack. Championship standings are
 * copied from GameMIDlet.records into slotOwners and slotValues. Online rankings fill entries
 * through request loops that each run a PageFetcher on its own thread and read its result once
 * MessageDialog.waitFor returns.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine and screen renderer.
 * Manages navigation stack, item list, selection, and all menu screens.
 * States: main, bike select, track select, options, pause, records, settings.
 */
public final class Settings {
    // Icon positions in the flags sprite sheet (x, y, w, h)
    private static final byte[][] iconRects = {
        {0, 0, 18, 12},
        {0, 12, 18, 12},
        {0, 24, 18, 12},
        {0, 36, 18, 12},
        {0, 48, 18, 12},
        {0, 60, 18, 12},
        {0, 72, 18, 12},
        {0, 84, 18, 12}
    };

    /**
     * Points indexed by finishing position, so place 0 earns 10 and place 7 earns 1. Screen 10
     * displays these values and confirming screen 10 adds them to records through addPoints.
     */
    public static final byte[] pointsTable = {10, 8, 6, 5, 4, 3, 2, 1};
    /**
     * Owner id of each place, taken from the even indices of GameMIDlet.records when screen 11 is
     * entered. drawRow also uses it to index iconRects, so every value must lie between 0 and 7.
     */
    public static byte[] slotOwners = new byte[8];
    /**
     * Per-place value shown by drawRow. Screen 11 loads points totals here from the odd indices of
     * records, while screen 10 formats the stored value as a time.
     */
    public static int[] slotValues = new int[8];
    /**
     * Place whose row drawRow highlights. It is static, so it keeps its value between screens and
     * Settings instances.
     */
    public static byte selectedSlot;

    /**
     * Index into items for the current screen. The same number also picks the bike, track or
     * championship, and on screen 15 the group within entries.
     */
    public int selected;

    /**
     * Static, so a new Settings instance reopens this screen through its constructor.
     */
    public static int screenState;

    /**
     * Labels of the current screen. onItemSelected mostly identifies an action by comparing these
     * strings, not by position.
     */
    public Vector items;

    /**
     * Integer screen numbers to return to. When it is non-empty, paint shows the layout[4] icon at
     * the bottom right.
     */
    public Vector stateStack;

    /**
     * Running total of update deltas, used as the rotation angle of the 3D preview on screens 1
     * and 2. enterState does not reset it, so the rotation carries on across screens.
     */
    private int elapsedTime;

    /**
     * Update count since enterState or since the last left/right move. The marquee for text too
     * wide to fit holds still until this passes 10.
     */
    private int tick;

    /**
     * Set to -250 or 250 by a left or right move. On screen 13 it eases back to 0 and is turned
     * into an extra rotation of the flag ring.
     */
    public int spinAngle;

    /**
     * Four ranking groups filled by readEntries. Screen 15 shows entries[selected], so it must be
     * non-null before that screen is entered.
     */
    public Entry[][] entries;

    public int savedSelection;

    /**
     * Main-menu choice 0, 1 or 2. Value 2 sends bike selection on to screen 13 instead of track
     * selection.
     */
    public static int menuChoice;

    /**
     * When true, paint draws the items as a centred list on a black band and nothing else.
     */
    private boolean listView;

    private String title;

    /**
     * Ranking request kind written by writeRequest: 1 for the first online option, 2 for the
     * second.
     */
    public int requestType;

    /**
     * Pixel height of one table row: 20 on screens 10 and 11, 40 on screen 15.
     */
    public int rowHeight;

    public int scrollOffset;

    /**
     * Scroll limit, worked out as rowHeight * (rows + 1) minus the visible height (screenHeight -
     * 38). For example, 20 * 9 - (160 - 38) = 58 on a 160-pixel screen with 8 rows. A negative
     * result means the content fits, and update then keeps the offset at 0.
     */
    public int maxScroll;

    /**
     * Counts paint calls on scrollable tables. The scroll arrows show only while blinkTimer % 50
     * is above 25, which is 24 frames of every 50.
     */
    private int blinkTimer;

    /**
     * Camera for the 3D bike and track previews. update rebuilds its matrix every frame on screens
     * 1 and 2.
     */
    private CameraBase sceneView;

    /**
     * When true, keys 0 and 1 move the selection up and down, clamped at both ends.
     */
    private boolean scrollable;

    /**
     * When true, keys 3 and 2 move the selection left and right, wrapping around the ends.
     */
    private boolean horizontalNav;

    public static int selectedBike;

    public static int selectedTrack;

    /**
     * Name to send when registering. It holds either what the player typed or a name the server
     * suggested; submitName sends its bytes.
     */
    public String responseText;

    public Image background;

    /**
     * Sprite rectangles (x, y, w, h) in ticksImage. paint uses entries 0 and 1 beside the selected
     * label, 3 at the bottom left, 4 at the bottom right, 5 for the lock, and 6 and 7 for the
     * scroll arrows. The widths in column 2 also reserve the space around the marquee text.
     */
    public static final byte[][] layout = {
        {0, 0, 8, 14},
        {7, 0, 8, 14},
        {0, 24, 10, 10},
        {0, 14, 12, 10},
        {0, 34, 13, 10},
        {0, 44, 10, 13},
        {0, 56, 11, 7},
        {0, 62, 11, 7}
    };

    /**
     * Read in pairs as (x, y) offsets from the map image's top-left corner, one pair for each of
     * the eight choices on screen 13.
     */
    private static final byte[] dotOffsets = {
        50, 15, 29, 8, 9, 10, 28, 12, 24, 8, 32, 18, 26, 17, 60, 40
    };

    /**
     * Column offsets, measured from each row's baseX, used by drawRow on screens 10 and 11.
     * listWidth is used to centre the block of rows.
     */
    public static int slotIconOffset;
    public static int valueX;
    public static int labelX;
    public static int listWidth;

    /**
     * Once true, locked entries can be chosen, the pause menu gains two extra items, and paint
     * marks the top-left corner with a small cross.
     */
    public static boolean secretUnlocked = false;
    // Key sequence that unlocks the cheat entries
    public static int[] secretCode = {7, 0, 4, 2, 2, 2, 4, 0};
    /**
     * Index of the next key expected from secretCode.
     */
    public int codeProgress = 0;

    /**
     * Creates the list containers and the preview camera, then enters the screen last stored in
     * screenState.
     */
    public Settings() {
        if (stateStack == null) {
            stateStack = new Vector();
        }
        items = new Vector();
        // The camera must be registered with Renderer before enterState runs, because screens 1
        // and 2 reposition it.
        sceneView = new CameraBase(10, 30000, 512, 4096);
        Renderer.setCamera(sceneView);
        enterState(screenState);
    }

    /**
     * Resets the per-screen fields, then fills items and title for the given screen number. The
     * defaults are a vertical-list-off, horizontal-navigation layout over the menu background,
     * which individual cases override.
     */
    private void enterState(int state) {
        tick = 0;
        scrollable = false;
        horizontalNav = true;
        items.removeAllElements();
        // Keeps the outgoing selection before every screen starts again at item 0.
        savedSelection = selected;
        selected = 0;
        screenState = state;
        listView = false;
        title = "";
        background = GameMIDlet.menuBackground;

        switch (state) {
            // Main menu. The online and order items are optional, but the actions still line up
            // because onItemSelected matches item text, not position.
            case 0:
                background = GameMIDlet.coverImage;
                addItem(GameMIDlet.texts[0]);
                addItem(GameMIDlet.texts[2]);
                addItem(GameMIDlet.texts[1]);
                addItem(GameMIDlet.texts[4]);
                if (GameMIDlet.onlineEnabled) {
                    addItem(GameMIDlet.texts[3]);
                }
                if (GameMIDlet.orderEnabled) {
                    addItem(GameMIDlet.texts[70]);
                }
                addItem(GameMIDlet.texts[9]);
                addItem(GameMIDlet.texts[10]);
                addItem(GameMIDlet.texts[5]);
                break;
            case 1:
                title = GameMIDlet.texts[38];
                addItem(GameMIDlet.texts[14]);
                addItem(GameMIDlet.texts[15]);
                addItem(GameMIDlet.texts[16]);
                addItem(GameMIDlet.texts[17]);
                // Puts the camera back at its bike-preview position. Ambient and parallel lighting
                // are zeroed so the locked-bike shading set in paint starts from a known state.
                sceneView.setPosition(10, 30000, 512, 4096);
                Renderer.setAmbient(0);
                Renderer.setParallel(0);
                break;
            case 2:
                title = GameMIDlet.texts[39];
                // One item for each of the GameMIDlet.maxRecords tracks, with labels taken from
                // texts[52] onward.
                for (int i = 0; i < GameMIDlet.maxRecords; i++) {
                    addItem(GameMIDlet.texts[52 + i]);
                }
                sceneView.setPosition(10, 30000, 256, 4096);
                // Loads track 0 now, because update reloads a track only when the selection
                // changes.
                GameMIDlet.menuTrack.loadFromBytes(ResourceLoader.getInstance().readFile(GameMIDlet.circuitFiles[0]));
                break;
            case 3:
                background = GameMIDlet.coverImage;
                // The on or off word is appended to the label. onItemSelected finds the item again
                // with startsWith(texts[6]) and rewrites it whenever the setting is toggled.
                addItem(GameMIDlet.texts[6] + " " + (GameMIDlet.soundOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]));
                addItem(GameMIDlet.texts[72] + " " + (GameMIDlet.vibrateOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]));
                break;
            case 4:
                addItem(GameMIDlet.texts[49]);
                addItem(GameMIDlet.texts[50]);
                break;
            // Pause menu. It uses vertical-only navigation in list view, and it is the one screen
            // that paint and update still handle during RaceScene.phase 1.
            case 5:
                addItem(GameMIDlet.texts[11]);
                addItem(GameMIDlet.texts[45]);
                addItem(GameMIDlet.texts[6] + " " + (GameMIDlet.soundOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]));
                addItem(GameMIDlet.texts[72] + " " + (GameMIDlet.vibrateOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]));
                addItem(GameMIDlet.texts[69]);
                if (secretUnlocked) {
                    addItem("WIN RACE ");
                    addItem("LOST RACE");
                }
                scrollable = true;
                horizontalNav = false;
                listView = true;
                break;
            case 6:
                addItem(GameMIDlet.texts[19]);
                addItem(GameMIDlet.texts[20]);
                scrollable = false;
                horizontalNav = true;
                break;
            // With no items, paint returns at once in list view and update ignores this screen
            // completely.
            case 7:
                listView = true;
                break;
            case 8:
            case 9:
                addItem(GameMIDlet.texts[19]);
                addItem(GameMIDlet.texts[20]);
                scrollable = true;
                horizontalNav = false;
                listView = true;
                break;
            // Race result table. Confirming its single item adds the race's points and moves on to
            // screen 11.
            case 10: {
                rowHeight = 20;
                title = GameMIDlet.texts[41];
                RaceScene.startTransition(0, 0);
                addItem(GameMIDlet.texts[11]);
                int viewHeight = GameScreen.screenHeight - 38;
                // Counts the header row plus eight place rows, for example 20 * 9 = 180 pixels of
                // content.
                maxScroll = rowHeight * (slotValues.length + 1) - viewHeight;
                scrollOffset = 0;
                break;
            }
            case 11: {
                rowHeight = 20;
                title = GameMIDlet.texts[41];
                // Reloads the saved championship so the standings reflect the latest records.
                GameMIDlet.loadGameData();

                // records holds eight (owner, points) pairs, so index 2i is the owner and 2i + 1
                // the points of place i.
                for (int i = 0; i < 8; i++) {
                    slotOwners[i] = GameMIDlet.records[i * 2];
                    slotValues[i] = GameMIDlet.records[i * 2 + 1];
                }

                // If no place belongs to playerKey, selectedSlot keeps its earlier value. If
                // several do, the last match wins.
                for (byte slot = 0; slot < 8; slot++) {
                    if (GameMIDlet.records[slot * 2] == GameMIDlet.playerKey) {
                        selectedSlot = slot;
                    }
                }

                selectedTrack = GameMIDlet.raceCount;
                selectedBike = GameMIDlet.championshipBike;
                addItem(GameMIDlet.texts[11]);
                addItem(GameMIDlet.texts[23]);
                int viewHeight = GameScreen.screenHeight - 38;
                maxScroll = rowHeight * (slotValues.length + 1) - viewHeight;
                scrollOffset = 0;
                break;
            }
            case 12:
                background = GameMIDlet.coverImage;
                addItem(GameMIDlet.texts[11]);
                addItem(GameMIDlet.texts[26]);
                break;
            case 13:
                title = GameMIDlet.texts[40];
                for (int i = 0; i < 8; i++) {
                    addItem(GameMIDlet.texts[27 + i]);
                }
                spinAngle = 0;
                break;
            case 14:
                background = GameMIDlet.coverImage;
                addItem(GameMIDlet.texts[35]);
                addItem(GameMIDlet.texts[36]);
                addItem(GameMIDlet.texts[37]);
                break;
            // Ranking screen. Its row count comes from group 0, and update recalculates maxScroll
            // whenever another group is selected.
            case 15: {
                addItem(GameMIDlet.texts[46]);
                addItem(GameMIDlet.texts[35]);
                addItem(GameMIDlet.texts[36]);
                addItem(GameMIDlet.texts[37]);
                rowHeight = 40;
                title = GameMIDlet.texts[41];
                RaceScene.startTransition(0, 0);
                int viewHeight = GameScreen.screenHeight - 38;
                maxScroll = rowHeight * (entries[0].length + 1) - viewHeight;
                scrollOffset = 0;
                break;
            }
            // Online flow entry. The stack is reduced to the main menu so that backing out returns
            // there. update then switches this screen to 4 and runs registration and upload.
            case 17:
                stateStack.removeAllElements();
                stateStack.addElement(new Integer(0));
                addItem(GameMIDlet.texts[49]);
                addItem(GameMIDlet.texts[50]);
                break;
        }
    }

    /**
     * Appends a label and returns its index. The callers here ignore the returned index.
     */
    private int addItem(String text) {
        items.addElement(text);
        return items.size() - 1;
    }

    /**
     * Position 0 draws upFrame with its top at y, position 1 draws downFrame with its bottom at y,
     * and any other value draws nothing.
     */
    private static void drawEdgeImage(Graphics g, byte position, int y) {
        switch (position) {
            case 0:
                g.drawImage(GameMIDlet.upFrame, 0, y, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                g.drawImage(GameMIDlet.downFrame, 0, y - GameMIDlet.downFrame.getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the current screen. The pause bar (6) and list views return early; every other screen
     * gets the full layout: background, top stripe with title, bottom stripe with the selected
     * item and soft-key icons, then any screen-specific content.
     */
    public final void paint(Graphics g) {
        // During RaceScene.phase 1 only the pause menu draws, leaving the race image untouched.
        if (RaceScene.phase == 1 && screenState != 5) {
            return;
        }

        // Screen 6 paints only a dark bar along the bottom edge, so everything above it stays as
        // drawn before.
        if (screenState == 6) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(0xFF202020);
            g.fillRect(0, GameScreen.screenHeight - 19, GameScreen.screenWidth, 19);
            
            int centerX = GameScreen.screenWidth >> 1;
            int textY = GameScreen.screenHeight - 19 + ((19 - GameMIDlet.smallFont.lineHeight) >> 1);
            
            // Text width allowed between the icons: the screen width minus the widths of layout
            // entries 0, 1, 3 and 4.
            int maxWidth = GameScreen.screenWidth - layout[0][2] - layout[1][2] - layout[3][2] - layout[4][2];
            char[] text = ((String) items.elementAt(selected)).toCharArray();
            short[][] metrics = GameMIDlet.smallFont.measure(text, GameScreen.screenWidth);
            
            // Text that fits is centred. Wider text scrolls inside a clip as a marquee: the offset
            // is (tick - 10) mod (textWidth + dashWidth), and a second copy prefixed with " - "
            // follows at scrollX + textWidth so the loop has no gap. For example, with width 120
            // and dash width 9, the offset repeats every 129 updates.
            if (metrics[0][2] < maxWidth) {
                GameMIDlet.smallFont.drawString(g, (String) items.elementAt(selected), centerX, textY, Graphics.HCENTER | Graphics.TOP);
            } else {
                char[] dash = " - ".toCharArray();
                short dashWidth = GameMIDlet.smallFont.measure(dash, GameScreen.screenWidth)[0][2];
                g.setClip(layout[0][2] + layout[3][2], 0, maxWidth, GameScreen.screenHeight);
                int scrollX = layout[0][2] + layout[3][2] - RaceScene.mod(tick < 10 ? 0 : tick - 10, metrics[0][2] + dashWidth);
                GameMIDlet.smallFont.drawString(g, (String) items.elementAt(selected), scrollX, textY, Graphics.LEFT | Graphics.TOP);
                GameMIDlet.smallFont.drawString(g, " - " + items.elementAt(selected), scrollX + metrics[0][2], textY, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }

            RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[3], 1, GameScreen.screenHeight - layout[3][3] - 4);
            
            int iconY = GameScreen.screenHeight - layout[0][3] - 3;
            int leftX, rightX;
            // The arrows sit 2 pixels either side of centred text. For scrolling text they are
            // pinned just inside the screen edges instead.
            if (metrics[0][2] < maxWidth) {
                leftX = (centerX - (metrics[0][2] >> 1)) - layout[0][2] - 2;
                rightX = (metrics[0][2] >> 1) + centerX + 2;
            } else {
                leftX = layout[3][2];
                rightX = GameScreen.screenWidth - layout[4][2] - layout[3][2];
            }
            
            RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[0], leftX, iconY);
            RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[1], rightX, iconY);
            return;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // List view: every item on one band, with a green bar behind the selected line.
        if (listView) {
            if (items.size() == 0) {
                return;
            }
            // Centres the block vertically. For example, with screen height 160, line height 10,
            // gap 4 and 5 items, y = 80 - 35 = 45.
            int y = (GameScreen.screenHeight >> 1) - ((GameMIDlet.smallFont.lineHeight + GameMIDlet.smallFont.lineGap) * items.size() >> 1);
            
            g.setColor(0xFF000000);
            // The band starts half a gap above the first line and is one pixel taller than all the
            // line slots together.
            g.fillRect(0, y - (GameMIDlet.smallFont.lineGap >> 1), GameScreen.screenWidth, 1 + (GameMIDlet.smallFont.lineHeight + GameMIDlet.smallFont.lineGap) * items.size());

            for (int i = 0; i < items.size(); i++) {
                if (i == selected) {
                    g.setColor(0xFF74A46B);
                    g.fillRect(0, y, GameScreen.screenWidth, GameMIDlet.smallFont.lineHeight + 1);
                }
                GameMIDlet.smallFont.drawString(g, (String) items.elementAt(i), GameScreen.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += GameMIDlet.smallFont.lineHeight + GameMIDlet.smallFont.lineGap;
            }
            return;
        }

        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The background image is centred, so larger images are cropped evenly on both sides.
        int imgX = GameScreen.screenWidth - background.getWidth() >> 1;
        int imgY = GameScreen.screenHeight - background.getHeight() >> 1;
        g.drawImage(background, imgX, imgY, Graphics.TOP | Graphics.LEFT);

        RaceScene.drawFramedImage(g, GameMIDlet.stripeImage, -2, 0, GameScreen.screenWidth + 4, 19);
        
        int centerX = GameScreen.screenWidth >> 1;
        int titleY = 0;
        
        int maxWidth = GameScreen.screenWidth - layout[0][2] - layout[1][2] - layout[3][2] - layout[4][2];
        
        if (title != null && title != "") {
            char[] titleText = title.toCharArray();
            // Measured against a 500-pixel limit, so the first line's width can reach the full
            // title width for the fits-or-scroll test.
            short[][] metrics = GameMIDlet.smallFont.measure(titleText, 500);
            
            if (metrics[0][2] < maxWidth) {
                GameMIDlet.smallFont.drawString(g, title, centerX, 9, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                char[] dash = " - ".toCharArray();
                short dashWidth = GameMIDlet.smallFont.measure(dash, GameScreen.screenWidth)[0][2];
                g.setClip(layout[0][2] + layout[3][2], 0, maxWidth, GameScreen.screenHeight);
                int scrollX = layout[0][2] + layout[3][2] - RaceScene.mod(tick < 10 ? 0 : tick - 10, metrics[0][2] + dashWidth);
                GameMIDlet.smallFont.drawString(g, title, scrollX, 9, Graphics.LEFT | Graphics.TOP);
                GameMIDlet.smallFont.drawString(g, " - " + title, scrollX + metrics[0][2], 9, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        }

        RaceScene.drawFramedImage(g, GameMIDlet.stripeImage, -2, GameScreen.screenHeight - 19, GameScreen.screenWidth + 4, 19);

        centerX = GameScreen.screenWidth >> 1;
        int bottomY = GameScreen.screenHeight - 19 + ((19 - GameMIDlet.smallFont.lineHeight) >> 1);
        
        maxWidth = GameScreen.screenWidth - layout[0][2] - layout[1][2] - layout[3][2] - layout[4][2];
        
        // The selected item is drawn in the bottom stripe using the same fit-or-marquee rule as
        // the title.
        char[] itemText = ((String) items.elementAt(selected)).toCharArray();
        short[][] metrics = GameMIDlet.smallFont.measure(itemText, 500);
        
        if (metrics[0][2] < maxWidth) {
            GameMIDlet.smallFont.drawString(g, (String) items.elementAt(selected), centerX, bottomY, Graphics.HCENTER | Graphics.TOP);
        } else {
            char[] dash = " - ".toCharArray();
            short dashWidth = GameMIDlet.smallFont.measure(dash, GameScreen.screenWidth)[0][2];
            g.setClip(layout[0][2] + layout[3][2], 0, maxWidth, GameScreen.screenHeight);
            int scrollX = layout[0][2] + layout[3][2] - RaceScene.mod(tick < 10 ? 0 : tick - 10, metrics[0][2] + dashWidth);
            GameMIDlet.smallFont.drawString(g, (String) items.elementAt(selected), scrollX, bottomY, Graphics.LEFT | Graphics.TOP);
            GameMIDlet.smallFont.drawString(g, " - " + items.elementAt(selected), scrollX + metrics[0][2], bottomY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // isLocked() is true when the selected entry is beyond what is unlocked. Such an entry
        // shows the layout[5] sprite at the bottom left instead of layout[3].
        if (!isLocked()) {
            RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[3], 1, GameScreen.screenHeight - layout[3][3] - 4);
        } else {
            drawLockIcon(g);
        }

        // The back icon appears only when popState has a screen to return to.
        if (stateStack.size() > 0) {
            RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[4], GameScreen.screenWidth - layout[4][2] - 1, GameScreen.screenHeight - layout[4][3] - 4);
        }

        // Drawn a second time after the back icon, so the lock ends up on top.
        if (isLocked()) {
            drawLockIcon(g);
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        // Bike select: a stats header, then the selected 3D bike. Lighting is switched on for
        // bikes above the unlocked level, which changes how they are shaded.
        if (screenState == 1) {
            drawHeader(g, 2, 21, GameScreen.screenWidth - 4, 20);
            Renderer.render(g);
            boolean locked = (selected > GameMIDlet.getLevel()) && !secretUnlocked;
            Renderer.setLightEnabled(locked);
            Renderer.flushFrame();
            GameMIDlet.menuBikes[selected].render();
            Renderer.present(g);
        }

        // Track select: the 3D track is clipped between the two stripes and scaled by 50. The edge
        // frames are drawn afterwards so they cover the clip borders.
        if (screenState == 2) {
            g.setClip(0, 19, GameScreen.screenWidth, GameScreen.screenHeight - (19 + GameMIDlet.downFrame.getHeight()));
            Renderer.render(g);
            Renderer.cameraTransform.scale(50, 50, 50);
            Renderer.flushFrame();
            GameMIDlet.menuTrack.drawAll();
            Renderer.present(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawEdgeImage(g, (byte) 0, 19);
            drawEdgeImage(g, (byte) 1, GameScreen.screenHeight - 19);
        }

        // Standings tables: a header row at 19 - scrollOffset, then place i at 19 + (i + 1) *
        // rowHeight - scrollOffset, so place 0 sits directly under the header.
        if (screenState == 10 || screenState == 11) {
            g.setClip(0, 19, GameScreen.screenWidth, GameScreen.screenHeight - 38);
            int rowsWidth = listWidth;
            int baseX = (GameScreen.screenWidth / 2) - rowsWidth / 2;
            int baseY = 19 - scrollOffset;

            // Screen 10 labels both a time column and a points column, while screen 11 labels only
            // the points column.
            if (screenState == 10) {
                RaceScene.drawFramedText(g, GameMIDlet.stripeImage, GameMIDlet.texts[24], GameMIDlet.tinyFont, 
                    baseX + valueX - 2, baseY + (rowHeight - 12) / 2, 42, 12);
                RaceScene.drawFramedText(g, GameMIDlet.stripeImage, GameMIDlet.texts[25], GameMIDlet.tinyFont, 
                    baseX + labelX + 4, baseY + (rowHeight - 12) / 2, 42, 12);
            } else if (screenState == 11) {
                RaceScene.drawFramedText(g, GameMIDlet.stripeImage, GameMIDlet.texts[25], GameMIDlet.tinyFont, 
                    baseX + labelX, baseY + (rowHeight - 12) / 2, 42, 12);
            }

            for (int i = 0; i < 8; i++) {
                drawRow(g, i, (GameScreen.screenWidth / 2) - rowsWidth / 2, 19 + ((i + 1) * rowHeight) - scrollOffset);
            }
        }

        // Ranking rows. If the player's name is the last row and its rank is larger than its
        // position, the list skipped people in between. That row is then drawn half a row lower,
        // below a three-dash ellipsis. For example, the tenth row with rank 57 triggers this.
        if (screenState == 15) {
            g.setClip(0, 19, GameScreen.screenWidth, GameScreen.screenHeight - 38);
            for (int i = 0; i < entries[selected].length; i++) {
                if (entries[selected][i].name.equals(GameMIDlet.hiScoreName.toString())) {
                    if (i == entries[selected].length - 1) {
                        if (entries[selected][i].rank > i + 1) {
                            g.setColor(0xFF000000);
                            int ellipsisY = 19 + ((i * rowHeight) - scrollOffset) + (rowHeight >> 2);
                            int ellipsisX = (GameScreen.screenWidth >> 1) - 8;
                            g.drawLine(ellipsisX, ellipsisY, ellipsisX + 2, ellipsisY);
                            g.drawLine(ellipsisX + 4, ellipsisY, ellipsisX + 6, ellipsisY);
                            g.drawLine(ellipsisX + 8, ellipsisY, ellipsisX + 10, ellipsisY);
                            drawRow(g, i, (GameScreen.screenWidth / 2) - listWidth / 2, 19 + ((i * rowHeight) - scrollOffset) + (rowHeight >> 1));
                            continue;
                        }
                    }
                }
                drawRow(g, i, (GameScreen.screenWidth / 2) - listWidth / 2, 19 + ((i * rowHeight) - scrollOffset));
            }
        }

        // Blinking scroll arrows, shown only on table screens whose content is taller than the
        // view.
        if ((screenState == 15 || screenState == 10 || screenState == 11) && maxScroll > 0) {
            blinkTimer++;
            if (((blinkTimer % 50) > 25)) {
                RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[6], GameScreen.screenWidth - layout[6][2], 19);
                RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[7], GameScreen.screenWidth - layout[7][2], GameScreen.screenHeight - layout[7][3] - 19);
            }
        }

        // Championship select: the map image with the eight flags placed around an ellipse, the
        // current flag marked by a frame, and its map spot marked by a red dot.
        if (screenState == 13) {
            drawEdgeImage(g, (byte) 0, 19);
            drawEdgeImage(g, (byte) 1, GameScreen.screenHeight - 19);
            g.drawImage(GameMIDlet.mapImage, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            int wheelX = (GameScreen.screenWidth >> 1) - 11;
            int wheelY = (GameScreen.screenHeight >> 1) - 19 - 8 - 2;
            // Keeps the ellipse's vertical radius no larger than half the map height plus one flag
            // height.
            int maxWheelY = (GameMIDlet.mapImage.getHeight() >> 1) + iconRects[0][3];
            if (wheelY > maxWheelY) {
                wheelY = maxWheelY;
            }

            for (int i = 0; i < 8; i++) {
                // Neighbouring flags are 46080 angle units apart, and slot 0 starts two steps
                // back. spinAngle of ±250 adds exactly one step, so after a move the ring starts
                // one slot away and eases into place as spinAngle returns to 0. The cos and sin
                // products are shifted right by 10 as fixed-point values.
                int angle = (i * 46080) - 92160 + (spinAngle * 46080 / 250);
                int py = (int) (wheelX * RaceScene.cos(angle)) >> 10;
                int pw = (int) (wheelY * RaceScene.sin(angle)) >> 10;
                // The flag at ring position i is (i + selected) mod 8, so changing the selection
                // rotates which flag sits where.
                byte[] rect = iconRects[RaceScene.mod(i + selected, 8)];
                RaceScene.drawSprite(g, GameMIDlet.flagsImage, rect, py + (GameScreen.screenWidth >> 1) - (iconRects[i][2] >> 1), pw + (GameScreen.screenHeight >> 1) - (rect[3] >> 1));
            }

            g.setColor(0xFFFF0000);
            // The red 4x4 dot is centred on the pair from dotOffsets for the selected choice,
            // measured from the map's top-left corner.
            g.fillRect(dotOffsets[selected * 2] + (GameScreen.screenWidth >> 1) - (GameMIDlet.mapImage.getWidth() >> 1) - 2, dotOffsets[selected * 2 + 1] + (GameScreen.screenHeight >> 1) - (GameMIDlet.mapImage.getHeight() >> 1) - 2, 4, 4);
            g.setColor(0xFFFCFF00);
            // A 23x17 yellow frame drawn wheelY above the centre outlines the flag that sits at
            // that spot.
            g.drawRect((GameScreen.screenWidth >> 1) - 11 - 1, (GameScreen.screenHeight >> 1) - 8 - wheelY - 1, 23, 17);
        }

        if (items.size() > 1) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        // The cross in the top-left corner shows that secretUnlocked is set.
        if (secretUnlocked) {
            g.setColor(0xFF123456);
            g.drawLine(0, 0, 10, 10);
            g.drawLine(0, 10, 10, 0);
        }
    }

    private static void drawLockIcon(Graphics g) {
        RaceScene.drawSprite(g, GameMIDlet.ticksImage, layout[5], 3, GameScreen.screenHeight - layout[5][3] - 2);
    }

    /**
     * One ranking row as read by readEntries: the name, a three-character code, the score, and the
     * 1-based rank (the last row may carry the overall rank instead).
     */
    public final class Entry {

        public String name;
        public int score;
        public String code;
        public int rank;
    }

    /**
     * True when the selected entry is beyond what has been unlocked. Screens 1 and 14 compare it
     * with the level. On screen 2, zero stars allow tracks 0 to 3, one star allows 0 to 5, and two
     * or more allow every track.
     */
    private boolean isLocked() {
        switch (screenState) {
            case 1:
            case 14:
                return selected > GameMIDlet.getLevel();
            case 2:
                switch (GameMIDlet.getStars()) {
                    case 0:
                        return selected > 3;
                    case 1:
                        return selected > 5;
                    case 2:
                        return false;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Draws one table row at (baseX, baseY). Screens 10 and 11 draw a standings row for place
     * slot; every other screen draws ranking row slot of entries[selected].
     */
    private void drawRow(Graphics g, int slot, int baseX, int baseY) {
        // Skips rows lying wholly above the screen or starting below the bottom stripe.
        if (baseY + rowHeight < 0 || baseY > GameScreen.screenHeight - 19) {
            return;
        }

        if (screenState == 10 || screenState == 11) {
            // The player's place is highlighted with a full-width tiled strip and black lines
            // along its top and bottom edges.
            if (selectedSlot == slot) {
                g.setColor(0xFF0083FF);
                RaceScene.tileImage(g, GameMIDlet.frameImage, 0, baseY, GameScreen.screenWidth, rowHeight, 0, 0);
                g.setColor(0xFF000000);
                g.drawLine(0, baseY, GameScreen.screenWidth, baseY);
                g.drawLine(0, baseY + rowHeight, GameScreen.screenWidth, baseY + rowHeight);
            }

            // Place numbers are right-aligned at baseX + 15, so the single-digit numbers line up.
            GameMIDlet.mediumFont.drawString(g, "" + (slot + 1), baseX + 15, baseY + (rowHeight / 2), Graphics.RIGHT | Graphics.VCENTER);

            g.setColor(0xFF000000);
            g.drawRect(baseX + slotIconOffset - 1, baseY + ((rowHeight - iconRects[slotOwners[slot]][3]) / 2) - 1, 19, 13);
            
            RaceScene.drawSprite(g, GameMIDlet.flagsImage, iconRects[slotOwners[slot]], baseX + slotIconOffset, baseY + ((rowHeight - iconRects[slotOwners[slot]][3]) / 2));

            if (screenState == 10) {
                RaceScene.drawFramedText(g, GameMIDlet.stripeImage, RaceScene.formatTime(slotValues[slot], 7), GameMIDlet.tinyFont, 
                    baseX + valueX, baseY + ((rowHeight - 12) / 2) - 1, 48, 16);
            }

            if (screenState == 11) {
                g.setColor(0xFF000000);
                g.drawLine(baseX + valueX, baseY + (rowHeight / 2), baseX + labelX, baseY + (rowHeight / 2));
            }

            // Screen 10 shows the points this place earns from pointsTable, and screen 11 shows
            // the accumulated total from slotValues.
            RaceScene.drawFramedText(g, GameMIDlet.stripeImage, String.valueOf(screenState == 10 ? pointsTable[slot] : slotValues[slot]), 
                GameMIDlet.tinyFont, baseX + labelX + 11, baseY + ((rowHeight - 12) / 2) - 1, 24, 16);
        } else {
            // The row carrying the player's own registered name gets the same highlight as the
            // player's standings row.
            if (entries[selected][slot].name.equals(GameMIDlet.hiScoreName.toString())) {
                g.setColor(0xFF0083FF);
                RaceScene.tileImage(g, GameMIDlet.frameImage, 0, baseY, GameScreen.screenWidth, rowHeight, 0, 0);
                g.setColor(0xFF000000);
                g.drawLine(0, baseY, GameScreen.screenWidth, baseY);
                g.drawLine(0, baseY + rowHeight, GameScreen.screenWidth, baseY + rowHeight);
            }

            // The rank column takes 60/130 of the screen width. For example, 128 * 60 / 130 = 59.
            int rankX = (60 * GameScreen.screenWidth) / 130;
            int rankWidth = 60;
            // The shift applies to the whole difference, so x = (rankX - 60) >> 1. For example,
            // rankX 59 gives x = -1.
            RaceScene.drawFramedImage(g, GameMIDlet.stripeImage, rankX - rankWidth >> 1, baseY, rankWidth, rowHeight);
            
            // mediumFont is shared, so its spacing is narrowed for this number only and then
            // restored.
            GameMIDlet.mediumFont.spacing -= 7;
            GameMIDlet.mediumFont.drawString(g, "" + entries[selected][slot].rank, (rankX - 2) >> 1, baseY + 3, Graphics.HCENTER | Graphics.TOP);
            GameMIDlet.mediumFont.spacing += 7;
            GameMIDlet.tinyFont.drawString(g, entries[selected][slot].code, (rankX - 2) >> 1, (baseY + rowHeight) - 3, Graphics.HCENTER | Graphics.BOTTOM);
            
            int nameWidth = 70;
            int nameHeight = 14;
            int nameY = baseY + ((rowHeight - nameHeight * 2 - 1) >> 1);
            RaceScene.drawFramedText(g, GameMIDlet.stripeImage, entries[selected][slot].name, GameMIDlet.tinyFont, rankX, nameY, nameWidth, nameHeight);
            
            // Group 0 scores are shown as plain numbers. The other groups are formatted as times
            // with RaceScene.formatTime.
            String scoreStr = selected == 0 ? "" + entries[selected][slot].score : 
                RaceScene.formatTime(entries[selected][slot].score, 7);
            RaceScene.drawFramedText(g, GameMIDlet.stripeImage, scoreStr, GameMIDlet.tinyFont, rankX, nameY + nameHeight + 1, nameWidth, nameHeight);
        }
    }

    /**
     * Header for bike select: three labels across the box, each with a ten-cell bar below it
     * filled from the selected bike's segmentStyles.
     */
    private void drawHeader(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFA0A0A0);
        g.fillRect(x, y, w, h);

        g.setColor(0xFFFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);

        GameMIDlet.tinyFont.drawString(g, GameMIDlet.texts[42], x + 3, y, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.tinyFont.drawString(g, GameMIDlet.texts[43], x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
        GameMIDlet.tinyFont.drawString(g, GameMIDlet.texts[44], (x + w) - 3, y, Graphics.TOP | Graphics.RIGHT);

        int barY = (y + h) - 4 - 3;
        
        // Style entry 1 feeds the red bar on the left, entry 0 the blue bar in the middle, and
        // entry 2 the yellow bar on the right.
        drawBar(g, x + 2, barY, 3, 0xFFFF0000, RaceScene.segmentStyles[selected][1]);
        drawBar(g, (x + (w >> 1)) - 15, barY, 3, 0xFF1993FA, RaceScene.segmentStyles[selected][0]);
        drawBar(g, ((x + w) - 2) - (3 * 10), barY, 3, 0xFFFFF600, RaceScene.segmentStyles[selected][2]);
    }

    /**
     * Fills height * value pixels and outlines ten cells of height pixels each. For example, with
     * height 3 and value 7, 21 of the 30 pixels are filled.
     */
    private static void drawBar(Graphics g, int x, int y, int height, int color, int value) {
        g.setColor(color);
        g.fillRect(x, y, height * value, height + 1);
        g.setColor(0xFF000000);
        g.drawRect(x, y, height * 10, height + 1);
        for (int i = 1; i < 10; i++) {
            g.drawLine(x + height * i, y, x + height * i, y + height);
        }
    }

    /**
     * Per-frame input and animation step. It consumes key counters, applies navigation and
     * selection, advances the 3D previews, clamps table scrolling, and counts tick.
     */
    public final void update(long delta) {
        if (screenState == 7) {
            return;
        }

        // Screen 17 first becomes 4, so that a dialog returning to the main menu leaves
        // screenState at 0. Each step runs only while screenState is not 0, and the rankings
        // screen is pushed only after both register and upload succeed.
        if (screenState == 17) {
            screenState = 4;
            registerIfNeeded(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
            
            if (screenState != 0) {
                uploadScores(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                if (screenState != 0) {
                    pushState(15);
                }
            }
            return;
        }

        // The unlock sequence is watched only while gameState is 3 and the secret is not yet
        // unlocked.
        if (!secretUnlocked) {
            if (GameMIDlet.gameState == 3) {
                int pressedKey = -1;
                // If several keys are held, the highest index wins.
                for (int i = 0; i < 8; i++) {
                    if (GameMIDlet.keyHeld[i] > 0) {
                        pressedKey = i;
                    }
                }
                if (pressedKey != -1) {
                    // For example, after three correct keys codeProgress is 3 and waits for
                    // secretCode[3]. Any other key resets it to 0, even one that matches
                    // secretCode[0].
                    if (secretCode[codeProgress] == pressedKey) {
                        codeProgress++;
                        if (codeProgress == secretCode.length) {
                            secretUnlocked = true;
                        }
                    } else {
                        codeProgress = 0;
                    }
                }
            }
        }

        if (RaceScene.phase == 1 && screenState != 5) {
            return;
        }

        // While the flag ring is still turning, all input waits, including confirm and back.
        if (screenState == 13 && spinAngle != 0) {
            spinAngle = RaceScene.approach(spinAngle, 0, (int) delta);
            return;
        }

        // Kept so that a selection change can trigger a track reload or a rescroll later in this
        // update.
        int prevSelected = selected;

        // keyHeld holds press counts. Each press moves the selection one step, clamped between 0
        // and items.size() - 1.
        if (scrollable) {
            int key = 0;
            while (key < GameMIDlet.keyHeld[0]) {
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                key++;
            }
            for (key = 0; key < GameMIDlet.keyHeld[1]; key++) {
                selected++;
                if (selected >= items.size()) {
                    selected = items.size() - 1;
                }
            }
        }

        int key;
        // Each press wraps around the list, restarts the marquee and starts a one-step spin in
        // that direction.
        if (horizontalNav) {
            for (key = 0; key < GameMIDlet.keyHeld[3]; key++) {
                selected--;
                if (selected < 0) {
                    selected = items.size() - 1;
                }
                spinAngle = -250;
                tick = 0;
            }
            for (key = 0; key < GameMIDlet.keyHeld[2]; key++) {
                selected++;
                if (selected >= items.size()) {
                    selected = 0;
                }
                spinAngle = 250;
                tick = 0;
            }
        }

        // Confirm counters are decremented before each call, because onItemSelected can change the
        // screen and even run network dialogs.
        while (GameMIDlet.keyHeld[4] > 0) {
            GameMIDlet.keyHeld[4]--;
            onItemSelected(selected);
        }
        while (GameMIDlet.keyHeld[5] > 0) {
            GameMIDlet.keyHeld[5]--;
            onItemSelected(selected);
        }
        // Back presses are consumed on every screen, but the pause menu ignores them, so the race
        // can only be resumed through its item.
        while (GameMIDlet.keyHeld[6] > 0) {
            GameMIDlet.keyHeld[6]--;
            if (screenState != 5) {
                popState();
            }
        }

        // The bike turns around the vertical axis by elapsedTime, is tilted by 400, and is pushed
        // 1800 units away.
        if (screenState == 1) {
            elapsedTime = (int) (elapsedTime + delta);
            sceneView.matrix.reset();
            sceneView.matrix.rotate(0, 4096, 0, elapsedTime);
            sceneView.matrix.rotate(4096, 0, 0, 400);
            sceneView.matrix.translate(0, 150, -1800);
        }

        if (screenState == 2) {
            elapsedTime += delta;
            sceneView.matrix.reset();
            sceneView.matrix.rotate(0, 4096, 0, elapsedTime);
            sceneView.matrix.rotate(4096, 0, 0, 300);
            sceneView.matrix.translate(0, 0, -8000);
            if (selected != prevSelected) {
                // Only a changed selection reloads the circuit file, so holding still never reads
                // the file again.
                GameMIDlet.menuTrack.loadFromBytes(ResourceLoader.getInstance().readFile(GameMIDlet.circuitFiles[selected]));
            }
        }

        // Each ranking group has its own row count, so the scroll limit is recalculated and
        // scrolling restarts at the top.
        if (screenState == 15) {
            if (selected != prevSelected) {
                int viewHeight = GameScreen.screenHeight - 38;
                maxScroll = rowHeight * (entries[selected].length + 1) - viewHeight;
                scrollOffset = 0;
            }
        }

        // Held up or down keys scroll by delta / 10 pixels. For example, delta 50 moves 5 pixels.
        if (screenState == 10 || screenState == 11 || screenState == 15) {
            if (GameMIDlet.keyDown[0]) {
                scrollOffset = (int) (scrollOffset - delta / 10L);
            }
            if (GameMIDlet.keyDown[1]) {
                scrollOffset = (int) (scrollOffset + delta / 10L);
            }
            // When maxScroll is negative the content fits, so the offset settles at 0.
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll > 0 ? maxScroll : 0;
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        tick++;
    }

    /**
     * Saves the current screen number, then enters the new one. Screens 1, 2, 13 and 11 also start
     * a scene transition.
     */
    public final void pushState(int state) {
        stateStack.addElement(new Integer(screenState));
        screenState = state;
        enterState(screenState);
        if (state == 1 || state == 2 || state == 13 || state == 11) {
            RaceScene.startTransition(1, 1);
        }
    }

    /**
     * The stack is cleared after entering, so nothing can be popped from the new screen.
     */
    private void replaceState(int state) {
        screenState = state;
        enterState(screenState);
        stateStack.removeAllElements();
    }

    /**
     * Does nothing when the stack is empty. Otherwise it enters the top saved screen and then
     * removes it, starting a transition first when leaving a 3D or map screen.
     */
    private void popState() {
        if (stateStack.size() != 0) {
            if (screenState == 1 || screenState == 2 || screenState == 13) {
                RaceScene.startTransition(1, 1);
            }
            screenState = (Integer) stateStack.lastElement();
            enterState(screenState);
            stateStack.removeElementAt(stateStack.size() - 1);
        }
    }

    /**
     * Performs the action of item index on the current screen. This can push, pop or replace
     * screens, change GameMIDlet state, or run blocking dialogs and network exchanges.
     */
    private void onItemSelected(int index) {
        switch (screenState) {
            case 0:
                if (items.elementAt(index).equals(GameMIDlet.texts[0])) {
                    menuChoice = 0;
                    pushState(1);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[1])) {
                    menuChoice = 1;
                    pushState(1);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[2])) {
                    menuChoice = 2;
                    // When a saved championship loads, screen 12 offers to continue it. Otherwise
                    // the player goes straight to championship select (14).
                    if (GameMIDlet.loadGameData()) {
                        pushState(12);
                    } else {
                        pushState(14);
                    }
                } else if (items.elementAt(index).equals(GameMIDlet.texts[3])) {
                    registerIfNeeded(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                    // The online menu opens only when registerIfNeeded left a registered name.
                    if (!GameMIDlet.hiScoreName.toString().equals("")) {
                        pushState(4);
                    }
                } else if (items.elementAt(index).equals(GameMIDlet.texts[9])) {
                    String helpText = GameMIDlet.texts[61];
                    MessageDialog.show(helpText, GameMIDlet.smallFont, 0xFF707070, 1, GameMIDlet.ticksImage, null, layout[4], GameMIDlet.gameScreen);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[10])) {
                    String creditsText = "GP BIKES 3D\n V. " + GameMIDlet.appVersion + "\n\n" + GameMIDlet.texts[64];
                    MessageDialog.show(creditsText, GameMIDlet.smallFont, 0xFF707070, 1, GameMIDlet.ticksImage, null, layout[4], GameMIDlet.gameScreen);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[70])) {
                    // Choice 1 is the confirming answer of a two-option MessageDialog. A
                    // ConnectionNotFoundException is only printed.
                    int choice = MessageDialog.show(GameMIDlet.texts[71], GameMIDlet.smallFont, 0xFF707070, 1, GameMIDlet.ticksImage, layout[3], layout[2], GameMIDlet.gameScreen);
                    if (choice == 1) {
                        try {
                            RaceScene.sendOrder();
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (items.elementAt(index).equals(GameMIDlet.texts[4])) {
                    pushState(3);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[5])) {
                    // Stopping the screen loop with gameState 0 ends the application flow.
                    GameScreen.running = false;
                    GameMIDlet.gameState = 0;
                }
                break;
            case 1:
                // A locked bike can be chosen only when secretUnlocked is set.
                if (isLocked() && !secretUnlocked) {
                    return;
                }
                selectedBike = index;
                GameMIDlet.championshipBike = (byte) selectedBike;
                // Championship mode (menuChoice 2) goes on to pick the championship flag. The
                // other modes go to track select.
                if (menuChoice == 2) {
                    pushState(13);
                } else {
                    pushState(2);
                }
                break;
            case 2:
                if (isLocked() && !secretUnlocked) {
                    return;
                }
                // Setting gameState to 2 and stopping the menu loop hands the chosen track over to
                // the race.
                selectedTrack = selected;
                GameScreen.running = false;
                GameMIDlet.gameState = 2;
                break;
            case 3:
                if (items.elementAt(index).equals(GameMIDlet.texts[66])) {
                    return;
                }
                // The sound toggle plays a sample when switching on and stops every sound when
                // switching off, then rewrites its own label.
                if (((String) items.elementAt(index)).startsWith(GameMIDlet.texts[6])) {
                    GameMIDlet.soundOn = !GameMIDlet.soundOn;
                    if (GameMIDlet.soundOn) {
                        RaceScene.playEffect(GameMIDlet.sounds[0]);
                    } else {
                        SoundPlayer.getInstance().stopAll();
                    }
                    items.setElementAt(GameMIDlet.texts[6] + " " + (GameMIDlet.soundOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]), index);
                    return;
                }
                if (((String) items.elementAt(index)).startsWith(GameMIDlet.texts[72])) {
                    GameMIDlet.vibrateOn = !GameMIDlet.vibrateOn;
                    items.setElementAt(GameMIDlet.texts[72] + " " + (GameMIDlet.vibrateOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]), index);
                }
                break;
            // Each branch returns, so control never falls through into case 5. Registration runs
            // first, and every step after it is skipped once a dialog has sent the player back to
            // screen 0.
            case 4:
                switch (index) {
                    case 0:
                        registerIfNeeded(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                        if (screenState != 0) {
                            requestType = 1;
                            requestRankings(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                            if (screenState != 0) {
                                pushState(15);
                            }
                        }
                        return;
                    case 1:
                        registerIfNeeded(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                        if (screenState != 0) {
                            requestType = 2;
                            requestRankings(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                            if (screenState != 0) {
                                pushState(15);
                            }
                        }
                        return;
                    default:
                        registerIfNeeded(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                        if (screenState != 0) {
                            uploadScores(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                            if (screenState != 0) {
                                pushState(15);
                            }
                        }
                        return;
                }
            // Pause menu. Resume pops back to the race and clears keys so the confirm press does
            // not carry into play.
            case 5:
                if (items.elementAt(index).equals(GameMIDlet.texts[11])) {
                    GameScreen.paused = false;
                    popState();
                    GameMIDlet.resetKeys();
                } else if (items.elementAt(index).equals(GameMIDlet.texts[45])) {
                    RaceScene.toggleView();
                    RaceScene.camera.update(0L);
                } else if (items.elementAt(index).equals(GameMIDlet.texts[69])) {
                    RaceScene.resetToMenu();
                } else if (((String) items.elementAt(index)).startsWith(GameMIDlet.texts[6])) {
                    GameMIDlet.soundOn = !GameMIDlet.soundOn;
                    items.setElementAt(GameMIDlet.texts[6] + " " + (GameMIDlet.soundOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]), index);
                } else if (((String) items.elementAt(index)).startsWith(GameMIDlet.texts[72])) {
                    GameMIDlet.vibrateOn = !GameMIDlet.vibrateOn;
                    items.setElementAt(GameMIDlet.texts[72] + " " + (GameMIDlet.vibrateOn ? GameMIDlet.texts[7] : GameMIDlet.texts[8]), index);
                } else if (items.elementAt(index).equals("WIN RACE ")) {
                    GameScreen.paused = false;
                    popState();
                    GameScreen.race.setState(1);
                    GameScreen.race.setState(2);
                    GameMIDlet.resetKeys();
                } else if (items.elementAt(index).equals("LOST RACE")) {
                    GameScreen.paused = false;
                    popState();
                    GameScreen.race.setState(1);
                    RaceScene.raceTime = Integer.MAX_VALUE;
                    GameScreen.race.setState(2);
                    GameMIDlet.resetKeys();
                }
                break;
            case 6:
            case 8:
            case 9:
                popState();
                break;
            case 10:
                switch (index) {
                    case 0:
                        // Each finishing position j gives its owner pointsTable[j] points: first
                        // place 10, eighth place 1.
                        for (int j = 0; j < slotOwners.length; j++) {
                            addPoints(slotOwners[j], pointsTable[j]);
                        }
                        // One more race counted, its time added to the championship total, records
                        // sorted by the new points and saved.
                        GameMIDlet.raceCount++;
                        GameMIDlet.championshipTime += RaceScene.raceTime;
                        GameMIDlet.sortRecords();
                        GameMIDlet.saveGameData();
                        // Replaces screen 10 with 11 without pushing, so back from the standings
                        // returns to whatever was saved before screen 10.
                        screenState = 11;
                        enterState(screenState);
                        RaceScene.startTransition(1, 1);
                        break;
                }
                break;
            case 11:
                switch (index) {
                    case 0:
                        GameScreen.running = false;
                        // Championship 0 ends after 4 races, 1 after 6, and 2 after 8.
                        if ((GameMIDlet.championship == 0 && GameMIDlet.raceCount == 4)
                                || (GameMIDlet.championship == 1 && GameMIDlet.raceCount == 6)
                                || (GameMIDlet.championship == 2 && GameMIDlet.raceCount == 8)) {
                            // The level is raised only on this branch. Stars rise only when the
                            // finished championship equals the current star count. records holds
                            // (flag, points) pairs, so places 1 to 3 are the flags at 0, 2 and 4.
                            if (GameMIDlet.records[0] == GameMIDlet.playerKey) {
                                GameMIDlet.gameState = 4;
                                if (GameMIDlet.championship == GameMIDlet.getStars()) {
                                    GameMIDlet.raiseStars();
                                    GameMIDlet.raiseLevel();
                                }
                            } else if (GameMIDlet.records[2] == GameMIDlet.playerKey) {
                                GameMIDlet.gameState = 4;
                                if (GameMIDlet.championship == GameMIDlet.getStars()) {
                                    GameMIDlet.raiseStars();
                                }
                            } else if (GameMIDlet.records[4] == GameMIDlet.playerKey) {
                                GameMIDlet.gameState = 4;
                                if (GameMIDlet.championship == GameMIDlet.getStars()) {
                                    GameMIDlet.raiseStars();
                                }
                            } else {
                                // The championship is over with the player outside the top three
                                // places.
                                GameMIDlet.gameState = 5;
                            }
                        } else {
                            // The championship is not over yet, so the next race starts.
                            GameMIDlet.gameState = 2;
                        }
                        break;
                    case 1:
                        screenState = 0;
                        enterState(screenState);
                        break;
                }
                break;
            case 12:
                switch (index) {
                    case 0:
                        pushState(11);
                        break;
                    case 1:
                        int choice = MessageDialog.show(GameMIDlet.texts[73], GameMIDlet.smallFont, 0xFF707070, 1, GameMIDlet.ticksImage, layout[3], layout[2], GameMIDlet.gameScreen);
                        if (choice == 1) {
                            pushState(14);
                        }
                        break;
                }
                break;
            case 13:
                // New championship: the player takes the chosen flag, race count and time start at
                // zero, and every place gets an owner 0 to 7 with 0 points.
                GameMIDlet.playerKey = (byte) index;
                GameMIDlet.raceCount = 0;
                GameMIDlet.championshipTime = 0;
                for (byte slot = 0; slot < 8; slot++) {
                    GameMIDlet.records[slot * 2] = slot;
                    GameMIDlet.records[slot * 2 + 1] = 0;
                }
                // Only even indices, the owner entries, are swapped. Every points value is 0 at
                // this point, so the starting order is shuffled without mixing up any totals.
                for (int i = 0; i < 100; i++) {
                    int a = RaceScene.randomUpTo(7) * 2;
                    int b = RaceScene.randomUpTo(7) * 2;
                    RaceScene.swap(GameMIDlet.records, a, b);
                }
                GameMIDlet.saveGameData();
                selectedTrack = 0;
                GameScreen.running = false;
                GameMIDlet.gameState = 2;
                break;
            case 14:
                if (isLocked() && !secretUnlocked) {
                    return;
                }
                GameMIDlet.championship = (byte) index;
                pushState(1);
                break;
        }
    }

    /**
     * Scans the eight (owner, points) pairs in records for the owner and adds amount to that
     * pair's points.
     */
    private static void addPoints(int owner, int amount) {
        int i = 0;
        while (i < 8) {
            if (GameMIDlet.records[i * 2] == owner) {
                break;
            }
            i++;
        }
        GameMIDlet.records[i * 2 + 1] += amount;
    }

    private void returnToMain() {
        replaceState(0);
    }

    private static void saveName() {
        GameMIDlet.saveHiScores();
    }

    /**
     * Asks for a name. An empty answer returns to the main menu; otherwise submitName sends it.
     */
    private void askName(StringBuffer name, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) {
        // The prompt title is onlineTexts[5]. The answer goes into responseText, which submitName
        // sends.
        responseText = MessageDialog.prompt(strings[5], font, color, image, coords, bg, GameMIDlet.gameScreen, 3, 8);
        if (!responseText.equals("")) {
            submitName(name, strings, font, color, coords, bg, image);
        } else {
            returnToMain();
        }
    }

    /**
     * Upload body, in order: a length byte, the code bytes, the score as an int (so -1 is sent as
     * 0xFFFFFFFF), three ints, and a closing byte 10. Of the three ints, only index bestTimeChampionship
     * holds bestTime.
     */
    private static void writeScores(DataOutputStream out) throws IOException {
        // bestPoints is a byte and is widened to an int by writeInt.
        byte score = GameMIDlet.bestPoints;
        int[] times = new int[3];
        for (int i = 0; i < 3; i++) {
            times[i] = 0;
            if (i == GameMIDlet.bestTimeChampionship) {
                times[i] = GameMIDlet.bestTime;
            }
        }
        // For example, a code of "AB1" is written as the byte 3 followed by its three bytes in the
        // platform's default encoding.
        out.writeByte(GameMIDlet.cuCode.length());
        out.write(GameMIDlet.cuCode.getBytes());
        out.writeInt(score);
        for (int i = 0; i < 3; i++) {
            out.writeInt(times[i]);
        }
        out.writeByte(10);
    }

    /**
     * Runs after a successful upload. It puts the best values back to their starting markers and
     * saves them, so the same results are not kept for the next upload.
     */
    private static void resetScores() {
        GameMIDlet.bestPoints = -1;
        GameMIDlet.bestTime = Integer.MAX_VALUE;
        GameMIDlet.bestTimeChampionship = 0;
        GameMIDlet.saveHiScores();
    }

    /**
     * Reads four groups. Each starts with a count byte. A count of 0 means an empty group with no
     * total. Otherwise an int total follows, then count rows of name, three code bytes and an int
     * score. Names come from fetcher.responseStream; the other fields come from in.
     */
    private void readEntries(DataInputStream in, PageFetcher fetcher) throws IOException {
        if (entries == null) {
            entries = new Entry[4][];
        } else {
            for (int i = 0; i < 4; i++) {
                entries[i] = null;
            }
        }

        for (int group = 0; group < 4; group++) {
            byte count = in.readByte();
            if (count == 0) {
                entries[group] = new Entry[0];
                continue;
            }

            int totalCount = in.readInt();
            entries[group] = new Entry[count];

            for (int j = 0; j < entries[group].length; j++) {
                entries[group][j] = new Entry();
                entries[group][j].rank = j + 1;
                entries[group][j].name = PageFetcher.readString(fetcher.responseStream);
                byte[] code = new byte[3];
                in.read(code);
                entries[group][j].code = new String(code);
                entries[group][j].score = in.readInt();
            }

            // If the server has more rows than it sent, the last row's rank becomes the overall
            // total. For example, 10 rows with total 57 gives a last rank of 57, which paint shows
            // as a gap.
            if (totalCount > count) {
                entries[group][count - 1].rank = totalCount;
            }
        }
    }

    /**
     * The request body is two bytes: requestType, then 10.
     */
    private void writeRequest(DataOutputStream out) throws IOException {
        if (requestType != 1 && requestType != 2) {
            System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI^N EN ESTE JUEGO");
        }
        out.writeByte(requestType);
        out.writeByte(10);
    }

    /**
     * Returns at once when a name is already registered, or when the player declines the question
     * (choice 2). Otherwise it asks the server with a type-3 request and retries until
     * handleResponse ends the exchange. A zero responseState leads to askName.
     */
    private void registerIfNeeded(StringBuffer name, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) {
        if (!GameMIDlet.hiScoreName.toString().equals("")) {
            return;
        }

        int choice = MessageDialog.show(GameMIDlet.onlineTexts[2], GameMIDlet.smallFont, 0xFF707070, 1, GameMIDlet.ticksImage, layout[3], layout[2], GameMIDlet.gameScreen);
        if (choice == 2) {
            return;
        }

        try {
            boolean done = false;
            while (!done) {
                PageFetcher fetcher = new PageFetcher(3, new ByteArrayOutputStream());
                Thread thread = new Thread(fetcher);
                thread.start();
                // The fetcher's fields are read only after waitFor returns.
                MessageDialog.waitFor(strings[8], font, color, thread, GameMIDlet.gameScreen);

                if (fetcher.responseState == 0) {
                    done = true;
                    // The stored name is cleared before askName, so nothing old remains if the
                    // player enters nothing.
                    name.delete(0, name.length());
                    if (fetcher.responseStream != null) {
                        fetcher.responseStream.close();
                    }
                    if (fetcher.connection != null) {
                        fetcher.connection.close();
                    }
                    System.gc();
                    askName(GameMIDlet.hiScoreName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xFF707070, layout[3], layout[2], GameMIDlet.ticksImage);
                } else {
                    done = handleResponse(name, fetcher, strings, font, color, coords, bg, image);
                    if (fetcher.responseStream != null) {
                        fetcher.responseStream.close();
                    }
                    if (fetcher.connection != null) {
                        fetcher.connection.close();
                    }
                    System.gc();
                }
            }
        } catch (Exception e) {
            // Any exception during the exchange shows onlineTexts[7] with the prefix "-6:".
            MessageDialog.show("-6: " + strings[7], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
        }
    }

    /**
     * Sends responseText as a type-2 request. On success the name becomes responseText and is
     * saved. A false result from handleResponse, such as after accepting a suggested name, sends
     * the request again.
     */
    private void submitName(StringBuffer name, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) {
        try {
            boolean done = false;
            while (!done) {
                PageFetcher fetcher = new PageFetcher(2, new ByteArrayOutputStream());
                Thread thread = new Thread(fetcher);
                // The body must be written before the thread starts, so the fetcher sees the
                // complete request.
                fetcher.requestBody.write(responseText.getBytes());
                thread.start();
                MessageDialog.waitFor(strings[6], font, color, thread, GameMIDlet.gameScreen);

                if (fetcher.responseState == 0) {
                    name.delete(0, name.length());
                    name.insert(0, responseText);
                    saveName();
                    done = true;
                } else {
                    done = handleResponse(name, fetcher, strings, font, color, coords, bg, image);
                }

                if (fetcher.responseStream != null) {
                    fetcher.responseStream.close();
                }
                if (fetcher.connection != null) {
                    fetcher.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            MessageDialog.show("-6: " + strings[7], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
        }
    }

    /**
     * Sends writeScores' body as a type-0 request. On success it reads the returned rankings into
     * entries and resets the stored best scores.
     */
    private void uploadScores(StringBuffer name, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) {
        try {
            boolean done = false;
            while (!done) {
                PageFetcher fetcher = new PageFetcher(0, new ByteArrayOutputStream());
                Thread thread = new Thread(fetcher);
                DataOutputStream dos = new DataOutputStream(fetcher.requestBody);
                writeScores(dos);
                thread.start();
                MessageDialog.waitFor(strings[6], font, color, thread, GameMIDlet.gameScreen);
                dos.close();

                if (fetcher.responseState == 0) {
                    DataInputStream dis = new DataInputStream(fetcher.responseStream);
                    readEntries(dis, fetcher);
                    resetScores();
                    done = true;
                } else {
                    done = handleResponse(name, fetcher, strings, font, color, coords, bg, image);
                }

                if (fetcher.responseStream != null) {
                    fetcher.responseStream.close();
                }
                if (fetcher.connection != null) {
                    fetcher.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            MessageDialog.show("-6: " + strings[7], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
            // Returning to the main menu sets screenState to 0, which tells the calling code to
            // skip pushing the rankings screen.
            returnToMain();
        }
    }

    /**
     * Sends a two-byte type-1 request holding requestType. A successful reply is read into entries
     * so screen 15 can show it.
     */
    private void requestRankings(StringBuffer name, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) {
        try {
            boolean done = false;
            while (!done) {
                PageFetcher fetcher = new PageFetcher(1, new ByteArrayOutputStream());
                Thread thread = new Thread(fetcher);
                DataOutputStream dos = new DataOutputStream(fetcher.requestBody);
                writeRequest(dos);
                thread.start();
                MessageDialog.waitFor(strings[6], font, color, thread, GameMIDlet.gameScreen);
                dos.close();

                if (fetcher.responseState == 0) {
                    DataInputStream dis = new DataInputStream(fetcher.responseStream);
                    if (fetcher.responseState == 0) {
                        readEntries(dis, fetcher);
                    } else {
                        handleResponse(name, fetcher, strings, font, color, coords, bg, image);
                    }
                    done = true;
                } else {
                    done = handleResponse(name, fetcher, strings, font, color, coords, bg, image);
                }

                if (fetcher.responseStream != null) {
                    fetcher.responseStream.close();
                }
                if (fetcher.connection != null) {
                    fetcher.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            MessageDialog.show("-6: " + strings[7], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
            returnToMain();
        }
    }

    /**
     * Maps a non-zero responseState to a dialog. Returns true when the exchange is over (finished,
     * cancelled or handed to askName) and false when the caller should send the request again.
     */
    private boolean handleResponse(StringBuffer name, PageFetcher fetcher, String[] strings, TextRenderer font, int color, byte[] coords, byte[] bg, Image image) throws Exception {
        // Case 1 ends at the main menu. Case 2 asks for another name. Case 4 saves the name sent
        // back by the server. Case 5 clears responseText and ends at the main menu. Case 7 clears
        // the saved name and either asks again or ends. Cases 3 and 6 and the default return
        // false, asking for another attempt, unless the player declines.
        switch (fetcher.responseState) {
            case 1:
                MessageDialog.show(strings[9], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
                returnToMain();
                return true;
            case 2:
                MessageDialog.show(strings[10], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
                askName(name, strings, font, color, coords, bg, image);
                return true;
            case 3:
                // The server's suggested name is read as a string and uppercased. Choice 2 rejects
                // it and goes back to typing a name.
                String newName = PageFetcher.readString(fetcher.responseStream).toUpperCase();
                int choice = MessageDialog.show(strings[11] + " " + newName, font, color, 1, image, coords, bg, GameMIDlet.gameScreen);
                if (choice == 2) {
                    askName(name, strings, font, color, coords, bg, image);
                    return true;
                }
                // The suggested name is kept in responseText and false is returned, so the
                // caller's loop runs again. In submitName the next pass sends this name.
                responseText = newName;
                break;
            case 4:
                String acceptedName = PageFetcher.readString(fetcher.responseStream).toUpperCase();
                MessageDialog.show(strings[13] + " " + acceptedName, font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
                name.delete(0, name.length());
                name.insert(0, acceptedName);
                saveName();
                return true;
            case 5:
                MessageDialog.show(strings[12], font, color, 0, image, coords, bg, GameMIDlet.gameScreen);
                responseText = "";
                returnToMain();
                return true;
            case 6:
                // The next response byte is shown as a signed error number before the retry
                // question. Choice 2 gives up and returns to the main menu.
                int code = (byte) fetcher.responseStream.read();
                choice = MessageDialog.show(code + ": " + strings[7] + ". " + strings[14], font, color, 1, image, coords, bg, GameMIDlet.gameScreen);
                if (choice == 2) {
                    responseText = "";
                    returnToMain();
                    return true;
                }
                break;
            // The stored name is cleared and saved in both branches. Choice 1 then asks for a new
            // name; any other choice gives up.
            case 7:
                choice = MessageDialog.show(strings[1], font, color, 1, image, coords, bg, GameMIDlet.gameScreen);
                if (choice == 1) {
                    name.delete(0, name.length());
                    saveName();
                    askName(name, strings, font, color, coords, bg, image);
                } else {
                    responseText = "";
                    name.delete(0, name.length());
                    saveName();
                    returnToMain();
                }
                return true;
            default:
                // An unknown state asks whether to retry. Choice 2 gives up, and any other choice
                // returns false so the caller's loop sends the request again.
                choice = MessageDialog.show(strings[7] + ". " + strings[14], font, color, 1, image, coords, bg, GameMIDlet.gameScreen);
                if (choice == 2) {
                    responseText = "";
                    returnToMain();
                    return true;
                }
                break;
        }
        return false;
    }
}
