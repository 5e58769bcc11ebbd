package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A modal box over the current screen. Each call blocks the calling thread, repainting the screen
 * (which paints the open dialog last) and reading the keys until it is answered, then clears the
 * keys.
 */
public final class MessageDialog {

    /** The open dialog's text, or null when none is open. */
    private static String text;
    /**
     * Settings of the open dialog, set by open and read by paint.
     */
    private static TextRenderer font;
    private static int color;
    private static Image icons;
    private static byte[] leftRect;
    private static byte[] rightRect;
    /**
     * Pixels the text is scrolled down. It is clamped to the text's range on each paint.
     */
    private static int scrollOffset;

    /**
     * Same 50 ms as GameScreen.STEP.
     */
    private static final int STEP = 50;

    /**
     * Type 1 asks: the left soft key or fire answers 1, the right soft key 2. Type 0 tells: either
     * key closes it, with the same answer.
     */
    public static int show(String message, TextRenderer textFont, int boxColor, int type, Image iconImage, byte[] left, byte[] right, Canvas screen) {
        // open clears the keys, so the key that opened the dialog doesn't answer it at once.
        open(message, textFont, boxColor, iconImage, left, right);
        int answer = 0;
        while (answer == 0) {
            GameMIDlet.computeKeyTotals();
            scroll();
            if (GameMIDlet.keyHeld[5] > 0 || GameMIDlet.keyHeld[4] > 0) {
                answer = 1;
            } else if (GameMIDlet.keyHeld[6] > 0) {
                answer = 2;
            }
            refresh(screen);
        }
        close(screen);
        return answer;
    }

    /**
     * Reads a name typed on the keypad: the left soft key or fire returns it once it has
     * minLength letters, the right soft key returns "".
     */
    public static String prompt(String message, TextRenderer textFont, int boxColor, Image iconImage, byte[] left, byte[] right, Canvas screen, int minLength, int maxLength) {
        // Starts from empty text each time.
        GameMIDlet.typedText.delete(0, GameMIDlet.typedText.length());
        GameMIDlet.maxTextLength = maxLength;
        GameMIDlet.textMode = true;
        open(message, textFont, boxColor, iconImage, left, right);
        String answer = null;
        while (answer == null) {
            GameMIDlet.computeKeyTotals();
            // Rebuilt each pass so the box shows the typed text followed by a cursor.
            text = message + "\n\n" + GameMIDlet.typedText.toString() + "_";
            // Accepting waits for minLength letters. Cancelling always works and gives "".
            if ((GameMIDlet.keyHeld[5] > 0 || GameMIDlet.keyHeld[4] > 0) && GameMIDlet.typedText.length() >= minLength) {
                answer = GameMIDlet.typedText.toString();
            } else if (GameMIDlet.keyHeld[6] > 0) {
                answer = "";
            }
            refresh(screen);
        }
        GameMIDlet.textMode = false;
        close(screen);
        return answer;
    }

    /**
     * Shows the text until the thread has ended.
     */
    public static void waitFor(String message, TextRenderer textFont, int boxColor, Thread thread, Canvas screen) {
        open(message, textFont, boxColor, null, null, null);
        // Repaints every 50 ms until the thread ends. No key closes it.
        while (thread.isAlive()) {
            refresh(screen);
        }
        close(screen);
    }

    private static void open(String message, TextRenderer textFont, int boxColor, Image iconImage, byte[] left, byte[] right) {
        GameMIDlet.resetKeys();
        font = textFont;
        color = boxColor;
        icons = iconImage;
        leftRect = left;
        rightRect = right;
        scrollOffset = 0;
        text = message;
    }

    private static void close(Canvas screen) {
        // Cleared before the repaint, so the last paint no longer shows the box.
        text = null;
        // Clears the answering key so the screen beneath doesn't act on it too.
        GameMIDlet.resetKeys();
        screen.repaint();
        screen.serviceRepaints();
    }

    private static void refresh(Canvas screen) {
        screen.repaint();
        screen.serviceRepaints();
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
        }
    }

    private static void scroll() {
        if (GameMIDlet.keyDown[0]) {
            scrollOffset -= 2;
        }
        if (GameMIDlet.keyDown[1]) {
            scrollOffset += 2;
        }
    }

    /**
     * Draws the open dialog, if any: a box of its colour with the text wrapped inside and the
     * icons at its bottom corners.
     */
    public static void paint(Graphics g) {
        // Read once, so close clearing the field during a paint can't break the check below.
        String message = text;
        if (message == null) {
            return;
        }
        int width = GameScreen.screenWidth - 16;
        int height = GameScreen.screenHeight - 40;
        int x = 8;
        int y = 20;
        // Keeps 16 pixels for the icons only when one is set.
        int iconHeight = (leftRect != null || rightRect != null) ? 16 : 0;
        int textHeight = height - 8 - iconHeight;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        RaceScene.drawBevelRect(g, x, y, width, height, color, 2);
        char[] chars = message.toCharArray();
        short[][] rows = font.measure(chars, width - 8);
        int lineHeight = font.lineHeight + font.lineGap;
        // Negative when the text fits. The second clamp then makes it 0, e.g. 3 rows of 14 px in
        // 100 px give -58, so 0.
        int maxScroll = rows.length * lineHeight - textHeight;
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Keeps scrolled lines inside the box, 4 pixels in from its edge.
        g.clipRect(x + 4, y + 4, width - 8, textHeight);
        for (int i = 0; i < rows.length; i++) {
            String line = new String(chars, rows[i][0], rows[i][1] - rows[i][0]);
            // The box has 8-pixel margins on both sides, so the screen centre is the box centre.
            font.drawString(g, line, GameScreen.screenWidth >> 1, y + 4 + i * lineHeight - scrollOffset, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (leftRect != null) {
            // The rectangle's bytes 2 and 3 are taken as width and height. Icons sit 4 pixels in
            // from the box's bottom corners.
            RaceScene.drawSprite(g, icons, leftRect, x + 4, y + height - 4 - leftRect[3]);
        }
        if (rightRect != null) {
            RaceScene.drawSprite(g, icons, rightRect, x + width - 4 - rightRect[2], y + height - 4 - rightRect[3]);
        }
    }
}
