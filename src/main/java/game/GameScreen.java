package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that GameMIDlet.run creates for each state and blocks in: gameLoop
 * advances the state's game in fixed steps until running is cleared.
 */
public final class GameScreen extends Canvas {

    /** Bits of fixed point in the width and height scales. */
    public static final int SCALE_BITS = 10;
    /**
     * Canvas size in pixels, used for every clip and for centring the logos and the dialog.
     */
    public static int screenWidth;
    public static int screenHeight;
    /** Width scale against a 176-pixel-wide screen. */
    public static int widthScale;
    /** Height scale against a 220-pixel-high screen. */
    public static int heightScale;
    /**
     * Cleared to end gameLoop. The inner step loop checks it too, so a step that clears it runs no
     * further catch-up steps.
     */
    public static boolean running;
    /**
     * While set, race steps go to the pause menu instead of RaceScene.update.
     */
    public static boolean paused;
    public static GameScreen instance;
    /** The current race. */
    public static RaceScene race;

    /** Milliseconds of one game step. */
    public static final int STEP = 50;
    /** How long the two logos show together. */
    private static final int LOGO_TIME = 3000;

    public Settings controller;
    public long startTime;
    /** The game state this screen was created for. */
    private final int kind;

    public GameScreen() {
        setFullScreenMode(true);
        RaceScene.initScreen(this);
        instance = this;
        // Read once. A later change to GameMIDlet.gameState, such as the one endChampionship
        // makes, only takes effect on the next screen.
        kind = GameMIDlet.gameState;
        if (kind == 2) {
            paused = false;
            race = new RaceScene();
            controller = race.menu;
        } else if (kind == 3) {
            controller = new Settings();
        }
    }

    public final void gameLoop() {
        running = true;
        GameMIDlet.resetKeys();
        long last = System.currentTimeMillis();
        // Milliseconds of clock time not yet turned into steps. Steps are timed by the clock, not
        // by the sleep below.
        long pending = 0;
        while (running) {
            long now = System.currentTimeMillis();
            pending += now - last;
            last = now;
            // Caps catch-up at ten steps (500 ms) after a stall, so a long pause doesn't replay as
            // a burst of steps.
            if (pending > 10 * STEP) {
                pending = 10 * STEP;
            }
            while (pending >= STEP && running) {
                pending -= STEP;
                step();
            }
            repaint();
            // Waits for paint to finish before the next steps run.
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One fixed step of the screen's state.
     */
    private void step() {
        GameMIDlet.computeKeyTotals();
        switch (kind) {
            case 6:
                // The logos end after LOGO_TIME or on any held key.
                if (System.currentTimeMillis() - startTime > LOGO_TIME || anyKey()) {
                    running = false;
                }
                break;
            case 3:
                controller.update(STEP);
                break;
            case 2:
                if (paused) {
                    controller.update(STEP);
                } else if (Settings.screenState == 7 && (GameMIDlet.keyHeld[5] > 0 || GameMIDlet.keyHeld[6] > 0)) {
                    paused = true;
                    controller.pushState(5);
                } else {
                    race.update(STEP);
                }
                break;
            case 4:
            case 5:
                if (GameMIDlet.keyHeld[4] > 0 || GameMIDlet.keyHeld[5] > 0) {
                    endChampionship();
                }
                break;
        }
        // Transitions run every step on every kind of screen.
        RaceScene.tickTransition(STEP);
        // On the menu, a finished phase-1 transition is followed by a phase-0 transition in the
        // same style.
        if (kind == 3 && RaceScene.phase == 1 && RaceScene.transitionFinished()) {
            RaceScene.startTransition(0, RaceScene.transitionStyle);
        }
    }

    /**
     * Keeps the championship's points and total time for the online upload, and the raised stars
     * and level, then returns to the menu: the upload screen (17) when the online menu is on, else
     * the main menu.
     */
    private static void endChampionship() {
        byte points = GameMIDlet.getPlayerPoints();
        // Only a higher points total replaces the best.
        if (points > GameMIDlet.bestPoints) {
            GameMIDlet.bestPoints = points;
        }
        // A lower time is better, and it keeps the championship that set it.
        if (GameMIDlet.championshipTime < GameMIDlet.bestTime) {
            GameMIDlet.bestTime = GameMIDlet.championshipTime;
            GameMIDlet.bestTimeChampionship = GameMIDlet.championship;
        }
        GameMIDlet.saveHiScores();
        GameMIDlet.saveGameData();
        Settings.screenState = GameMIDlet.onlineEnabled ? 17 : 0;
        // Makes GameMIDlet.run open the menu screen once this loop ends.
        GameMIDlet.gameState = 3;
        running = false;
    }

    private static boolean anyKey() {
        for (int i = 0; i < GameMIDlet.keyHeld.length; i++) {
            if (GameMIDlet.keyHeld[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        // Resets the clip in case the previous paint narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (kind) {
            case 2:
                race.paint(g);
                break;
            case 3:
                controller.paint(g);
                break;
            case 6:
                // The first half of LOGO_TIME (1500 ms) shows logoZed, the rest logoImage.
                drawCentered(g, System.currentTimeMillis() - startTime < LOGO_TIME / 2 ? GameMIDlet.logoZed : GameMIDlet.logoImage);
                break;
            case 4:
            case 5:
                drawCentered(g, GameMIDlet.resultImage);
                break;
        }
        // Transition, then dialog, so the dialog is drawn on top of everything.
        RaceScene.drawTransition(g);
        MessageDialog.paint(g);
    }

    private static void drawCentered(Graphics g, Image image) {
        // The alpha byte is ignored, so this is black.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (image != null) {
            g.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected final void keyPressed(int keyCode) {
        GameMIDlet.onKeyEvent(keyCode, action(keyCode), true);
    }

    protected final void keyReleased(int keyCode) {
        GameMIDlet.onKeyEvent(keyCode, action(keyCode), false);
    }

    /**
     * The soft keys and key 9 pass their own codes; other keys their game action.
     */
    private int action(int keyCode) {
        // The soft keys (-6, -7) and 9 keep their raw codes so they stay apart from game actions.
        if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM9) {
            return keyCode;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
