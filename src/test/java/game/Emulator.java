package game;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host, in this JVM and its class loader
 * (each test class gets a JVM of its own), and presses keys on its current screen.
 */
public final class Emulator {

    private static boolean started;

    /** Starts the game once and waits for the main menu. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "game.jad", "game.GameMIDlet"});
        }
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return GameMIDlet.gameState == 3 && GameScreen.instance != null && GameScreen.instance.controller != null
                        && Settings.screenState == 0;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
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

    /** Presses and releases a key on the current screen: a game action (Canvas.UP ...) or a key code. */
    public static void press(int key) {
        GameScreen screen = GameScreen.instance;
        int code = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.FIRE
                ? screen.getKeyCode(key) : key;
        screen.keyPressed(code);
        sleep(2 * GameScreen.STEP);
        screen.keyReleased(code);
        sleep(2 * GameScreen.STEP);
    }
}
