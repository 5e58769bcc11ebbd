/*
 * Plays races through the Emulator from the main menu, with JUnit running the tests in name order.
 * The championship test, whose name sorts first, keys the secret code that puts WIN RACE and LOST
 * RACE on the pause menu for the tests after it, and saved records and ghosts carry over in the
 * record store. startRace walks menus 1 and 2 with fixed choices and waits for race state 1. ride
 * moves the player onto path tiles directly, so a race can be brought to its end without steering.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three race modes and the pause menu, started from the main menu by the keys. The rider is
 * carried tile by tile round the circuit where a race has to be ridden to its end. The
 * championship, which needs no saved one, runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * The key code that opens the pause menu, screen 5.
     */
    private static final int PAUSE = -6;

    private static String text(int index) {
        return GameMIDlet.texts[index];
    }

    private static void startRace(int mode) {
        Emulator.start();
        Emulator.choose(text(mode));
        Emulator.waitForMenu(1);
        Emulator.choose(text(14));
        Emulator.waitForMenu(2);
        Emulator.choose(text(52));
        Emulator.waitForRace(1);
    }

    /** Carries the player over the next tiles of the path, from path index from on. */
    private static void ride(int from, int count) {
        Track track = RaceScene.track;
        for (int i = from; i < from + count; i++) {
            int tile = track.pathNodes[i % track.pathNodes.length];
            // A path node is a tile index: column tile % width and row tile / width, each scaled
            // by TILE_SIZE into world units.
            GameScreen.race.cars[0].setPosition(tile % track.width * Track.TILE_SIZE, tile / track.width * Track.TILE_SIZE);
            // Three game steps on each tile let the race update see every tile in turn, so laps
            // and checkpoints count as if ridden.
            Emulator.sleep(3 * GameScreen.STEP);
        }
    }

    private static void waitForRaceMenu(final int screenState) {
        Emulator.waitFor("race screen " + screenState, new Emulator.Condition() {
            public boolean holds() {
                return Settings.screenState == screenState && RaceScene.phase == 0;
            }
        });
    }

    @Test
    public void arcadeTimesOutThenFinishesAfterThreeLaps() {
        startRace(0);
        // At the start, the remaining time must be within 4000 of timeBonus[0] plus lapBonus[0].
        assertEquals(RaceScene.timeBonus[0] + RaceScene.lapBonus[0], GameScreen.race.remainingTime, 4000);
        // With one unit left the clock runs out, giving screen 8. texts[19] restarts the race, and
        // 31 tiles from index 1 wrap three times round the ten-node circuit, ending on node 1 and
        // the finish screen 9.
        GameScreen.race.remainingTime = 1;
        waitForRaceMenu(8);
        Emulator.choose(text(19));
        Emulator.waitForRace(1);
        ride(1, 31);
        waitForRaceMenu(9);
        Emulator.choose(text(20));
        Emulator.waitForMenu(0);
    }

    @Test
    public void arcadeWonFromThePauseMenuEndsOnItsEndMenu() {
        // WIN RACE is on the pause menu once the first test has keyed the secret code.
        startRace(0);
        Emulator.press(PAUSE);
        Emulator.choose("WIN RACE ");
        waitForRaceMenu(8);
        // Race state 2 means the race is over.
        assertEquals(2, GameScreen.race.state);
        Emulator.choose(text(20));
        Emulator.waitForMenu(0);
    }

    @Test
    public void timeTrialSavesItsGhostAndRidesWithItNextTime() {
        // This needs the store to hold no ghost for track 0 yet;
        // recordsAndGhostsAreKeptInTheRecordStore only uses slot 3.
        assertTrue(GameMIDlet.loadGhost(0) == null);
        startRace(1);
        assertEquals(1, GameScreen.race.cars.length);
        ride(1, 31);
        Emulator.waitFor("the saved ghost", new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.loadGhost(0) != null;
            }
        });
        short[] ghost = GameMIDlet.loadGhost(0);
        // A ghost is saved as whole groups of three shorts, with at least one group.
        assertTrue(ghost.length >= 3 && ghost.length % 3 == 0);
        // A finished time trial shows screen 6; restarting from it with texts[19] loads the saved
        // ghost as ghostCar.
        waitForRaceMenu(6);
        Emulator.choose(text(19));
        Emulator.waitForRace(1);
        assertNotNull(GameScreen.race.ghostCar);
        Emulator.press(PAUSE);
        Emulator.choose(text(69));
        Emulator.waitForMenu(0);
    }

    @Test
    public void thePauseMenuContinuesAndQuits() {
        startRace(0);
        ((GameMIDlet) GameMIDlet.midlet).pauseApp();
        assertTrue(GameScreen.paused);
        assertEquals(5, Settings.screenState);
        int clock = RaceScene.raceTime;
        Emulator.sleep(300);
        assertEquals("the clock stops", clock, RaceScene.raceTime);
        // texts[11] resumes the race on screen 7, and the clock moves on again.
        Emulator.choose(text(11));
        assertEquals(7, Settings.screenState);
        Emulator.sleep(300);
        assertTrue(RaceScene.raceTime > clock);
        Emulator.press(PAUSE);
        assertEquals(5, Settings.screenState);
        Emulator.choose(text(69));
        Emulator.waitForMenu(0);
    }

    @Test
    public void aChampionshipScoresEachRaceAndEndsOnTheLoseScreen() {
        Emulator.start();
        // With online off, the end screen's FIRE leads straight back to menu 0 instead of to the
        // rankings menu seen in OnlineTest.
        GameMIDlet.onlineEnabled = false;
        Emulator.enterSecretCode();
        Emulator.press(-7);
        Emulator.waitForMenu(0);
        Emulator.choose(text(2));
        Emulator.waitForMenu(14);
        Emulator.choose(text(35));
        Emulator.waitForMenu(1);
        Emulator.choose(text(14));
        Emulator.waitForMenu(13);
        Emulator.choose(text(27));
        // Four races lost in last place at one point each, so the running total equals the race
        // number, and the lose screen then records 4 as bestPoints.
        for (int race = 1; race <= 4; race++) {
            loseRace(race);
            assertEquals("a point a race", race, GameMIDlet.getPlayerPoints());
        }
        endChampionship(5);
        assertEquals(4, GameMIDlet.bestPoints);
    }

    /** Ends the race from the pause menu in last place, then goes through results and standings. */
    private static void loseRace(int race) {
        Emulator.waitForRace(1);
        // Championship races take the tracks in order, 0 to 3.
        assertEquals(race - 1, Settings.selectedTrack);
        Emulator.press(PAUSE);
        Emulator.choose("LOST RACE");
        Emulator.waitForMenu(10);
        // Slot 7 is the last of the eight places, and its owner must be the player's flag.
        assertEquals("the player finished last", 7, Settings.selectedSlot);
        assertEquals(GameMIDlet.playerKey, Settings.slotOwners[7]);
        Emulator.choose(text(11));
        Emulator.waitForMenu(11);
        assertEquals(race, GameMIDlet.raceCount);
        Emulator.choose(text(11));
    }

    private static void endChampionship(final int screen) {
        // The end screen counts only once its state is set and the game screen is running; 5 is
        // the lose screen and 4 the one a won championship reaches.
        Emulator.waitFor("the end screen " + screen, new Emulator.Condition() {
            public boolean holds() {
                return GameMIDlet.gameState == screen && GameScreen.running;
            }
        });
        Emulator.press(Canvas.FIRE);
        Emulator.waitForMenu(0);
    }

    @Test
    public void bChampionshipEndedInThirdPlaceIsWon() {
        Emulator.start();
        // Three races saved with the player (flag 3) third; the last one keeps that place.
        byte[] standings = {1, 30, 5, 25, 3, 20, 0, 10, 2, 9, 4, 8, 6, 7, 7, 6};
        System.arraycopy(standings, 0, GameMIDlet.records, 0, 16);
        GameMIDlet.playerKey = 3;
        GameMIDlet.raceCount = 3;
        GameMIDlet.championship = 0;
        GameMIDlet.championshipBike = 0;
        // The saved game data lets texts[2] open menu 12 for the championship in progress, where
        // standings slot 2 is third place.
        GameMIDlet.saveGameData();
        byte stars = GameMIDlet.getStars();
        Emulator.choose(text(2));
        Emulator.waitForMenu(12);
        Emulator.choose(text(11));
        Emulator.waitForMenu(11);
        assertEquals(2, Settings.selectedSlot);
        Emulator.choose(text(11));
        loseRace(4);
        // Pair 2 still holds flag 3 after the fourth race, so the player ends third.
        assertEquals(3, GameMIDlet.records[4]);
        endChampionship(4);
        assertEquals(stars + 1, GameMIDlet.getStars());
        assertTrue(GameMIDlet.loadGameData());
        assertEquals("the raised stars are saved", stars + 1, GameMIDlet.getStars());
    }

    @Test
    public void recordsAndGhostsAreKeptInTheRecordStore() {
        Emulator.start();
        GameMIDlet.saveGhost(3, new short[9]);
        // A ghost is replaced only by a shorter one: 12 shorts do not replace 9, but 6 do.
        GameMIDlet.saveGhost(3, new short[12]);
        assertEquals("a slower run is not kept", 9, GameMIDlet.loadGhost(3).length);
        GameMIDlet.saveGhost(3, new short[] {1, 2, 3, 4, 5, 6});
        assertEquals(6, GameMIDlet.loadGhost(3)[5]);
        GameMIDlet.records[0] = 5;
        GameMIDlet.championshipTime = 123456;
        GameMIDlet.saveGameData();
        // Clearing the values in memory before loading shows that loadGameData restores them from
        // the store.
        GameMIDlet.records[0] = 0;
        GameMIDlet.championshipTime = 0;
        assertTrue(GameMIDlet.loadGameData());
        assertEquals(5, GameMIDlet.records[0]);
        assertEquals(123456, GameMIDlet.championshipTime);
    }
}
