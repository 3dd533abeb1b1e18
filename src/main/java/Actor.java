/**
 * A car on the track: the player's (type 0), the ghost (type 1, the pack car nearest the player),
 * the opponent that turns up on the road ahead (type 2) and the extras (type 4).
 * Speeds are metres per second in 12-bit fixed point (what GameCanvas.toSpeedUnits converts), times
 * are frameDelta units (4096 a second), distances are track units: 1024 to a segment, 64 to a metre.
 */
final class Actor
{
    // upward pull on a flying car, twice g, in units per second per second
    private static final int GRAVITY = 1254;

    // the player's record chunks, read by GameCanvas
    static byte[][] dataChunks;
    // eight reusable points, set by the level loader; the cars project into points[0]
    static int[][] points;
    static Sprite playerSprite;
    static Sprite markerSprite;
    static Sprite shadowSprite;
    // per-race tables GameCanvas frees after a race; the cars keep nothing in them
    static Object frameTable;
    static Object offsetTable;
    static Object sizeTable;
    static Object sharedData;
    static Object[] spriteCache;
    // race setup values GameCanvas writes; the cars do not read them
    static int mode;
    static int lastMode;
    static int scale;
    // the player's boost gauge; one burst of nitro costs a third of boostMax
    static int boostLevel;
    static int boostMax = 4096;
    // banked charges and their level: the single gauge is the whole boost, so both stay 0
    static int boostCharges;
    static int boostReserve;
    // the player's gear: 0 standing, then 1 up to gearSpeeds.length - 1
    static int gear;
    // the lane the player drives in, -1 unknown; the opponent turns up in it
    static int lane;
    // the pack car the ghost stands for, and the ghost's distance from the player
    static int bestIndex;
    static int bestDist;
    // segment of the player's contact with a wall in the last frame and in this one, -1 none
    static int prevHit;
    static int curHit;
    // opponents sent onto the road so far, and the time until the next one
    static int spawnCount;
    static int spawnTimer;
    // per pack car: current and base speed, in percent of top speed over 76; the current one eases
    // cars far ahead of the player and pushes cars far behind
    static int[][] speedTable = new int[7][2];
    // the pack: race distance (see dist) and speed of each car
    private static int[] packDist = new int[7];
    private static int[] packSpeed = new int[7];
    // whether the limit edge returned last is a fence, wall or prop
    private static boolean hardEdge;

    int type;
    // from the car's record in /6; attributes[9] is the opponent's cruising speed in km/h
    short[] attributes;
    int baseValue;
    int factor;
    int[] speeds = new int[4];
    int topSpeed;
    int[] gearSpeeds;
    int currentStat;
    byte chunkCount;
    // laps begun (0 before the start line, past lapCount once finished), and lap a frame ago
    int lap;
    int prevLap;
    int speed;
    int segment;
    // position inside the segment (0..1023) and across the road (0 in the middle, right positive)
    int posY;
    int posX;
    // height over the road, a sideways push and the upward speed, in units and units per second
    int height;
    int velX;
    int velY;
    // burn time left of the nitro, 0 when off
    int nitro;
    // the player's car stands still
    boolean stopped;
    // the ghost: pack cars ahead of the player besides the one it stands for
    int position;
    boolean active;
    // steering: -1 left, 0 straight, 1 right
    int steerDirection;
    // time left of a hit, in which the car spins or, wrecked, tumbles out of control
    int hitTimer;
    // camera height the respawn starts from (GameCanvas's)
    int respawnHeight;
    // camera view: 0 for the countdown, 1 to 3 in the race, changed with key 0
    int viewMode;
    // past the last lap and on autopilot; wrecked and waiting for the respawn
    boolean finished;
    boolean locked;
    // time before an autopilot may change lanes again, and its lane
    int delay;
    int targetLane;
    // road slice placeSprite found the car in; braking shows the brake frame
    private int slice;
    private boolean braking;

    Actor(int type) {
        this.type = type;
    }

    // takes the car of a, with attributes of its own
    void copyFrom(Actor a) {
        attributes = new short[12];
        System.arraycopy(a.attributes, 0, attributes, 0, 12);
        baseValue = a.baseValue;
        factor = a.factor;
        speeds = a.speeds;
        topSpeed = a.topSpeed;
        gearSpeeds = a.gearSpeeds;
        currentStat = a.currentStat;
        chunkCount = a.chunkCount;
    }

    void release() {
        active = false;
        attributes = null;
        gearSpeeds = null;
    }

    // puts the car on lap, segment and posY in the middle of the road, then `ahead` units on
    void setPosition(int lap, int segment, int posY, int ahead) {
        this.lap = lap;
        this.segment = segment;
        this.posY = posY;
        posX = 0;
        height = 0;
        velX = 0;
        velY = 0;
        advance(ahead);
    }

    // moves the car forward; passing the end of the last segment begins a lap
    void advance(int distance) {
        for (posY += distance; posY >= 1024; posY -= 1024) {
            if (type == 0) {
                // the backdrop follows the heading and climb the player has covered
                GameCanvas.coveredHeading += GameCanvas.segmentCurve[segment];
                GameCanvas.coveredClimb += GameCanvas.segmentPitch[segment];
            }
            if (++segment >= GameCanvas.segmentCount) {
                segment = 0;
                lap++;
            }
        }
        if (type == 0 && lap > GameCanvas.lapCount && !finished) {
            // past the line the autopilot takes the car on in its lane
            finished = true;
            targetLane = lane;
        }
    }

    // how far this car is ahead of other
    int distanceTo(Actor other) {
        return dist() - other.dist();
    }

    private int dist() {
        return (lap * GameCanvas.segmentCount + segment << 10) + posY;
    }

    private void setDist(int d) {
        setPosition(d / (GameCanvas.segmentCount << 10), (d >> 10) % GameCanvas.segmentCount, d & 1023, 0);
    }

    /**
     * The player drives: the car speeds up by itself through the gears; left/4 and right/6 steer,
     * down/8 brakes, fire/5 or up/2 fires a burst of nitro, 0 changes the camera view.
     */
    void updateInput(int dt) {
        byte[] keys = GameCanvas.keysPressed;
        prevLap = lap;
        if (GameCanvas.protectionTimer > 0) {
            GameCanvas.protectionTimer -= dt;
        }
        braking = false;
        if (finished) {
            drive(topSpeed >> 1, dt);
        } else if (hitTimer > 0) {
            steerDirection = 0;
            nitro = 0;
        } else {
            steerDirection = keys[13] > 0 || keys[5] > 0 ? -1 : keys[14] > 0 || keys[7] > 0 ? 1 : 0;
            if (keys[1] == 1) {
                viewMode = viewMode % 3 + 1;
                GameCanvas.cameraBlend = 6144;
            }
            if ((keys[15] == 1 || keys[6] == 1 || keys[11] == 1 || keys[3] == 1) && nitro == 0 && boostLevel >= boostMax / 3) {
                nitro = 6144;
                boostLevel -= boostMax / 3;
            }
            if (keys[12] > 0 || keys[9] > 0) {
                braking = true;
                nitro = 0;
                speed -= topSpeed * dt / 10240;
            } else if (nitro > 0) {
                speed = Math.min(speed + topSpeed * dt / 8192, topSpeed * 6 / 5);
            } else if (speed < topSpeed) {
                // each gear takes 0.6 s times its number to pull through its span of gearSpeeds
                int g = gear < 1 ? 1 : gear;
                speed = Math.min(speed + (gearSpeeds[g] - gearSpeeds[g - 1]) * dt / (2458 * g), topSpeed);
            }
        }
        // past top speed without nitro, and off the road past half of it, the car slows down
        if (nitro == 0 && speed > topSpeed) {
            speed = Math.max(speed - topSpeed * dt / 16384, topSpeed);
        }
        if (Math.abs(posX) > GameCanvas.roadHalfWidth && speed > topSpeed >> 1) {
            speed -= topSpeed * dt / 8192;
        }
        if (speed < 0) {
            speed = 0;
        }
        if (nitro > 0) {
            nitro = Math.max(nitro - dt, 0);
        } else if (speed > 0) {
            // a full gauge takes 15 s of driving
            boostLevel = Math.min(boostLevel + dt * boostMax / 61440, boostMax);
        }
        for (gear = speed > 0 ? 1 : 0; gear > 0 && gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]; gear++) {
        }
        stopped = speed == 0;
        GameCanvas.nitroActive = nitro != 0;
        lane = Math.max(0, Math.min((posX - GameCanvas.firstLaneOffset + (GameCanvas.laneWidth >> 1)) / GameCanvas.laneWidth, GameCanvas.laneCount - 1));
    }

    /**
     * The opponent cruises at attributes[9] km/h. While it is off the road and the player is faster,
     * it comes back after spawnTimer, eight segments ahead in the player's lane.
     */
    void updateAuto(int dt) {
        Actor p = GameCanvas.player;
        int cruise = (attributes[9] << 12) * 10 / 36;
        if (active) {
            drive(cruise, dt);
        } else if (p.speed > cruise && !p.finished && (spawnTimer -= dt) <= 0) {
            setDist(p.dist() + 8192);
            topSpeed = speed = cruise;
            hitTimer = 0;
            targetLane = lane < 0 ? 0 : lane;
            init();
            active = true;
            spawnCount++;
        }
    }

    /**
     * The pack races on around the ghost at speeds from speedTable and the car's top speed. The
     * ghost stands for the pack car nearest the player and takes over a nearer one while both are
     * out of sight.
     */
    void updateAi(int dt) {
        if (!active) {
            return;
        }
        int here = GameCanvas.player.dist();
        int target = 0;
        int best = bestIndex;
        int nearest = (bestDist = Math.abs(dist() - here)) - 2048;
        int step = topSpeed * dt / 40960;
        for (int i = 0; i < GameCanvas.packSize; i++) {
            int gap = (i == bestIndex ? dist() : packDist[i]) - here;
            speedTable[i][0] = speedTable[i][1] + (gap > 8192 ? -8 : gap < -8192 ? 8 : 0);
            int cruise = topSpeed / 100 * (76 + speedTable[i][0]);
            if (i == bestIndex) {
                target = cruise;
            } else {
                packSpeed[i] += Math.max(-step, Math.min(cruise - packSpeed[i], step));
                packDist[i] += (packSpeed[i] >> 6) * dt >> 12;
                if (Math.abs(gap) < nearest && hidden(gap)) {
                    nearest = Math.abs(gap);
                    best = i;
                }
            }
        }
        if (best != bestIndex && hidden(dist() - here)) {
            packDist[bestIndex] = dist();
            packSpeed[bestIndex] = speed;
            bestIndex = best;
            setDist(packDist[best]);
            speed = packSpeed[best];
            hitTimer = 0;
            init();
        }
        drive(target, dt);
    }

    // out of the camera's sight: more than six segments ahead of the player or one behind
    private static boolean hidden(int gap) {
        return gap > 6144 || gap < -1024;
    }

    // autopilot: closes in on the target speed and moves over to lane targetLane, changing lanes
    // when a fence closes it or to pass a slower player just ahead
    private void drive(int target, int dt) {
        Actor p = GameCanvas.player;
        int gap = p.dist() - dist();
        steerDirection = 0;
        if (hitTimer > 0) {
            return;
        }
        braking = speed > target;
        speed += Math.max(-topSpeed * dt / 10240, Math.min(target - speed, topSpeed * dt / 40960));
        if ((delay -= dt) <= 0) {
            if (!laneFree(targetLane)) {
                pickLane(GameCanvas.firstLaneOffset + targetLane * GameCanvas.laneWidth);
            } else if (p != this && gap > 0 && gap < 3072 && Math.abs(p.posX - posX) < GameCanvas.roadHalfWidth >> 1 && speed > p.speed) {
                pickLane(p.posX);
            }
        }
        posX += (GameCanvas.firstLaneOffset + targetLane * GameCanvas.laneWidth - posX) * Math.min(dt * 2, 4096) >> 12;
    }

    // takes a free lane of laneMask more than a car's width away from x, and keeps it 2 s at least
    private void pickLane(int x) {
        int n = GameCanvas.laneCount;
        delay = 8192;
        for (int i = 0, k = DataReader.randomRange(0, n); i < n; i++, k = (k + 1) % n) {
            if ((GameCanvas.laneMask >> k & 1) != 0 && laneFree(k)
                    && Math.abs(GameCanvas.firstLaneOffset + k * GameCanvas.laneWidth - x) > GameCanvas.roadHalfWidth / 3) {
                targetLane = k;
                return;
            }
        }
    }

    // true when a car in lane k passes clear of the fences of the next four segments
    private boolean laneFree(int k) {
        int x = GameCanvas.firstLaneOffset + k * GameCanvas.laneWidth;
        int half = GameCanvas.roadHalfWidth / 6;
        for (int i = 0, s = segment; i < 4; i++, s = (s + 1) % GameCanvas.segmentCount) {
            int flags = GameCanvas.cellFlags[s];
            if (x - half < (flags >> 2 & 3) * GameCanvas.laneWidth - GameCanvas.roadHalfWidth
                    || x + half > GameCanvas.roadHalfWidth - (flags >> 4 & 3) * GameCanvas.laneWidth) {
                return false;
            }
        }
        return true;
    }

    // restarts the autopilot on a lane: targetLane while it is free, else another one
    void init() {
        if ((GameCanvas.laneMask >> targetLane & 1) == 0 || !laneFree(targetLane)) {
            pickLane(GameCanvas.firstLaneOffset + targetLane * GameCanvas.laneWidth);
        }
        posX = GameCanvas.firstLaneOffset + targetLane * GameCanvas.laneWidth;
    }

    // integrates the car for dt: hit, forward run, steering, the curve's pull, and flight over crests
    void move(int dt) {
        if (!active) {
            return;
        }
        if (hitTimer > 0) {
            hitTimer = Math.max(hitTimer - dt, 0);
            speed = Math.max(speed - topSpeed * dt / 8192, 0);
        }
        // speed as a share of top speed, 4096 = 1
        int share = topSpeed >> 12 > 0 ? speed / (topSpeed >> 12) : 0;
        int side = steerDirection * (GameCanvas.roadHalfWidth * 3 / 2) * Math.min(share * 4, 4096) >> 12;
        if (type == 0 && !finished) {
            // a bend pushes the player's car outwards, the more the faster it goes
            side += GameCanvas.segmentCurve[segment] * GameCanvas.roadHalfWidth / 80 * (share * share >> 12) >> 12;
        }
        posX += (side + velX) * dt >> 12;
        velX -= velX * Math.min(dt * 4, 4096) >> 12;
        int pitch = GameCanvas.segmentPitch[segment];
        advance((speed >> 6) * dt >> 12);
        // where the road drops away under the car faster than it climbed, the car takes off
        velY += (speed >> 6) * ((pitch - GameCanvas.segmentPitch[segment]) * 201 >> 4) >> 12;
        if (height > 0 || velY > 0) {
            height += velY * dt >> 12;
            velY -= GRAVITY * dt >> 12;
        }
        if (height <= 0) {
            height = 0;
            velY = 0;
        }
    }

    /**
     * Keeps the car on the road: it slides along fences, walls and props, and runs into the end of
     * one that starts across its path; the player, unless the start or respawn protects it
     * (GameCanvas.protectionTimer), also hits the ghost and the opponent. The ghost collides
     * with the opponent.
     */
    void checkCollisions() {
        if (!active) {
            return;
        }
        int half = GameCanvas.roadHalfWidth / 6;
        if (type == 0) {
            prevHit = curHit;
            curHit = -1;
        }
        for (int s = -1; s <= 1; s += 2) {
            int limit = edge(segment, s) - half;
            if (s * posX > limit) {
                if (hardEdge) {
                    if (s * posX > limit + half && edge((segment + GameCanvas.segmentCount - 1) % GameCanvas.segmentCount, s) - half > limit + half) {
                        hit(speed >= topSpeed >> 1);
                    } else if (type == 0 && prevHit < 0) {
                        speed -= speed >> 3;
                    }
                    speed -= speed * GameCanvas.frameDelta >> 13;
                    velX = -s * (GameCanvas.roadHalfWidth >> 1);
                    if (type == 0) {
                        curHit = segment;
                    }
                }
                posX = s * limit;
            }
        }
        if (type == 0 && GameCanvas.protectionTimer <= 0) {
            collide(GameCanvas.ghost, half);
            collide(GameCanvas.rival, half);
        } else if (type == 1) {
            collide(GameCanvas.rival, half);
        }
    }

    // how far from the middle the road lets a car go on side s (-1 left, 1 right): to a fence, a
    // wall at the edge or a prop beside it (hardEdge), or half a road width over open ground
    private static int edge(int seg, int s) {
        int fence = GameCanvas.cellFlags[seg] >> (s < 0 ? 2 : 4) & 3;
        int terrain = GameCanvas.segmentTerrain[seg];
        int bit = s < 0 ? 1 : 2;
        int limit = GameCanvas.roadHalfWidth - fence * GameCanvas.laneWidth;
        hardEdge = true;
        if (fence == 0) {
            if ((terrain & 0xc0) == 0x40 && (GameCanvas.propSideMasks[terrain & 0xf] & bit) != 0) {
                limit += GameCanvas.propDistances[terrain & 0xf];
            } else if ((terrain & 0xc0) != 0x80 || (terrain & bit) == 0) {
                hardEdge = false;
                limit += GameCanvas.roadHalfWidth >> 1;
            }
        }
        return limit;
    }

    // two touching cars push apart; the one behind takes the other's speed, or is wrecked when it
    // closes in faster than two fifths of the player's top speed
    private void collide(Actor o, int half) {
        if (o == null || !o.active) {
            return;
        }
        int d = distanceTo(o);
        if (d > -300 && d < 300 && Math.abs(posX - o.posX) < half << 1) {
            Actor back = d < 0 ? this : o;
            Actor front = d < 0 ? o : this;
            int closing = back.speed - front.speed;
            if (closing > GameCanvas.player.topSpeed * 2 / 5) {
                back.hit(true);
                front.hit(false);
            } else if (closing > 0) {
                back.speed = front.speed;
                front.speed += closing >> 1;
            }
            velX = posX < o.posX ? -GameCanvas.roadHalfWidth : GameCanvas.roadHalfWidth;
            o.velX = -velX;
        }
    }

    // a hard hit wrecks the player's car and starts the crash (state 97, whose end respawns it in
    // state 100); any other hit spins the car out of control for a while
    private void hit(boolean hard) {
        if (type == 0 && hard && !finished && !GameCanvas.raceOver) {
            if (!locked) {
                locked = true;
                hitTimer = 8192;
                speed = 0;
                // the nitro's red speed lines stop with the car
                nitro = 0;
                GameCanvas.nitroActive = false;
                GameCanvas.crashing = true;
                GameCanvas.openScreen(97, 96);
            }
        } else if (hitTimer == 0) {
            hitTimer = hard ? 4096 : 1024;
            speed -= speed >> 2;
        }
    }

    // race bookkeeping while the player moves: the ghost gives its car back to the pack and counts
    // the pack cars ahead of the player; the opponent leaves the road once far behind or ahead
    void updateStanding() {
        int here = GameCanvas.player.dist();
        if (type == 1) {
            packDist[bestIndex] = dist();
            packSpeed[bestIndex] = speed;
            position = 0;
            for (int i = 0; i < GameCanvas.packSize; i++) {
                if (i != bestIndex && packDist[i] > here) {
                    position++;
                }
            }
        } else if (dist() - here < -2048 || dist() - here > 40960) {
            active = false;
            spawnTimer = DataReader.randomRange(16384, 40960);
        }
    }

    // placeSprite asks whether the car shows in road slice `slice` (0 nearest): it must be in front
    // of the camera, and the player's car blinks while it moves under the start or respawn protection
    boolean isVisibleAt(int slice) {
        this.slice = slice;
        return depth() > 100 && (type != 0 || GameCanvas.protectionTimer <= 0 || speed == 0 || (GameCanvas.protectionTimer & 512) == 0);
    }

    private int depth() {
        int[] d = GameCanvas.sliceDepth;
        return d[slice] + ((d[slice + 1] - d[slice]) * posY >> 10);
    }

    // projects the car's spot z over the road into points[0]; returns the sprite scale, 4096 at the
    // player's distance from the camera
    private int project(int z) {
        int d = depth();
        int view = (GameCanvas.cameraHeight << 12) / d;
        int[] x = GameCanvas.sliceX;
        int[] y = GameCanvas.sliceHeight;
        points[0][0] = 120 + ((x[slice] + ((x[slice + 1] - x[slice]) * posY >> 10) + posX) * view >> 12);
        points[0][1] = GameCanvas.horizonY - ((y[slice] + ((y[slice + 1] - y[slice]) * posY >> 10) + z) * view >> 12);
        return (650 << 12) / d;
    }

    // the shadow under the player's car and the extras, on the road even while the car flies
    void drawShadow() {
        int size = project(0);
        GameCanvas.drawSpriteFrame(5, size, points[0][0], points[0][1], 0);
    }

    // the car, from the frames the race loader built; a wrecked car tumbles, a spinning one flips
    void draw() {
        int size = project(height);
        int flags = locked ? GameCanvas.tickCount >> 1 & 3 : hitTimer > 0 ? GameCanvas.tickCount >> 1 & 1 : 0;
        if (type == 0) {
            playerSprite.drawAnimFrame(GameCanvas.graphics, braking ? 1 : 2, 0, points[0][0], points[0][1], flags);
        } else if (type == 1) {
            GameCanvas.drawSpriteFrame(braking && size >= 4096 ? 1 : 0, size, points[0][0], points[0][1], flags);
        } else {
            GameCanvas.drawSpriteFrame(braking ? 3 : 2, size, points[0][0], points[0][1], flags);
        }
    }

    // a stopped player loses the boost
    static void resetBoost() {
        boostLevel = 0;
        GameCanvas.player.nitro = 0;
    }

    // after a respawn the player's car starts over: no gear, nitro or hit
    static void reset() {
        Actor p = GameCanvas.player;
        gear = 0;
        p.nitro = 0;
        p.hitTimer = 0;
        p.steerDirection = 0;
        GameCanvas.nitroActive = false;
    }

    // every car stands for the start, the player's last of the field and racing again
    static void resetOrder() {
        Actor p = GameCanvas.player;
        reset();
        p.speed = 0;
        p.prevLap = 0;
        p.finished = false;
        p.locked = false;
        boostLevel = 0;
        if (GameCanvas.ghost != null) {
            GameCanvas.ghost.position = GameCanvas.packSize - 1;
        }
    }

    // lines the pack up ahead of the player, five segments apart, the ghost on the car just ahead
    static void resetSpeeds() {
        Actor g = GameCanvas.ghost;
        int n = GameCanvas.packSize;
        for (int i = 0; i < n; i++) {
            packDist[i] = (GameCanvas.segmentCount - 5 * i << 10) - 1;
            packSpeed[i] = 0;
        }
        g.active = n > 0;
        if (n > 0) {
            bestIndex = n - 1;
            g.setDist(packDist[bestIndex]);
            g.speed = 0;
            g.hitTimer = 0;
            g.init();
        }
    }

    // the countdown holds every car; during the crash the others go on while the wreck tumbles
    // where it hit
    static void updateAll(int dt) {
        if (!GameCanvas.crashing) {
            return;
        }
        Actor g = GameCanvas.ghost;
        Actor r = GameCanvas.rival;
        if (g != null && g.active) {
            g.updateAi(dt);
            g.move(dt);
            g.updateStanding();
        }
        if (r != null) {
            r.updateAuto(dt);
            r.move(dt);
            if (r.active) {
                r.updateStanding();
            }
        }
    }
}
