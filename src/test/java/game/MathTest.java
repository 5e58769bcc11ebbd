/*
 * Checks the fixed-point maths of angles, segments, time text, rigid transforms and the chase
 * camera, each with values whose expected results can be worked by hand. Each test builds its
 * objects directly and needs no emulator.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-point math the race rests on: RaceScene's angles and segments, Transform3D over the
 * renderer stand-in's matrices, and the chase camera.
 */
public class MathTest {

    @Test
    public void sinAndAtan2UseTheirTurnUnits() {
        // sin answers 1024 at 92160, so 92160 is a quarter turn in RaceScene's angle units and
        // 1024 stands for one.
        assertEquals(1024, RaceScene.sin(92160));
        assertEquals(-1024, RaceScene.sin(-92160));
        assertEquals(-1024, RaceScene.cos(184320));
        // atan2Angle takes y first and answers in a second unit: 804 is an eighth turn and 3216 a
        // half turn, so (100, -100) gives three eighths.
        assertEquals(0, RaceScene.atan2Angle(0, 100));
        assertEquals(804, RaceScene.atan2Angle(100, 100));
        assertEquals(3216 - 804, RaceScene.atan2Angle(100, -100));
        assertEquals(-804, RaceScene.atan2Angle(-100, 100));
        // Straight down (y negative, x zero) comes back as 4824, three quarter turns, rather than
        // as a negative angle.
        assertEquals(4824, RaceScene.atan2Angle(-5, 0));
        // radiansToAngle carries a quarter turn in the atan2 unit (1608) over to the sin unit
        // (92160).
        assertEquals(92160, RaceScene.radiansToAngle(1608));
    }

    @Test
    public void angleDifferenceWrapsRoundTheTurn() {
        // 368000 lies 640 short of a full turn (368640), so it counts as -640 and the difference
        // to 1000 is 1640.
        assertEquals(1640, RaceScene.angleDifference(368000, 1000));
        // Exactly half a turn apart stays positive at 184320.
        assertEquals(184320, RaceScene.angleDifference(0, 184320));
        assertEquals(1000, RaceScene.angleDifference(-500, 500));
    }

    @Test
    public void segmentsIntersectFindsTheCrossing() {
        // The horizontal segment from (0, 0) to (10, 0) crosses the vertical one at x = 5, and the
        // crossing point is left in intersectX and intersectY.
        assertTrue(RaceScene.segmentsIntersect(0, 0, 10, 0, 5, -5, 5, 5));
        assertEquals(5, RaceScene.intersectX);
        assertEquals(0, RaceScene.intersectY);
        // Ending at x = 4 stops short of the vertical segment, and the next pair is parallel.
        assertFalse(RaceScene.segmentsIntersect(0, 0, 4, 0, 5, -5, 5, 5));
        assertFalse(RaceScene.segmentsIntersect(0, 0, 10, 0, 0, 1, 10, 1));
    }

    @Test
    public void formatTimeShowsTheChosenFields() {
        // 83450 ms is 1 min 23.45 s. The mask 7 shows minutes, seconds and hundredths, 3 only the
        // last two, and 4 only the minutes.
        assertEquals("01:23:45", RaceScene.formatTime(83450, 7));
        assertEquals("23:45", RaceScene.formatTime(83450, 3));
        assertEquals("01", RaceScene.formatTime(83450, 4));
    }

    @Test
    public void lookAtInvertAndMultiplyComposeAsRigidTransforms() {
        // Transform3D holds a 3x4 matrix in fixed point where 4096 is one. Elements 3 and 11 are
        // its x and z translation, and 10 is the z row's z entry.
        Transform3D pose = new Transform3D();
        pose.lookAt(1000, 2000, 3000, 1000, 2000, 13000, 0, 4096, 0);
        // The third column points from the eye to the centre, and the translation is the eye.
        assertEquals(4096, pose.getElement(10));
        assertEquals(1000, pose.getElement(3));
        assertEquals(3000, pose.getElement(11));
        Transform3D view = new Transform3D();
        view.copyFrom(pose);
        view.invertRigid();
        view.multiply(pose);
        // A pose times its rigid inverse is the identity: elements 0, 5 and 10 are the diagonal,
        // and 2 units are allowed for rounding.
        for (int i = 0; i < 12; i++) {
            assertEquals("element " + i, i % 5 == 0 ? 4096 : 0, view.getElement(i), 2);
        }
        Transform3D turn = new Transform3D();
        // 1024 here is a quarter turn, in a unit unlike RaceScene's.
        turn.rotate(0, 4096, 0, 1024);
        turn.translate(0, 0, 4096);
        // A quarter turn round y carries the local z axis onto x.
        assertEquals(4096, turn.getElement(3), 2);
        assertEquals(0, turn.getElement(11), 2);
    }

    @Test
    public void chaseCameraStandsBehindTheBike() {
        // With the bike at 0 the camera's anchor sits more than 1500 behind it on z, and the
        // bike's posY maps to the anchor's z.
        Car bike = new Car(null, 0, null, null);
        IntroCamera camera = new IntroCamera(null, 10, 4096, 512, 512);
        camera.car = bike;
        bike.posX = 100000;
        bike.posY = 50000;
        bike.targetAngle = 0;
        camera.captureAnchor();
        assertTrue(camera.anchorZ < 50000 - 1500);
        assertEquals(100000, camera.anchorX, 10);
        // Turning the bike a quarter turn moves the anchor behind it on x instead.
        bike.targetAngle = 92160;
        camera.captureAnchor();
        assertTrue(camera.anchorX < 100000 - 1500);
        assertEquals(50000, camera.anchorZ, 10);
    }
}
