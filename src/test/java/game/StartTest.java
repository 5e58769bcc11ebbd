/*
 * Checks that the game starts on the main menu, with texts[0] first and texts[5] last, and that
 * choosing texts[5] shuts it down.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenuAndExitCloses() {
        Emulator.start();
        Settings menu = GameScreen.instance.controller;
        assertEquals(GameMIDlet.texts[0], menu.items.elementAt(0));
        assertEquals(GameMIDlet.texts[5], menu.items.lastElement());
        Emulator.choose(GameMIDlet.texts[5]);
        // Closing is state 0 with the game screen stopped.
        Emulator.waitFor("the game to close", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.gameState == 0 && !GameScreen.running;
            }
        });
    }
}
