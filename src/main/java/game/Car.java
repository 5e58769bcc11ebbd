/*
 * Advances one car per frame and prepares it for drawing. update saves the previous position,
 * dispatches by mode to stepPhysics, updateTrack or updateReplay, then sets throttle from speed
 * bands and samples terrain height. For player cars it also resolves wall hits and contacts with
 * other cars, and it always finishes by rebuilding transform, which render copies onto the model.
 * Position is kept twice, as integers posX/posY and as the float Vec2 pos equal to posX/1024, so
 * every move must update both. The code relies on static state: RaceScene.track,
 * GameScreen.race.cars, GameMIDlet keys and the Renderer light.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * One car, driven according to mode: 0 runs the player physics in stepPhysics, 1 follows the track
 * route, 2 replays recorded samples. The MODE_* constants name them.
 */
public final class Car {
    private static final int MODE_PLAYER = 0;
    private static final int MODE_ROUTE = 1;
    private static final int MODE_REPLAY = 2;
    private static final int STATE_FINISHED = 2;
    /**
     * The constructor gives player cars entry 3 (750). Other cars take their weight from the
     * weights argument or keep the 1500 default.
     */
    public static final float[] weightTable = {1500.0f, 1250.0f, 1000.0f, 750.0f};
    public static final float[] maxWeightTable = {1500.0f, 1250.0f, 1000.0f, 750.0f};
    /**
     * Row is GameMIDlet.championshipBike (0 to 3) and column is gear (0 low, 1 high). This
     * table feeds linearDrag, the linear drag term in stepPhysics.
     */
    public static final float[][] linearDragTable = {
        {50.0f, 15.0f}, {50.0f, 15.0f}, {50.0f, 5.0f}, {50.0f, 0.5f}
    };
    /**
     * Same indexing as linearDragTable. This table feeds quadraticDrag, the quadratic drag term.
     */
    public static final float[][] quadraticDragTable = {
        {200.0f, 62.5f}, {200.0f, 60.0f}, {200.0f, 55.0f}, {200.0f, 50.0f}
    };
    /**
     * Speed thresholds for the throttle bands in update. Below 1000 the throttle is 20, and each
     * band adds 20, reaching 120 at 10000 or more.
     */
    public static int[] speedBreakpoints = {0, 1000, 4000, 6000, 8000, 10000};
    private float wheelBase = 2.5f;
    private float trackWidth = 1.2f;
    /**
     * Evaluated from the two fields above in declaration order, giving 3.7; stepPhysics uses half
     * of it times angularVelocity as the yaw term.
     */
    private float totalBase = wheelBase + trackWidth;
    private float weight = 1500.0f;
    private float maxWeight = 1500.0f;
    /**
     * Float copy of posX/posY divided by 1024. stepPhysics and followRoute integrate here and then
     * write the integer fields back.
     */
    private Vec2 pos = new Vec2(this);
    private Vec2 vel = new Vec2(this);
    /**
     * Radians, used by stepPhysics and followRoute; headingFixed and targetAngle hold the integer
     * angle form.
     */
    private float heading = 0.0f;
    private float angularVelocity = 0.0f;
    public float steerAngle = 0.0f;
    private float throttle = 0.0f;
    private float brake = 0.0f;
    private float linearDrag;
    private float quadraticDrag;
    /**
     * Stamped when a gear key is pressed; stepPhysics blends drag toward the new gear while less
     * than 1000 ms have passed.
     */
    private long lastInputTime;
    public int posX;
    public int posY;
    public int height;
    /**
     * Position at the start of the current update, used as the start of the wall sweep and as the
     * push direction in collisions.
     */
    public int prevX;
    public int prevY;
    /**
     * Look-ahead point 1500 units along targetAngle, used as the lookAt target when building
     * transform.
     */
    public int nextX;
    public int nextY;
    public int groundHeight;
    /**
     * Set on every player-mode update from the wall test.
     */
    private boolean touchingWall = false;
    public int targetAngle;
    public int headingFixed;
    public int pathIndex;
    public int speed;
    public int mode;
    public ModelActor model;
    /**
     * Walker state handed to Track.advanceWalker; entries 4 and 5 are the point followRoute steers
     * toward. Only route followers build it.
     */
    public int route[];
    /**
     * Index of the current x,y,angle triple in routePoints, so it steps by 3.
     */
    private int routeIndex;
    public int state;
    public int tickCount;
    public int frames;
    /**
     * Incremented at most once per update when the walker changes segment, and never beyond
     * progressLimit.
     */
    public int progress;
    private int progressLimit;
    private byte gear;  // 0 = low, 1 = high
    public int place;
    public int distance;
    public short[] routePoints;
    /**
     * Frames left before the replay moves to the next sample; each sample lasts 20 updates.
     */
    private int waitFrames;
    public int timeLeft;
    /**
     * Weight of each car's velocity in the collision mix inside update; the sum of both cars' mass
     * must be nonzero.
     */
    public int mass;
    public Transform3D transform;
    /**
     * Set on a player car that touches another player-mode car, cleared only by resetState;
     * followRoute switches acceleration on it.
     */
    public boolean collided;

    public Car(ModelActor model, int mode, short[] routePoints, float[] weights) {
        this.transform = new Transform3D();
        this.model = model;
        this.mode = mode;
        if (mode == MODE_ROUTE) {
            // The walker segment is reset before the route array is built, so the first target is
            // taken as the current Track.posX/posY.
            RaceScene.track.setWalkerSegment(0, 0, 0);
            this.route = new int[]{0, 1, 1, 0, Track.posX, Track.posY};
        }
        if (routePoints != null && mode == MODE_REPLAY) {
            this.routePoints = routePoints;
            // Replay cars need routePoints before resetRoute, which puts routeIndex on the second
            // sample so interpolation has a previous sample.
            this.resetRoute();
        }
        this.resetState();
        // Route followers start in low gear and all other modes in high.
        this.gear = (byte)(mode == MODE_ROUTE ? 0 : 1);
        // Route followers (mode 1) always use row 0, whatever championshipBike is.
        this.linearDrag = linearDragTable[mode == MODE_ROUTE ? 0 : GameMIDlet.championshipBike][this.gear];
        this.quadraticDrag = quadraticDragTable[mode == MODE_ROUTE ? 0 : GameMIDlet.championshipBike][this.gear];
        // The weights array needs at least three entries; only indexes 1 and 2 are read.
        if (weights != null) {
            this.weight = weights[1];
            this.maxWeight = weights[2];
        }
        // Runs after the weights branch, so player cars ignore the weights argument.
        if (mode == MODE_PLAYER) {
            this.weight = weightTable[3];
            this.maxWeight = maxWeightTable[3];
        }
    }

    public final void initProgressLimit() {
        // Cap for advanceProgress. With 40 path nodes the limit is 119; before this is called the
        // limit is 0 and progress never grows.
        this.progressLimit = RaceScene.track.pathNodes.length * 3 - 1;
    }

    public final void resetState() {
        // Without a track the car is placed at the origin.
        if (RaceScene.track != null) {
            short startNode = RaceScene.track.pathNodes[0];
            // The start node is a tile index split into column and row. With width 10 and node 23,
            // posX = 3*33100 = 99300 and posY = 2*33100-10000 = 56200.
            this.posX = startNode % RaceScene.track.width * 33100;
            this.height = 0;
            this.posY = startNode / RaceScene.track.width * 33100 - 10000;
        } else {
            this.posY = 0;
            this.height = 0;
            this.posX = 0;
        }
        this.nextX = this.posX;
        this.groundHeight = this.height;
        this.nextY = this.posY - 1500;
        // Integer division, so pos receives the truncated quotient here.
        this.pos.x = this.posX / 1024;
        this.pos.y = this.posY / 1024;
        this.vel.reset();
        this.angularVelocity = 0.0f;
        this.steerAngle = 0.0f;
        this.throttle = 0.0f;
        this.brake = 0.0f;
        this.speed = 0;
        this.routeIndex = 0;
        this.waitFrames = 0;
        this.collided = false;
        // Sets heading, headingFixed and targetAngle together so the car starts facing one fixed
        // direction.
        this.setHeadingFixed(184320);
    }

    public final void render(Graphics graphics) {
        // Finished replay cars disappear, and route followers are hidden when the race state is 2
        // with menuChoice 0.
        if (this.state == STATE_FINISHED && this.mode == MODE_REPLAY) {
            return;
        }
        if (GameScreen.race.state == 2 && Settings.menuChoice == 0 && this.mode == MODE_ROUTE) {
            return;
        }
        // The current light intensities are saved so the blink below can be undone after drawing.
        int ambient = Renderer.getAmbient();
        int parallel = Renderer.getParallel();
        if (this.mode == MODE_REPLAY) {
            this.frames++;
            // Other replay cars blink by brightening their lighting half of the time
            if (this != GameScreen.race.cars[0] && this.frames % 10 < 5) {
                Renderer.setAmbient(1000);
                Renderer.setParallel(1000);
            }
        }
        this.model.placement.copyFrom(this.transform);
        // Shadow is drawn first, at the car's transform scaled by 4000, and flushed before the
        // body.
        if (RaceScene.colorMode == 0) {
            GameMIDlet.shadowModel.placement.copyFrom(this.transform);
            GameMIDlet.shadowModel.placement.scale(4000, 4000, 4000);
            GameMIDlet.shadowModel.render();
        }
        Renderer.flushFrame();
        // The blend factor is 0 at rest and reaches 1 at speed 18500, since 18500*200/10000 = 370.
        // The integer division happens before the float divide.
        float steerScale = RaceScene.lerpFloat(1000.0f, 4000.0f, (this.speed * 200 / 10000) / 370.0f);
        // Wheels lean by the steer angle for drawing only; the opposite rotation right after the
        // render restores the placement.
        this.model.placement.rotate(0, 0, 4096, -((int)(this.steerAngle * steerScale)));
        this.model.render();
        this.model.placement.rotate(0, 0, 4096, (int)(this.steerAngle * steerScale));
        // Same condition as the blink above, so the saved intensities are restored and lighting
        // re-enabled only for those cars.
        if (this.mode == MODE_REPLAY && this != GameScreen.race.cars[0]) {
            Renderer.setAmbient(ambient);
            Renderer.setParallel(parallel);
            Renderer.setLightEnabled(true);
        }
    }

    public final String getGearLabel() {
        // Any gear other than 0 reads as high.
        switch(this.gear) {
            case 0:
                return "L";
            default:
                return "H";
        }
    }

    /**
     * currentProgress is compared against other cars' progress in the collision test, both divided
     * by the number of path nodes.
     */
    public final void update(long elapsed, int currentProgress) {
        this.prevX = this.posX;
        this.prevY = this.posY;
        switch(this.mode) {
            case MODE_PLAYER:
                this.stepPhysics(elapsed);
                break;
            case MODE_ROUTE:
                this.updateTrack(elapsed);
                break;
            case MODE_REPLAY:
                this.updateReplay(elapsed);
        }
        // Distance grows by a tenth of speed each update, independent of elapsed time.
        this.distance += this.speed / 10;
        // stepPhysics reads the throttle set on the previous update. For example, speed 5000 falls
        // in the third band, giving throttle 60 and a speed bar of 3.
        if (this.speed < speedBreakpoints[1]) {
            this.throttle = 20.0f;
        } else if (this.speed < speedBreakpoints[2]) {
            this.throttle = 40.0f;
        } else if (this.speed < speedBreakpoints[3]) {
            this.throttle = 60.0f;
        } else if (this.speed < speedBreakpoints[4]) {
            this.throttle = 80.0f;
        } else if (this.speed < speedBreakpoints[5]) {
            this.throttle = 100.0f;
        } else {
            this.throttle = 120.0f;
        }
        this.height = RaceScene.track.sampleSurface(this.posX, this.posY);
        if (this.mode == MODE_PLAYER) {
            boolean hitWall = false;
            // On a hit the contact point is in RaceScene.intersectX/Y.
            if (RaceScene.track.hitsWall(this.prevX, this.prevY, this.posX, this.posY, true)) {
                hitWall = true;
                this.posX = RaceScene.intersectX;
                this.posY = RaceScene.intersectY;
                this.pos.x = this.posX / 1024.0f;
                this.pos.y = this.posY / 1024.0f;
                // Keeps the direction and sets the length to speed/10240*9, which is 0.9 of
                // speed/1024, the velocity length speed came from.
                this.vel.setLength(this.speed / 10240.0f * 9.0f);
                if (this.mode == MODE_PLAYER) {
                    long now = System.currentTimeMillis();
                    // The effect is played only when more than 1000 ms have passed since
                    // SoundPlayer.startTimeMillis, which avoids repeats on every frame of contact.
                    if (now - SoundPlayer.startTimeMillis > 1000L) {
                        RaceScene.playEffect(GameMIDlet.sounds[6]);
                    }
                    if (GameMIDlet.vibrateOn) {
                        GameMIDlet.display.vibrate(500);
                    }
                }
            }
            // touchingWall records the wall contact. stepPhysics then halves the steer step instead
            // of dividing it by eight.
            this.touchingWall = hitWall;
            for(int index = 0; index < GameScreen.race.cars.length; ++index) {
                Car other = GameScreen.race.cars[index];
                // A contact counts only if this car's lap count, progress divided by node count,
                // is at least the other's. The distance squared of coordinates shifted right by 5
                // must also be below 500.
                if (this.mode == MODE_PLAYER && other != this && currentProgress / RaceScene.track.pathNodes.length >= other.progress / RaceScene.track.pathNodes.length
                        && RaceScene.distanceSquared(this.posX >> 5, this.posY >> 5, other.posX >> 5, other.posY >> 5) < 500L) {
                    // sqrt(500) times 32 undoes the shift by 5, giving about 715.5 world units of
                    // separation.
                    float separation = (float)Math.sqrt(500.0) * 32.0f;
                    // Push this car back out along the line between both cars
                    Vec2 push = new Vec2(this, this.prevX - other.posX, this.prevY - other.posY);
                    push.setLength(separation);
                    this.posX = other.posX + (int)push.x;
                    this.posY = other.posY + (int)push.y;
                    this.pos.x = this.posX / 1024.0f;
                    this.pos.y = this.posY / 1024.0f;
                    Vec2 shared = new Vec2(this);
                    // Only this car's velocity changes. Both velocities are scaled down by 5000, a
                    // mass-weighted average times 1.8 is formed, and this velocity becomes that
                    // average minus itself. With equal masses, this vel.x 1000 and the other at
                    // rest: 0.2 scaled gives a shared 0.18, so the new value is -0.02, or -100.
                    this.vel.x /= 5000.0f;
                    this.vel.y /= 5000.0f;
                    float otherVelX = other.vel.x / 5000.0f;
                    float otherVelY = other.vel.y / 5000.0f;
                    shared.x = (this.vel.x * this.mass + otherVelX * other.mass) * 1.8f / (this.mass + other.mass);
                    shared.y = (this.vel.y * this.mass + otherVelY * other.mass) * 1.8f / (this.mass + other.mass);
                    this.vel.x = -this.vel.x + shared.x;
                    this.vel.y = -this.vel.y + shared.y;
                    this.vel.x *= 5000.0f;
                    this.vel.y *= 5000.0f;
                    if (other.mode == MODE_PLAYER) {
                        this.collided = true;
                    }
                    if (other.mode == MODE_PLAYER || this.mode == MODE_PLAYER) {
                        long now = System.currentTimeMillis();
                        if (now - SoundPlayer.startTimeMillis > 1000L) {
                            RaceScene.playEffect(GameMIDlet.sounds[6]);
                        }
                        if (GameMIDlet.vibrateOn) {
                            GameMIDlet.display.vibrate(500);
                        }
                    }
                }
            }
        }
        // The transform is rebuilt from scratch: translate to the ground height, aim at the
        // look-ahead point, then scale.
        this.transform.reset();
        this.transform.translate(this.posX, this.height, this.posY);
        this.nextX = this.posX + (int)(RaceScene.sin(this.targetAngle) * 1500L >> 10);
        this.nextY = this.posY + (int)(RaceScene.cos(this.targetAngle) * 1500L >> 10);
        this.groundHeight = RaceScene.track.sampleSurface(this.nextX, this.nextY);
        this.transform.lookAt(this.posX, this.height, this.posY, this.nextX, this.groundHeight, this.nextY, 0, 4096, 0);
        this.transform.scale(5596, 5596, 5596);
        // Elements 3 and 11 of the finished transform are passed as the x and y for the tile
        // lookup.
        this.pathIndex = RaceScene.track.findPathIndex(RaceScene.track.toTileIndex(this.transform.getElement(3), this.transform.getElement(11)));
    }

    /**
     * Runs only in player mode. It integrates a two-axle model in the car's local frame and writes
     * back speed, headingFixed, targetAngle and the integer position. elapsed is in milliseconds.
     */
    private void stepPhysics(long elapsed) {
        float maxSteer = 0.9f;
        float fullSteerTime = 600.0f;
        float steerTime;
        if (RaceScene.absFloat(this.steerAngle) < maxSteer) {
            // A full steer takes 1000 ms near centre and 600 ms at 0.9 or beyond. For steer 0.45
            // it is 800 ms, so 40 ms gives 0.05, later divided by 8 to 0.00625.
            steerTime = 1000.0f + RaceScene.absFloat(this.steerAngle) * (fullSteerTime - 1000.0f) / maxSteer;
        } else {
            steerTime = fullSteerTime;
        }
        float steerStep = elapsed / steerTime;
        // The steer limit shrinks from about 0.39 to about 0.10 radians as speed rises, using the
        // same blend factor as in render.
        double steerLimit = RaceScene.lerpFloat(0.3926991f, 0.10471976f, (this.speed * 200 / 10000) / 370.0f);
        if (this.touchingWall) {
            steerStep = steerStep / 2.0f;
        } else {
            steerStep = steerStep / 8.0f;
        }
        if (this.state == 0) {
            // In state 0 the car does not move, though the steer step is still computed.
            return;
        }
        if (this.state == STATE_FINISHED) {
            this.steerAngle = RaceScene.approachFloat(this.steerAngle, 0.0f, steerStep);
            this.throttle = 0.0f;
            // Once finished, steering recentres and a constant brake of 30 is applied.
            this.brake = 30.0f;
        } else if (this.state == 1) {
            this.brake = 0.0f;
            if (GameMIDlet.keyDown[1]) {
                this.gear = 0;
                this.lastInputTime = System.currentTimeMillis();
            } else if (GameMIDlet.keyDown[0]) {
                this.gear = 1;
                this.lastInputTime = System.currentTimeMillis();
            }
            // Steering can only grow away from zero on its own side. Pressing the opposite key
            // while steered falls through to the slow recentring at elapsed/3000.
            if (GameMIDlet.keyDown[3] && this.steerAngle >= 0.0f) {
                if (this.steerAngle < steerLimit) {
                    this.steerAngle += steerStep;
                }
            } else if (GameMIDlet.keyDown[2] && this.steerAngle <= 0.0f) {
                if (this.steerAngle > -steerLimit) {
                    this.steerAngle -= steerStep;
                }
            } else {
                this.steerAngle = RaceScene.approachFloat(this.steerAngle, 0.0f, elapsed / 3000.0f);
            }
        }
        // Blend the grip coefficients toward the selected gear during the first second
        long sinceInput;
        if ((sinceInput = System.currentTimeMillis() - this.lastInputTime) <= 1000L) {
            // Each frame blends from the current value with t = sinceInput/1000, so the blends
            // compound; after 1000 ms the values stay put.
            this.quadraticDrag = RaceScene.lerpFloat(this.quadraticDrag, quadraticDragTable[GameMIDlet.championshipBike][this.gear], sinceInput * 1.0f / 1000.0f);
            this.linearDrag = RaceScene.lerpFloat(this.linearDrag, linearDragTable[GameMIDlet.championshipBike][this.gear], sinceInput * 1.0f / 1000.0f);
        }
        float sinHeading = (float)Math.sin(this.heading);
        float cosHeading = (float)Math.cos(this.heading);
        // Velocity in the car's local frame
        Vec2 localVel = new Vec2(this);
        // x is the forward component along the heading and y the sideways one.
        localVel.x = cosHeading * this.vel.y + sinHeading * this.vel.x;
        localVel.y = -sinHeading * this.vel.y + cosHeading * this.vel.x;
        float yawOffset = this.totalBase * 0.5f * this.angularVelocity;
        // Slip angles come from atan2Angle on values scaled by 1024 and are divided back. Both are
        // zero when the car is not moving forward.
        float yawSlip = localVel.x <= 0.0f ? 0.0f : RaceScene.atan2Angle((long)(yawOffset * 1024.0f), (long)(localVel.x * 1024.0f)) / 1024.0f;
        float sideSlip;
        float frontSlip = (sideSlip = localVel.x <= 0.0f ? 0.0f : RaceScene.atan2Angle((long)(localVel.y * 1024.0f), (long)(localVel.x * 1024.0f)) / 1024.0f) + yawSlip;
        if (localVel.x > 0.0f) {
            frontSlip -= this.steerAngle;
        }
        float rearSlip = sideSlip - yawSlip;
        // Each axle carries half the weight times 9.8. The lateral coefficient is clamped to ±2
        // before scaling, and the rear is 3.2 times stiffer than the front. With weight 750 and
        // rear slip 0.1 that gives -0.32*3675 = -1176.
        float axleLoad = this.weight * 9.8f * 0.5f;
        Vec2 frontForce = new Vec2(this);
        frontForce.x = 0.0f;
        frontForce.y = -1.0f * frontSlip;
        frontForce.y = Math.min(frontForce.y, 2.0f);
        frontForce.y = Math.max(-2.0f, frontForce.y);
        frontForce.y *= axleLoad;
        Vec2 rearForce = new Vec2(this);
        rearForce.x = 0.0f;
        rearForce.y = -3.2f * rearSlip;
        rearForce.y = Math.min(rearForce.y, 2.0f);
        rearForce.y = Math.max(-2.0f, rearForce.y);
        rearForce.y *= axleLoad;
        Vec2 traction = new Vec2(this);
        // The brake is signed against forward motion, so it opposes travel in either direction.
        traction.x = 110.0f * (this.throttle - this.brake * RaceScene.signFloat(localVel.x));
        traction.y = 0.0f;
        Vec2 drag = new Vec2(this);
        drag.x = -(this.linearDrag * localVel.x + this.quadraticDrag * localVel.x * Math.abs(localVel.x));
        drag.y = -(this.linearDrag * localVel.y + this.quadraticDrag * localVel.y * Math.abs(localVel.y));
        Vec2 force = new Vec2(this);
        // frontForce.x is zero, so the sine term adds nothing to force.x.
        force.x = traction.x + (float)Math.sin(this.steerAngle) * frontForce.x + rearForce.x + drag.x;
        force.y = traction.y + (float)Math.cos(this.steerAngle) * frontForce.y + rearForce.y + drag.y;
        Vec2 accel = new Vec2(this);
        // Weight serves as the mass in F = m a.
        accel.x = force.x / this.weight;
        accel.y = force.y / this.weight;
        Vec2 worldAccel = new Vec2(this);
        // The inverse of the local rotation above brings the acceleration back to world axes.
        worldAccel.x = cosHeading * accel.y + sinHeading * accel.x;
        worldAccel.y = -sinHeading * accel.y + cosHeading * accel.x;
        // Explicit Euler step with elapsed converted to seconds; velocity is updated before
        // position.
        this.vel.x += worldAccel.x * elapsed / 1000.0f;
        this.vel.y += worldAccel.y * elapsed / 1000.0f;
        this.pos.x += this.vel.x * elapsed / 1000.0f;
        this.pos.y += this.vel.y * elapsed / 1000.0f;
        // At zero steer the radius is infinite and angularVelocity becomes 0. speed here is still
        // the previous frame's value.
        float turnRadius = (float)(5000.0 / Math.sin(this.steerAngle));
        this.angularVelocity = this.speed / turnRadius;
        this.heading += this.angularVelocity * elapsed / 1000.0f;
        this.headingFixed = RaceScene.atan2Angle((long)(this.vel.x * 1024.0f), (long)(this.vel.y * 1024.0f));
        this.headingFixed = RaceScene.radiansToAngle(this.headingFixed);
        this.targetAngle = RaceScene.mod(RaceScene.radiansToAngle((int)(this.heading * 1024.0f)), 368640);
        this.speed = (int)(Math.sqrt(this.vel.x * this.vel.x + this.vel.y * this.vel.y) * 1024.0);
        // Below speed 5000 the travel direction is not used, so the skid test cannot fire on a
        // near-stationary velocity.
        if (this.speed < 5000) {
            this.headingFixed = this.targetAngle;
        }
        this.posX = (int)(this.pos.x * 1024.0f);
        this.posY = (int)(this.pos.y * 1024.0f);
        // Skid sound when the travel direction differs strongly from the heading
        if (this.state == 1 && RaceScene.angleDifference(this.headingFixed, this.targetAngle) > 20000 && this.speed > 1000) {
            long now = System.currentTimeMillis();
            if (now - SoundPlayer.startTimeMillis > 1000L) {
                RaceScene.playEffect(GameMIDlet.sounds[8]);
            }
        }
    }

    public final int getSpeedBar() {
        // The bands set in update give values from 1 (throttle 20) to 6 (throttle 120).
        return (int)(this.throttle / 20.0f);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // prev is set too, so the next wall sweep and collision push start from the new spot
        // instead of crossing the jump.
        this.prevX = x;
        this.prevY = y;
        this.pos.x = x / 1024.0f;
        this.pos.y = y / 1024.0f;
    }

    private void setHeadingFixed(int angle) {
        this.headingFixed = angle;
        this.targetAngle = angle;
        // heading is derived from the integer angle, keeping the float and integer headings
        // consistent.
        this.heading = RaceScene.angleToRadians(angle) / 1024.0f;
    }

    private void updateTrack(long elapsed) {
        // Route followers stop once finished, except when menuChoice is not 0.
        if (this.state != STATE_FINISHED || Settings.menuChoice != 0) {
            this.followRoute(elapsed);
        }
    }

    private final void advanceProgress() {
        if (this.progress < this.progressLimit) {
            ++this.progress;
        }
    }

    private final void followRoute(long elapsed) {
        if (this.state != STATE_FINISHED || Settings.menuChoice != 0) {
            // timeLeft falls by elapsed on every call and has no lower bound here.
            this.timeLeft = (int)(this.timeLeft - elapsed);
            int previousSegment = this.route[0];
            // Targets closer than 1000 units (distance squared below 1000000) are skipped; the
            // walker is advanced until its target is farther away.
            while(RaceScene.distanceSquared(this.posX, this.posY, this.route[4], this.route[5]) < 1000000L) {
                RaceScene.track.advanceWalker(this.route);
            }
            // Progress grows by one per update even if several segments were passed in one call.
            if (this.route[0] != previousSegment) {
                this.advanceProgress();
            }
            int direction = RaceScene.radiansToAngle(RaceScene.atan2Angle(this.route[5] - this.posY, this.route[4] - this.posX));
            // The current heading is turned toward the target direction through lerpAngle with
            // factor 300, and then all three heading fields are reset from the result.
            this.setHeadingFixed(RaceScene.lerpAngle(RaceScene.radiansToAngle((int)(this.heading * 1024.0f)), direction, 300));
            // A collided follower keeps its direction and gains speed only within distance squared
            // 5000 of the camera's car. Otherwise the velocity is turned to the heading, 1 longer
            // per update.
            if (this.collided) {
                if (RaceScene.distanceSquared(this.posX, this.posY, RaceScene.camera.car.posX, RaceScene.camera.car.posY) < 5000L) {
                    vel.setLength(vel.getLength() + 1.0f);
                }
            } else {
                vel.setPolar(heading, vel.getLength() + 1.0f);
            }
            // Quadratic drag per axis, applied per update rather than scaled by elapsed. vel.x 10
            // becomes 10 - 0.02*10*10 = 8.
            this.vel.x += -0.02f * this.vel.x * RaceScene.absFloat(this.vel.x);
            this.vel.y += -0.02f * this.vel.y * RaceScene.absFloat(this.vel.y);
            // The integer angles use a different form from heading, negated and offset by 92160.
            // heading itself is left as set by setHeadingFixed.
            this.headingFixed = this.targetAngle = -RaceScene.radiansToAngle((int)(this.heading * 1024.0f)) + 92160;
            this.speed = (int)(Math.sqrt(this.vel.x * this.vel.x + this.vel.y * this.vel.y) * 1024.0);
            this.pos.x += this.vel.x * elapsed / 1000.0f;
            this.pos.y += this.vel.y * elapsed / 1000.0f;
            this.posX = (int)(this.pos.x * 1024.0f);
            this.posY = (int)(this.pos.y * 1024.0f);
        }
    }

    // Replays recorded samples of (x, y, heading), interpolating between them
    private void updateReplay(long elapsed) {
        if (this.state == 0) {
            // Before the start the car sits on the current sample. Stored positions are scaled by
            // 10 and angles by 100.
            this.posX = this.routePoints[this.routeIndex] * 10;
            this.posY = this.routePoints[this.routeIndex + 1] * 10;
            this.targetAngle = this.routePoints[this.routeIndex + 2] * 100;
            this.headingFixed = this.targetAngle;
        } else if (this.state == 1) {
            --this.waitFrames;
            // Every 20 frames the next triple is taken; running past the end finishes the replay.
            if (this.waitFrames <= 0) {
                this.waitFrames = 20;
                this.routeIndex = this.routeIndex + 3;
                if (this.routeIndex >= this.routePoints.length) {
                    this.state = STATE_FINISHED;
                    return;
                }
            }
            try {
                // blend goes from 1024 right after an advance down to 51 on the last frame. At
                // waitFrames 10 it is 512, the midpoint between the current and previous sample.
                int blend = this.waitFrames * 1024 / 20;
                int oldX = this.posX;
                int oldY = this.posY;
                this.posX = RaceScene.lerp(this.routePoints[this.routeIndex] * 10, this.routePoints[this.routeIndex - 3] * 10, blend);
                this.posY = RaceScene.lerp(this.routePoints[this.routeIndex + 1] * 10, this.routePoints[this.routeIndex - 2] * 10, blend);
                this.targetAngle = this.headingFixed = RaceScene.lerpAngle(this.routePoints[this.routeIndex + 2] * 100, this.routePoints[this.routeIndex - 1] * 100, blend);
                // The int difference divided by the long elapsed is integer division, so the
                // velocity is truncated to whole units per millisecond.
                this.vel.x = (this.posX - oldX) / elapsed;
                this.vel.y = (this.posY - oldY) / elapsed;
                this.speed = (int)(Math.sqrt(this.vel.x * this.vel.x + this.vel.y * this.vel.y) * 1024.0);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                // An index out of range, such as a routePoints length that is not a multiple of 3,
                // ends the replay instead of propagating.
                this.state = STATE_FINISHED;
            }
        }

    }

    public final void resetRoute() {
        // Index 3 makes the first sample the previous one for interpolation, and the countdown
        // restarts at the full 20 frames.
        this.routeIndex = 3;
        this.waitFrames = 20;
    }
}
