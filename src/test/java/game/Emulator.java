package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host, in this JVM and its class loader
 * (each test class gets a JVM of its own), and presses keys on its current screen.
 */
public final class Emulator {

    public interface Condition {
        boolean holds();
    }

    /**
     * One flag per JVM, so the game starts once per test class.
     */
    private static boolean started;

    /** Starts the game once and waits for the main menu; later calls find it where it was left. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            // Runs the game in the system class loader, so the tests read the same statics the
            // game sets. The in-memory RMS starts each JVM with no saved data.
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "game.jad", "game.GameMIDlet"});
            waitForMenu(0);
        }
    }

    /** Waits for the menu screen (GameMIDlet state 3) in the given Settings state. */
    public static void waitForMenu(final int screenState) {
        waitFor("menu screen " + screenState, new Condition() {
            public boolean holds() {
                // Also checks running, so a closing screen with the same state doesn't match.
                return GameMIDlet.gameState == 3 && GameScreen.instance != null && GameScreen.instance.controller != null
                        && GameScreen.running && Settings.screenState == screenState;
            }
        });
    }

    public static void waitFor(String what, Condition condition) {
        // Fails after 30 seconds instead of hanging the build.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses and releases a key on the current screen, once its transition has finished: a game
     * action (Canvas.UP ...) or a key code.
     */
    public static void press(int key) {
        waitFor("the screen to open", new Condition() {
            public boolean holds() {
                // The flag wheel takes no key while it turns.
                return RaceScene.phase == 0 && GameScreen.instance != null
                        && (Settings.screenState != 13 || GameScreen.instance.controller.spinAngle == 0);
            }
        });
        GameScreen screen = GameScreen.instance;
        // Game actions become this screen's key code for them. Soft keys and digit codes pass as
        // they are.
        int code = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.FIRE
                ? screen.getKeyCode(key) : key;
        screen.keyPressed(code);
        // Held for two steps (100 ms), so a step sees the key down.
        sleep(2 * GameScreen.STEP);
        screen.keyReleased(code);
        // An open dialog holds the thread that runs the steps, so the transition timer stops. A
        // fixed wait stands in for the two steps.
        if (dialog() != null) {
            sleep(3 * GameScreen.STEP);
            return;
        }
        // Two game steps after the release (each step winds the transition timer on), so the
        // press has been read.
        final int released = RaceScene.phaseTimer;
        waitFor("two game steps", new Condition() {
            public boolean holds() {
                // Stopping also counts, since a key that ends the screen leaves no more steps to
                // wait for.
                return RaceScene.phaseTimer <= released - 2 * GameScreen.STEP || dialog() != null || !GameScreen.running;
            }
        });
    }

    /** Keys the secret code: 9, up, fire, right three times, fire, up. */
    public static void enterSecretCode() {
        int[] code = {Canvas.KEY_NUM9, Canvas.UP, Canvas.FIRE, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE, Canvas.UP};
        for (int i = 0; i < code.length; i++) {
            press(code[i]);
        }
    }

    /** Waits for the race screen of a new race (GameMIDlet state 2) in the given race state. */
    public static void waitForRace(final int state) {
        waitFor("race state " + state, new Condition() {
            public boolean holds() {
                RaceScene race = GameScreen.race;
                return GameMIDlet.gameState == 2 && GameScreen.running && race != null
                        && GameScreen.instance.controller == race.menu && race.state == state;
            }
        });
    }

    /** Moves the current screen's selection to the item with that text, and fires it. */
    public static void choose(String item) {
        Settings menu = GameScreen.instance.controller;
        int index = menu.items.indexOf(item);
        if (index < 0) {
            throw new AssertionError(item + " is not on screen " + Settings.screenState + ": " + menu.items);
        }
        // The pause and end-of-race lists run down the screen; the other screens across it.
        int key = Settings.screenState == 5 || Settings.screenState == 8 || Settings.screenState == 9 ? Canvas.DOWN : Canvas.RIGHT;
        // At most 20 presses, so an item the selection never reaches can't loop forever.
        for (int i = 0; i < 20 && menu.selected != index; i++) {
            press(key);
        }
        press(Canvas.FIRE);
    }

    /** The text of the open dialog, or null. */
    public static String dialog() {
        try {
            // Reads the dialog's private text field by reflection.
            Field text = MessageDialog.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a dialog whose text starts so. */
    public static void waitForDialog(final String start) {
        waitFor("a dialog: " + start, new Condition() {
            public boolean holds() {
                String text = dialog();
                return text != null && text.startsWith(start);
            }
        });
    }
}
