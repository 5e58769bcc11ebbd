package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a race rests on, on circuit 0 (ten tiles a lap, checkpoints at 3, 6 and 9): laps,
 * checkpoints, the finish test, the ranking swap and the walls.
 */
public class RaceRulesTest {

    private RaceScene race;
    private Track track;

    @Before
    public void setUp() {
        Renderer.init(176, 220);
        GameMIDlet.texts = GameMIDlet.readLines("texts.txt");
        GameMIDlet.vibrateOn = false;
        GameMIDlet.soundOn = false;
        GameMIDlet.bikes = new ModelActor[4];
        GameMIDlet.track = track = TrackTest.load(0);
        Settings.menuChoice = 0;
        Settings.selectedTrack = 0;
        Settings.selectedBike = 0;
        race = new RaceScene();
        GameScreen.race = race;
        // The countdown: 4 seconds before the clock starts.
        for (int i = 0; i < 81 && race.state == 0; i++) {
            race.update(50);
        }
        assertEquals(1, race.state);
    }

    /** Puts the player on the next nodes of the path, one update each. */
    private void ride(int from, int count) {
        for (int i = from; i < from + count; i++) {
            // The modulo wraps past the last node, so on circuit 0 node 10 is node 0 again.
            int tile = track.pathNodes[i % track.pathNodes.length];
            // A tile index is row * width + column. This puts the rider at that tile's origin in
            // the world.
            race.cars[0].setPosition(tile % track.width * Track.TILE_SIZE, tile / track.width * Track.TILE_SIZE);
            race.update(50);
        }
    }

    @Test
    public void threeLapsFinishTheRaceOnEnteringTheSecondTile() {
        ride(1, 30);
        assertEquals("two laps and nine tiles", 1, race.state);
        // Nodes 10, 20 and 30 each entered tile 0. The finish comes only with node 31, tile 1.
        ride(31, 1);
        assertEquals(2, race.state);
        assertEquals(9, Settings.screenState);
    }

    @Test
    public void goingBackDoesNotCountALap() {
        ride(1, 10);
        // Back and forth across the line: still the first lap after these tiles.
        ride(0, 2);
        ride(0, 2);
        // If the back-and-forth crossings counted, the race would end before node 21.
        ride(2, 19);
        assertEquals(1, race.state);
        ride(21, 1);
        assertEquals(2, race.state);
    }

    @Test
    public void eachCheckpointInOrderAddsTimeAndTheClockRunsOut() {
        int start = race.remainingTime;
        ride(1, 2);
        // Two updates of 50 ms take 100 off the clock.
        assertEquals(start - 100, race.remainingTime);
        ride(3, 1);
        assertEquals(start - 150 + RaceScene.lapBonus[0], race.remainingTime);
        // Checkpoint 9 is not next: passing it again adds nothing.
        ride(2, 2);
        assertEquals(start - 250 + RaceScene.lapBonus[0], race.remainingTime);
        // 60 - 50 leaves 10, so the race is still on. The next update runs the clock out.
        race.remainingTime = 60;
        race.update(50);
        assertEquals(1, race.state);
        race.update(50);
        assertEquals(2, race.state);
        assertEquals("the time-out screen", 8, Settings.screenState);
    }

    @Test
    public void aRiderBehindOnTheSameTileSwapsPlaceWithThePlayer() {
        ride(1, 2);
        for (int n = 1; n < race.cars.length; n++) {
            race.cars[n].state = 2;
            race.cars[n].progress = 9;
        }
        // The ride passes the last rider, who starts where node 1 meets node 0; the next rider is
        // still ahead.
        Car rival = race.cars[6];
        rival.progress = 2;
        int tile = track.pathNodes[2];
        int playerPlace = race.cars[0].place;
        int rivalPlace = rival.place;
        assertTrue(rivalPlace < playerPlace);
        // The corner tile: the player near its exit toward node 3, the rival near its entry.
        int x = tile % track.width * Track.TILE_SIZE;
        int y = tile / track.width * Track.TILE_SIZE;
        rival.setPosition(x, y + 12000);
        race.cars[0].setPosition(x + 12000, y);
        race.update(50);
        assertEquals(rivalPlace, race.cars[0].place);
        assertEquals(playerPlace, rival.place);
    }

    /** Holds one steering key for three updates from the centre and returns the angle reached. */
    private float steer(int key) {
        Car player = race.cars[0];
        // Reset before each run, so both keys start from the same angle.
        player.steerAngle = 0.0f;
        GameMIDlet.keyDown[key] = true;
        for (int i = 0; i < 3; i++) {
            race.update(50);
        }
        GameMIDlet.keyDown[key] = false;
        return player.steerAngle;
    }

    @Test
    public void leftAndRightSteerAlike() {
        float right = steer(3);
        assertTrue(right > 0.0f);
        assertEquals(-right, steer(2), 1e-6f);
    }

    @Test
    public void wallsKeepARiderWhoDoesNotSteerOnTheTrack() {
        int hits = 0;
        for (int i = 0; i < 400; i++) {
            int before = race.cars[0].speed;
            race.update(50);
            Car player = race.cars[0];
            assertTrue("left the track at update " + i, track.findPathIndex(track.toTileIndex(player.posX, player.posY)) != -1);
            // 400 updates, 20 seconds with no key pressed. A drop of more than 500 in one update
            // counts as a wall hit, and at least one must occur.
            if (player.speed < before - 500) {
                hits++;
            }
        }
        assertTrue(hits > 0);
    }
}
