/*
 * Drives the menus through the headless emulator by keying them as a player would, and reads the
 * game's static state to check where each key led. Emulator.start runs the game only once per JVM,
 * so each test starts from wherever the previous one left the menu. The fixed name order is what
 * lets the tests share that state. Menu items are found by the text the game shows, built from
 * GameMIDlet.texts, so no test depends on where an item sits in its list.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens, from the main menu and back to it, as a player keys them. The secret code,
 * which unlocks everything, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The right soft key's code, which goes back one screen.
     */
    private static final int BACK = -7;

    private static String[] texts() {
        return GameMIDlet.texts;
    }

    @Test
    public void a_optionsToggleSoundAndVibration() {
        Emulator.start();
        Emulator.choose(texts()[4]);
        Emulator.waitForMenu(3);
        // An options item reads as its label plus an on or off word. Choosing it flips the flag
        // and swaps the word, so the next choice has to name the new text.
        Emulator.choose(texts()[6] + " " + texts()[7]);
        assertFalse(GameMIDlet.soundOn);
        assertEquals(texts()[6] + " " + texts()[8], GameScreen.instance.controller.items.elementAt(0));
        Emulator.choose(texts()[72] + " " + texts()[7]);
        assertFalse(GameMIDlet.vibrateOn);
        Emulator.choose(texts()[6] + " " + texts()[8]);
        assertTrue(GameMIDlet.soundOn);
        // Back from the options has to land on the main menu again, because the next test starts
        // there.
        Emulator.press(BACK);
        Emulator.waitForMenu(0);
    }

    @Test
    public void b_helpAndCreditsOpenADialogThatAKeyCloses() {
        Emulator.start();
        Emulator.choose(texts()[9]);
        Emulator.waitForDialog(texts()[61]);
        // The help dialog closes on fire, while the credits dialog below is closed with the left
        // soft key (-6).
        Emulator.press(Canvas.FIRE);
        assertNull(Emulator.dialog());
        Emulator.choose(texts()[10]);
        // An empty start matches any open dialog text.
        Emulator.waitForDialog("");
        assertTrue(Emulator.dialog().indexOf(" V. 1.0.0\n") > 0);
        assertTrue(Emulator.dialog().endsWith(texts()[64]));
        Emulator.press(-6);
        assertNull(Emulator.dialog());
        assertEquals(0, Settings.screenState);
    }

    @Test
    public void c_lockedBikesAndTracksAreRefused() {
        Emulator.start();
        Emulator.choose(texts()[0]);
        Emulator.waitForMenu(1);
        // Choosing a locked entry leaves the screen state as it was, so the selection did not
        // advance.
        Emulator.choose(texts()[15]);
        assertEquals("a locked bike", 1, Settings.screenState);
        Emulator.choose(texts()[14]);
        Emulator.waitForMenu(2);
        Emulator.choose(texts()[56]);
        assertEquals("a locked track", 2, Settings.screenState);
        Emulator.press(BACK);
        Emulator.waitForMenu(1);
        Emulator.press(BACK);
        Emulator.waitForMenu(0);
    }

    @Test
    public void d_championshipScreensStartARaceAndOfferTheSavedOne() {
        Emulator.start();
        Emulator.choose(texts()[2]);
        Emulator.waitForMenu(14);
        Emulator.choose(texts()[36]);
        assertEquals("a locked championship", 14, Settings.screenState);
        Emulator.choose(texts()[35]);
        Emulator.waitForMenu(1);
        Emulator.choose(texts()[14]);
        Emulator.waitForMenu(13);
        Emulator.choose(texts()[29]);
        Emulator.waitForRace(0);
        // Starting the race leaves the player's flag and the first track chosen.
        assertEquals(2, GameMIDlet.playerKey);
        assertEquals(0, Settings.selectedTrack);
        // Quit from the pause menu; the championship is saved.
        Emulator.press(-6);
        assertEquals(5, Settings.screenState);
        Emulator.choose(texts()[69]);
        Emulator.waitForMenu(0);
        Emulator.choose(texts()[2]);
        Emulator.waitForMenu(12);
        // With a saved championship the championship entry opens screen 12, and the saved
        // standings then show on screen 11.
        Emulator.choose(texts()[11]);
        Emulator.waitForMenu(11);
        assertEquals("the player's flag in the standings", 2, Settings.slotOwners[Settings.selectedSlot]);
        // MAIN MENU leaves the main menu and this screen on the stack, the options push the main
        // menu once more, and back comes down through them in order.
        Emulator.choose(texts()[23]);
        Emulator.waitForMenu(0);
        Emulator.choose(texts()[4]);
        Emulator.waitForMenu(3);
        Emulator.press(BACK);
        Emulator.waitForMenu(0);
        Emulator.press(BACK);
        Emulator.waitForMenu(12);
        Emulator.choose(texts()[26]);
        // Taking this entry asks through a dialog. Fire answers yes and leads to the championship
        // list (14).
        Emulator.waitForDialog(texts()[73]);
        Emulator.press(Canvas.FIRE);
        Emulator.waitForMenu(14);
        Emulator.press(BACK);
        Emulator.waitForMenu(12);
        Emulator.press(BACK);
        Emulator.waitForMenu(0);
    }

    /**
     * Runs last so that the unlock cannot change the locked cases tested before it.
     */
    @Test
    public void e_theSecretCodeUnlocksTheLockedEntries() {
        Emulator.start();
        // Nothing may be unlocked before the code is keyed, or the earlier refusals would prove
        // nothing.
        assertFalse(Settings.secretUnlocked);
        // Its fire goes into the bike choice, and its second fire is refused there.
        Emulator.enterSecretCode();
        assertTrue(Settings.secretUnlocked);
        assertEquals(1, Settings.screenState);
        Emulator.choose(texts()[17]);
        Emulator.waitForMenu(2);
        // Unlocked entries can now be chosen, so the race starts with bike 3 on track 7.
        assertEquals(3, Settings.selectedBike);
        Emulator.choose(texts()[59]);
        Emulator.waitForRace(0);
        assertEquals(7, Settings.selectedTrack);
    }
}
