package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that shows a progress bar with its percentage near the bottom of the screen
 * and, while the game state is 2, a 3x3 grid of level buttons above it.
 */

public final class LevelSelectCanvas extends Canvas {

    private static final int tileHeight = 30 * GameScreen.heightScale >> GameScreen.SCALE_BITS;

    private static final int tileWidth = 28 * GameScreen.widthScale >> GameScreen.SCALE_BITS;

    private static final int gridLeft = 40 * GameScreen.widthScale >> GameScreen.SCALE_BITS;

    private static final int gridTop = 26 * GameScreen.heightScale >> GameScreen.SCALE_BITS;

    private static final int gapX = 3 * GameScreen.widthScale >> GameScreen.SCALE_BITS;

    private static final int gapY = 20 * GameScreen.heightScale >> GameScreen.SCALE_BITS;

    public LevelSelectCanvas() {
        setFullScreenMode(true);
        RaceScene.initScreen(this);
    }

    /**
     * Draws the 3x3 grid of level select buttons. Cells 0, 2, 4 and 6 are drawn as
     * outlines only; the other five cells are filled, get a white border, show their
     * cell number (1-based) and a caption below taken from consecutive strings
     * starting at index 75.
     */
    private static void drawLevelButtons(Graphics g) {

        g.setColor(0xFF000000);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int x = gridLeft;
        int y = gridTop;
        // Only the five filled cells consume a caption, so strings 75 to 79 are used in cell order
        // 1, 3, 5, 7, 8.
        int labelIndex = 75;

        for (int i = 0; i < 9; i++) {
            // The clip is reset every cell because the font drawText calls may narrow it to their
            // text box.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            switch (i) {
                case 0:
                case 2:
                case 4:
                case 6:
                    // Outline only
                    g.setColor(0xFF666666);
                    g.drawRoundRect(x, y, tileWidth, tileHeight, 3, 3);
                    break;

                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                    // Level number button -- filled background with white border
                    // and centered level number
                    g.setColor(0xFF666666);
                    g.fillRoundRect(x, y, tileWidth, tileHeight, 3, 3);
                    g.setColor(0xFFFFFFFF);
                    g.drawRoundRect(x, y, tileWidth, tileHeight, 3, 3);

                    GameMIDlet.bigFont.drawText(g, "" + (i + 1),
                            x, y, tileWidth, tileHeight, 3);

                    // Reset again so the caption below the tile is not clipped to the tile box the
                    // number was drawn into.
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // The caption box is 20 pixels wider than the tile, centered on it, and as
                    // tall as the row gap.
                    GameMIDlet.tinyFont.drawText(g, GameMIDlet.texts[labelIndex],
                            x - 10, y + tileHeight, tileWidth + 20, gapY, 3);
                    labelIndex++;
                    break;
            }

            // Advance position, wrapping to a new row after every 3rd column
            if (i == 2 || i == 5) {
                x = gridLeft;
                y += tileHeight + gapY;
            } else {
                x += tileWidth + gapX;
            }
        }
    }

    // ---- Render method overrides ----

    /**
     * Paints the background as a black rectangle, then overlays the level buttons
     * (if the game state is 2). Finally draws the progress bar near the bottom of the
     * screen, with the current percentage as a number above it.
     */
    public final void paint(Graphics g) {
        g.setColor(0xFF000000);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect(0, 0, getWidth(), getHeight());

        if (GameMIDlet.gameState == 2) {
            drawLevelButtons(g);
        }
        // drawLevelButtons leaves its last clip in place, so the full clip is restored before
        // drawing the bar.
        g.setClip(0, 0, getWidth(), getHeight());
        // The frame spans the middle half of the width with one extra pixel on each side. With a
        // width of 240, x = 59 and the frame is 122 wide around a bar area from 60 to 180.
        RaceScene.drawBevelRect(g, (getWidth() >> 2) - 1, getHeight() - 15, (getWidth() >> 1) + 2, 7, 0xFFD0D0D0, 1);

        GameMIDlet.smallFont.drawString(g, "" + progress,
                GameScreen.screenWidth >> 1, GameScreen.screenHeight - GameMIDlet.smallFont.lineHeight - 15, 3);
        g.setColor(0xFF8F0000);
        // progress is taken as a percentage. With a width of 240 and progress 50, the fill is 50 *
        // 120 / 100 = 60 pixels. Values above 100 overrun the frame.
        g.fillRect(getWidth() >> 2, getHeight() - 14, progress * (getWidth() >> 1) / 100, 5);
    }

    public int progress = 0;
}
