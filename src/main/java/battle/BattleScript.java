package battle;

/**
 * BattleScript Class
 * <p>
 * State of one battle object: fixed-point position slots (xs[], ys[]),
 * motion, scripts and timers, plus the shared script tables.
 */

final class BattleScript {

    //  Fixed-point position system
    //  Positions are stored multiplied by scale (2048);
    //  Divide by scale when retrieving position;
    //  8 position slots [x, y] for calculations and animation
    final int slotCount = 8;
    int[] xs = new int[slotCount];
    int[] ys = new int[slotCount];
    final int scale = 1024 * 2;

    int status;

    int kind;

    //  Facing direction
    int facing;

    int phase;
    int frame;
    int hitPoints;
    int speed;

    int owner;
    int teamId;

    int moveTicks;
    final int scriptCount = 3;
    int[] typeScripts = new int[scriptCount];

    //  Scripts: the looping one and a one-shot one (-1: none)
    int loopScript;
    int onceScript;

    //  Timers
    int elapsed;
    int step;
    int delay;
    int hitCount;
    int phaseTimer;
    int objectKind;
    int tick;

    int age;
    //  Motion mode: 1 = free flight, 2 = bouncing on the ground
    int mode;
    int level;

    int depth;
    boolean landed;

    //  Flags
    boolean finished;

    //  Set by BattleCanvas.initActors: the slot in battlers, whether runScript has placed the
    //  soldier on the field yet, and visible (true; nothing in the scene reads it)
    int index;
    boolean active;
    boolean visible;
    //  Knocked out of the fight (die)
    boolean dead;

    //  Position Slot Constants
    final int slotMain = 0;
    final int slotAux = 1;
    final int slotTemp = 2;

    //  Position Slot Constants
    final int slotPosition = 0;
    final int slotX = 1;
    final int slotY = 2;
    final int slotStack = 3;
    final int slotVelocity = 1;
    final int slotNone = -1;

    //  Position Slot Index
    final int slotBase = 0;
    final int slotNext = 1;
    final int slotAcceleration = 2;
    final int slotThree = 3;
    final int slotDrawOffset = 6;
    final int slotSeven = 7;

    //  Opcode ID Constants
    static final int OP_SPAWN = -7;
    static final int OP_OFFSET_X = -6;
    static final int OP_OFFSET_Y = -5;
    static final int OP_DELAY = -4;
    static final int OP_WALK_END = -3;
    static final int OP_NEG_2 = -2;
    static final int OP_END = -1;

    static final int OP_10 = 10;
    static final int OP_11 = 11;
    static final int OP_12 = 12;
    static final int OP_13 = 13;
    static final int OP_14 = 14;
    static final int OP_15 = 15;
    static final int OP_16 = 16;
    static final int OP_17 = 17;
    static final int OP_18 = 18;
    static final int OP_19 = 19;
    static final int OP_20 = 20;
    static final int OP_21 = 21;
    static final int OP_22 = 22;
    static final int OP_23 = 23;

    //  Script data; each entry ends with -1 and the offset tables below index into it
    public static byte[] script = { -6, 3, -5, 2, 3, -1, // Entry 0
            -6, 0, 3, -1, // Entry 1
            -6, 0, 3, -1, // Entry 2
            -4, 4, -5, -8, 0, 1, -1, // Entry 3
            -6, 1, 3, -1, // Entry 4
            -6, 3, -5, 2, 1, -1, // Entry 5
            -6, 6, -5, 2, 1, -1, // Entry 6
            -6, 4, -5, 6, 0, -1, // Entry 7
            -4, 4, -6, 4, -5, -8, 0, 1, -1, // Entry 8
            -6, 4, -5, 8, 3, -1, // Entry 9
            -4, 4, -5, -13, 1, -5, -11, 1, -5, -10, 1, -5, -11, 0, -5, -13, 0, -5, -15, 0, -5, -16, 0, -5, -15, 1,
            -1, // Entry 10
            -6, 0, -5, 2, 0, -1, // Entry 11
            -6, 0, -5, 4, 0, -1, // Entry 12
            -4, 4, -5, -13, 0, -5, -11, 0, -5, -10, 1, -5, -11, 1, -5, -13, 0, -5, -15, 0, -5, -16, 1, -5, -15, 1,
            -1, // Entry 13
            -6, 2, -5, 5, 0, -1, // Entry 14
            -6, -1, -5, 3, 3, -1, // Entry 15
            -6, 3, -5, 2, 3, -1, // Entry 16
            -4, 4, -6, 0, 0, -3, 1, 8, 1, -1, // Entry 17
            -4, 4, -6, -1, 0, -3, 1, 8, 1, -1, // Entry 18
            -4, 4, -6, 1, -5, 2, 0, -3, 1, 8, 1, -1, // Entry 19
            -6, 6, -5, 2, 0, -3, 1, 8, 1, -1, // Entry 20
            -4, 4, -6, 4, -5, 6, 0, 1, 2, 3, -1, // Entry 21
            -4, 2, -6, 4, -5, -5, 2, -4, 4, 2, 2, -1, // Entry 22
            -4, 4, -6, 4, -5, 8, 0, -3, 1, 8, 1, -1, // Entry 23
            -4, 4, -6, -1, -5, 3, 0, -3, 1, 8, 1, -1, // Entry 24
            -4, 2, -6, 7, -5, 2, 2, -6, 3, 3, 3, -1, // Entry 25
            -4, 3, 3, -6, 1, 2, -6, 0, 3, 3, -1, // Entry 26
            -4, 2, -6, 7, 2, 2, -6, 0, 3, -1, // Entry 27
            -4, 2, -5, -4, 2, 2, 2, -1, // Entry 28
            -4, 2, -5, -8, 2, -7, 12, 0, 0, -4, 4, 2, -7, 16, 0, 0, 2, 2, -1, // Entry 29
            -4, 2, -6, 1, 3, -7, 12, 0, 0, -4, 4, -6, 0, 2, -7, 13, 0, 0, 2, -6, 1, 3, -1, // Entry 30
            -4, 2, -6, 5, -5, 2, 2, 2, 2, -1, // Entry 31
            -4, 2, -6, 12, -5, 2, 2, -6, 6, 1, 1, -1, // Entry 32
            -4, 2, -5, -2, 2, 2, 2, -1, // Entry 33
            -4, 4, -5, -8, 2, -7, 16, 0, 0, 3, -1, // Entry 34
            -4, 4, -6, 4, -5, 6, 0, 1, -7, 18, 0, 0, -4, 9, 1, -1, // Entry 35
            -4, 2, -6, 4, -5, -5, 2, -4, 4, 2, 2, -1, // Entry 36
            -4, -4, -6, 6, 2, -6, 0, 2, 2, -1, // Entry 37
            -4, 2, -6, 4, -5, 8, 2, -6, 4, 3, 3, -1, // Entry 38
            -4, 2, -6, 0, -5, 2, 0, -7, 17, 5, 0, 2, 2, 0, -7, 15, -20, 0, 1, -1, // Entry 39
            -4, 3, -6, 0, -5, 4, 0, -7, 22, 5, 2, 2, 2, 0, 1, -1, // Entry 40
            -4, 2, -6, 0, -5, -8, 0, 0, -6, 0, 1, 1, -1, // Entry 41
            -4, 4, -5, -13, 0, -7, 14, 5, 10, 1, -1, // Entry 42
            -4, 2, -6, 7, -5, 3, 2, -6, -1, 3, 3, -1, // Entry 43
            -4, 3, -6, 2, -5, 5, 0, -7, 23, 5, -9, 1, 1, 1, 1, 1, -1, // Entry 44
    };

    //  Per soldier type: where its stand, walk and attack scripts start
    public static short[] standScripts = {
        0,
        6,
        10,
        14,
        14,
        21,
        25,
        31,
        14,
        14,
        37,
        43,
        14,
        52,
        58,
        85,
        91,
        14,
        97,
        124,
        130,
        124
    };
    public static short[] walkScripts = {
        136,
        142,
        152,
        14,
        14,
        21,
        162,
        174,
        14,
        14,
        184,
        195,
        14,
        207,
        58,
        85,
        91,
        14,
        97,
        124,
        219,
        124
    };
    public static short[] attackScripts = {
        231,
        243,
        254,
        264,
        272,
        291,
        314,
        324,
        336,
        344,
        355,
        371,
        383,
        393,
        58,
        405,
        425,
        441,
        454,
        124,
        465,
        477
    };

    BattleScript() {
    }

    //  Position Slot Conversion Helpers
    void setPosition(int slot, int x, int y) {
        xs[slot] = x * scale;
        ys[slot] = y * scale;
    }

    void setRaw(int slot, int x, int y) {
        xs[slot] = x;
        ys[slot] = y;
    }

    int getX(int slot) {
        return xs[slot] / scale;
    }

    int getY(int slot) {
        return ys[slot] / scale;
    }

    int getXValue(int slot) {
        return xs[slot] / scale;
    }

    int getYValue(int slot) {
        return ys[slot] / scale;
    }

    //  Position Slot Helpers - Using Math operation
    void copyPosition(int dst, int src) {
        xs[dst] = xs[src];
        ys[dst] = ys[src];
    }

    void addPosition(int dst, int src) {
        xs[dst] += xs[src];
        ys[dst] += ys[src];
    }

    void sumPosition(int dst, int a, int b) {
        xs[dst] = xs[a] + xs[b];
        ys[dst] = ys[a] + ys[b];
    }

    void subtractPosition(int dst, int src) {
        xs[dst] -= xs[src];
        ys[dst] -= ys[src];
    }

    void diffPosition(int dst, int a, int b) {
        xs[dst] = xs[a] - xs[b];
        ys[dst] = ys[a] - ys[b];
    }

    void midPosition(int dst, int a, int b) {
        xs[dst] = (xs[a] + xs[b]) / 2;
        ys[dst] = (ys[a] + ys[b]) / 2;
    }

    void rotatePosition(int dst, int src) {
        xs[dst] = -ys[src];
        ys[dst] = xs[src];
    }

    void setLoopScript(int index) {
        loopScript = typeScripts[index];
        resetTimers();
    }

    //  Only assigns when no target is locked yet
    void playOnce(int index) {
        if (onceScript != -1) {
            return;
        }
        finished = false;
        onceScript = typeScripts[index];
        resetTimers();
    }

    void resetTimers() {
        elapsed = 0;
        step = 0;
        delay = 4;
        hitCount = 0;
        phaseTimer = 0;
        objectKind = 0;
        tick = 0;
    }

    int getCameraX() {
        return xs[slotThree];
    }

    int getCameraY() {
        return ys[slotThree];
    }

    boolean isFinished() {
        return finished;
    }

    //  Motion: slot 0 = position, slot 1 = velocity, slot 2 = acceleration
    void updatePhysics() {
        if (landed) {
            return;
        }
        switch (mode) {
            case 1:
                addPosition(slotVelocity, slotAcceleration);
                addPosition(slotPosition, slotVelocity);
                break;
            case 2:
                addPosition(slotVelocity, slotAcceleration);
                addPosition(slotPosition, slotVelocity);
                if (ys[slotPosition] > 0) {
                    ys[slotPosition] = 0;
                    ys[slotVelocity] = -ys[slotVelocity] * 7 / 10;
                    if (ys[slotVelocity] > -5 * scale) {
                        mode = 0;
                        landed = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    //  Launch into a bouncing arc
    void knockBack() {
        if (kind == 21) {
            spawnObject(14, getX(slotPosition), getY(slotPosition), 0, 0);
        }
        if (kind == 19) {
            spawnObject(14, getX(slotPosition), getY(slotPosition) - 12, 0, 0);
        }
        mode = 2;
        landed = false;
        if (facing == 1) {
            xs[slotVelocity] = -12 * scale;
        } else {
            xs[slotVelocity] = 12 * scale;
        }
        ys[slotVelocity] = -32 * scale;
        xs[slotAcceleration] = 0;
        ys[slotAcceleration] = 8 * scale;
        loopScript = -1;
        onceScript = -1;
        objectKind = 0;
    }

    //  Moves (vx, vy) eighths of a pixel a frame for 24 frames in motion mode `mode`: the 12 units
    //  of startBattle's walk-in are 36 px
    void startMove(int mode, int vx, int vy) {
        this.mode = mode;
        moveTicks = 24;
        xs[slotVelocity] = vx * scale / 8;
        ys[slotVelocity] = vy * scale / 8;
    }

    //  Plays the attack script (typeScripts[2]) once
    void attack() {
        playOnce(2);
    }

    //  A blow lands: a spark, object 19 (no script adds 19), at the middle of a 24 px soldier
    void hit() {
        spawnObject(19, getX(slotPosition), getY(slotPosition) - 12, 0, 0);
    }

    //  Out of the fight, knocked back
    void die() {
        dead = true;
        knockBack();
    }

    //  One frame of a soldier (BattleCanvas.paintFrame). The first time it is placed on its side
    //  of the field: x from the screen's centre out, 7 px apart, slot 20 and 30 nearest the foe; y
    //  0 is the ground. Then it moves, and runs the one-shot script in onceScript if there is
    //  one, else the looping one in loopScript (-1: none).
    void runScript() {
        if (!active) {
            active = true;
            setPosition(slotPosition, 88 - facing * (20 + 7 * (index % 10)), 0);
        }
        updatePhysics();
        if (mode == 1 && --moveTicks == 0) {
            mode = 0;
        }
        int base = onceScript != -1 ? onceScript : loopScript;
        //  A frame value shows for delay frames
        if (base == -1 || --tick > 0) {
            return;
        }
        while (script[base + step] < 0) {
            int op = script[base + step];
            if (op == OP_END) {
                //  The end: a one-shot script gives way to the looping one, which starts over
                if (onceScript != -1) {
                    onceScript = -1;
                    finished = true;
                }
                resetTimers();
                base = loopScript;
            } else if (op == OP_WALK_END) {
                //  -3, 1, 8, 1 closes each walk script (its numbers are passed over): a soldier
                //  that no longer moves stands
                if (mode == 0) {
                    setLoopScript(0);
                    base = loopScript;
                } else {
                    step += 4;
                }
            } else if (op == OP_SPAWN) {
                //  -7 k dx dy adds object k at the soldier plus (dx, dy), dx turned with its facing
                spawnObject(script[base + step + 1], getX(slotPosition) + facing * script[base + step + 2],
                        getY(slotPosition) + script[base + step + 3], 0, 0);
                step += 4;
            } else {
                //  -4 n: delay; -5 n, -6 n: the vertical, horizontal offset the frame is drawn at
                if (op == OP_DELAY) {
                    delay = script[base + step + 1];
                }
                if (op == OP_OFFSET_Y) {
                    ys[slotDrawOffset] = script[base + step + 1] * scale;
                }
                if (op == OP_OFFSET_X) {
                    xs[slotDrawOffset] = script[base + step + 1] * scale;
                }
                step += 2;
            }
        }
        frame = script[base + step];
        tick = delay;
        step++;
    }

    // Spawning
    void spawnLeftProjectile() {
        int slot = spawnObject(10, getX(slotPosition), getY(slotPosition) - getCameraY() / 2, 0, 0);
        if (slot >= 0 && slot < 40) {
            BattleCanvas.battlers[slot].facing = -facing;
        }
    }

    void spawnRightProjectile() {
        int slot = spawnObject(11, getX(slotPosition), getY(slotPosition) - getCameraY() / 2, 0, 0);
        if (slot >= 0 && slot < 40) {
            BattleCanvas.battlers[slot].facing = facing;
        }
    }

    int spawnObject(int objectKind, int x, int y, int vx, int vy) {
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (BattleCanvas.battlers[i].status == 0) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            return -1;
        }
        BattleCanvas.battlers[slot].status = 2;
        BattleCanvas.battlers[slot].objectKind = objectKind;
        BattleCanvas.battlers[slot].age = 0;
        BattleCanvas.battlers[slot].setPosition(slotPosition, x, y);
        BattleCanvas.battlers[slot].setPosition(slotVelocity, vx, vy);
        BattleCanvas.battlers[slot].landed = false;
        return slot;
    }

    int getTargetCoord(int i) {
        int slot = BattleCanvas.defenderSoldierIndex;
        if (facing * BattleCanvas.attackerDirection == 1) {
            slot = BattleCanvas.attackerSoldierIndex;
        }
        if (i == slotThree) {
            return BattleCanvas.battlers[slot].getCameraX();
        } else {
            return BattleCanvas.battlers[slot].getX(i);
        }
    }

    int getOpponentCoord(int i) {
        int slot = BattleCanvas.defenderSoldierIndex;
        if (facing == 1) {
            slot = BattleCanvas.attackerSoldierIndex;
        }
        if (i == slotThree) {
            return BattleCanvas.battlers[slot].getCameraY();
        } else {
            return BattleCanvas.battlers[slot].getY(i);
        }
    }
};
