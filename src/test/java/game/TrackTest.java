/*
 * Loads each shipped circuit into a Track and checks its data the way the race code uses it. The
 * path nodes must form a closed loop of side-by-side tiles whose racing lines join across tile
 * sides. Circuit 0 must have a wall at the straight's edge, and circuit 1 a slope that rises and
 * falls. An AI rider must finish a lap without leaving the path. load is shared with
 * RaceRulesTest.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The track data the game ships, read by Track as the races read it: circuits, path tables, walls
 * and the slope.
 */
public class TrackTest {

    /**
     * Also sets RaceScene.track, so code that reads the static track sees this one.
     */
    static Track load(int circuit) {
        Track track = new Track(new ModelActor[12]);
        track.loadFromBytes(ResourceLoader.getInstance().readFile(GameMIDlet.circuitFiles[circuit]));
        RaceScene.track = track;
        return track;
    }

    /** Where a point of a tile's racing line lies in the world. */
    private static int[] point(Track track, int tile, int path, int index) {
        // The walker's slot is index * 2, and the result comes back through the static Track.posX
        // and posY, so it is copied out before the next call overwrites it.
        track.setWalkerSegment(tile, path, index * 2);
        return new int[] {Track.posX, Track.posY};
    }

    @Test
    public void everyCircuitIsAClosedLoopWhoseRacingLinesMeetAtTheTileSides() {
        for (int circuit = 0; circuit < GameMIDlet.circuitFiles.length; circuit++) {
            Track track = load(circuit);
            short[] nodes = track.pathNodes;
            // One row up is one width less, so node 1 must lie directly above node 0.
            assertEquals("circuit " + circuit + " starts upward", nodes[0] - track.width, nodes[1]);
            assertTrue(track.initialSpeed > 0 && track.initialDelay > 0);
            for (int i = 0; i < nodes.length; i++) {
                int a = nodes[i];
                int b = nodes[(i + 1) % nodes.length];
                // The node and the next must be one tile apart by the sum of column and row
                // distances; with width 8, tiles 20 and 12 share column 4 and sit on rows 2 and 1,
                // a step of 1.
                int step = Math.abs(a % track.width - b % track.width) + Math.abs(a / track.width - b / track.width);
                assertEquals("circuit " + circuit + " node " + i + " neighbours the next", 1, step);
                assertTrue(Track.getTileType(track.tileData[a]) != 0);
                for (int path = 0; path < 2; path++) {
                    long best = Long.MAX_VALUE;
                    int lastA = track.getRouteSteps(a, path) - 1;
                    int lastB = track.getRouteSteps(b, path) - 1;
                    // Only the two ends of each route are tried, slot 0 and the last one.
                    for (int endA = 0; endA <= lastA; endA += lastA) {
                        for (int endB = 0; endB <= lastB; endB += lastB) {
                            int[] p = point(track, a, path, endA);
                            int[] q = point(track, b, path, endB);
                            best = Math.min(best, RaceScene.distanceSquared(p[0], p[1], q[0], q[1]));
                        }
                    }
                    // The nearest pair of ends must be under 1100 world units apart; squared
                    // distances avoid a square root.
                    assertTrue("circuit " + circuit + " node " + i + " path " + path, best < 1100L * 1100L);
                }
            }
            for (int p = 0; p < track.checkpoints.length; p++) {
                assertTrue(track.checkpoints[p] < nodes.length);
            }
        }
    }

    @Test
    public void wallsStopASegmentAtTheTrackEdge() {
        Track track = load(0);
        int tile = track.pathNodes[0];
        int x = tile % track.width * Track.TILE_SIZE;
        int y = tile / track.width * Track.TILE_SIZE;
        // Across the straight: the wall stands inside the tile, and the hit is pushed back in.
        assertTrue(track.hitsWall(x, y, x - 20000, y, true));
        assertTrue(RaceScene.intersectX > x - 16550 && RaceScene.intersectX < x - 10000);
        assertEquals(y, RaceScene.intersectY, 50);
        // Along it: nothing in the way.
        assertFalse(track.hitsWall(x, y, x, y - 10000, true));
    }

    @Test
    public void theSlopeRisesAlongTheTrackAndComesBackDown() {
        Track track = load(1);
        int up = track.pathNodes[6];
        int down = track.pathNodes[7];
        int x = up % track.width * Track.TILE_SIZE;
        int y0 = up / track.width * Track.TILE_SIZE;
        int y1 = down / track.width * Track.TILE_SIZE;
        // Points 15000 above and below the tiles of nodes 6 and 7: low, high, high, low, so the
        // surface climbs over node 6 and drops back over node 7.
        assertTrue(track.sampleSurface(x, y0 - 15000) < 300);
        assertTrue(track.sampleSurface(x, y0 + 15000) > 4000);
        assertTrue(track.sampleSurface(x, y1 - 15000) > 4000);
        assertTrue(track.sampleSurface(x, y1 + 15000) < 300);
    }

    @Test
    public void ridersFollowTheirRouteRoundAWholeLapOfEachCircuit() {
        GameMIDlet.championshipBike = 0;
        for (int circuit = 0; circuit < GameMIDlet.circuitFiles.length; circuit++) {
            Track track = load(circuit);
            Car rider = new Car(null, 1, null, null);
            short segment = track.pathNodes[0];
            // If turnInfo[0] is 1 the rider starts at slot 0 of the first segment; otherwise it
            // starts at the last slot.
            int slot = track.turnInfo[0] == 1 ? 0 : (track.getRouteSteps(segment, 0) - 1) * 2;
            track.setWalkerSegment(segment, 0, slot);
            rider.route = new int[] {segment, track.turnInfo[0], 1, slot, Track.posX, Track.posY};
            rider.setPosition(Track.posX, Track.posY);
            rider.initProgressLimit();
            rider.state = 1;
            // At most 4000 updates of 50 ms each, ending as soon as progress passes the node
            // count, which is one lap.
            for (int step = 0; step < 4000 && rider.progress <= track.pathNodes.length; step++) {
                rider.update(50, 0);
                int node = track.findPathIndex(track.toTileIndex(rider.posX, rider.posY));
                assertTrue("circuit " + circuit + " rider left the track at step " + step, node != -1);
            }
            assertTrue("circuit " + circuit + " lap not done", rider.progress > track.pathNodes.length);
        }
    }
}
