/*
 * Runs a top-down game on a full-screen canvas in which the player steers a craft, takes on water
 * at refill zones, sprays entities that advance through stages, and picks up people, across three
 * levels each split into ordered phases. A background thread started by the constructor calls
 * repaint in a loop and, in state 12, loads the next level. paint then draws the screen for the
 * current state and, in state 7, first advances the simulation through updateGame. Key events only
 * store the current digit in keyCode, which paint and updateGame read and mostly reset to -1 once
 * consumed. Level setup, phase changes and the entity simulation share the entity and people
 * arrays, the counters and one linear congruential random generator.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that is also the Runnable of its own game thread; updateGame runs only from paint, while
 * the key callbacks and the thread write the same fields without synchronization.
 */
public class RockGameCanvas extends FullCanvas implements Runnable {
    boolean started;
    boolean exitRequested;
    /**
     * The state field is compared against literal numbers rather than these constants. paint's
     * branches are 0 intro, 1 main menu, 2 story pages, 3 records, 4 new best time, 5 and 6 game
     * start and level title, 7 play, 8 level time, 9 credits, 10 game over and 11 pause menu. run
     * handles 12 as level loading.
     */
    static final int STATE_TITLE = 1;
    static final int MAX_PEOPLE = 40;
    static final int MAX_ENTITIES = 90;
    static final int HIT_RADIUS = 16;
    static final int PAGE_COUNT = 3;
    static final int LEVEL_EASY = 0;
    static final int LEVEL_MEDIUM = 1;
    static final int LEVEL_HARD = 2;
    static final int STATE_MENU = 3;
    static final int STATE_HELP = 4;
    static final int STATE_PLAY = 5;
    static final int STATE_OPTIONS = 6;
    static final int TILE_COUNT = 12;
    static final int STATE_RESULT = 7;
    static final int STATE_PAUSE = 8;
    static final int STATE_ENDING = 9;
    static final int STATE_CREDITS = 10;
    static final int STATE_SCORE = 11;
    SceneRenderer renderer;
    public int screenWidth;
    public int screenHeight;
    Thread gameThread;
    int frameDelay;
    int keyCode;
    /**
     * Start position per level as x,y pairs read at index levelIndex * 2; level 1 reads indices 2
     * and 3, giving (140, 2).
     */
    static final short startPositions[] = {205, 143, 140, 2, 210, 200};
    short bonusTable[] = {21, 32, 68, 87, 41, 118, 93, 51};
    /**
     * Candidate x,y pairs that addPeople samples from; addPeople uses length / 2 - 1 as its range,
     * so the last pair of such a table is never chosen.
     */
    short mission3People[] = {
        40, 22, 47, 31, 22, 44, 12, 46, 40, 64, 109, 57, 84, 67, 100, 96, 
        70, 115, 138, 44, 18, 55, 68, 68, 62, 42, 35, 85, 18, 93
    };
    short titleTable[] = {112, 230};
    short mission3SouthPeople[] = {
        152, 213, 103, 208, 147, 190, 178, 226, 134, 233, 139, 222
    };
    short mission1People[] = {
        133, 145, 141, 143, 149, 141, 151, 153, 160, 148, 170, 165, 181, 159, 
        199, 205, 208, 203, 217, 214, 204, 210, 122, 142, 136, 137, 64, 117, 
        71, 109, 47, 96, 25, 91, 14, 84
    };
    /**
     * Candidate x,y pairs for entities. resetLevel adds the first two pairs directly, and
     * addEntitiesFrom samples from every pair but the last.
     */
    short mission1Fires[] = {
        37, 99, 57, 106, 77, 121, 121, 131, 181, 170, 189, 194, 230, 195, 
        215, 187, 170, 153
    };
    short mission1ShorePeople[] = {
        56, 40, 72, 48, 88, 56, 32, 56, 96, 24, 80, 56, 192, 24, 216, 16
    };
    short mission2Fires[] = {
        152, 107, 126, 101, 149, 61, 89, 82, 137, 84, 92, 98, 160, 60, 128, 
        75, 74, 85, 100, 99, 123, 68, 133, 78, 119, 97, 133, 105, 167, 61, 
        177, 57, 148, 100, 153, 97, 146, 90, 130, 67, 77, 101, 190, 46, 202, 
        44, 67, 111, 58, 117
    };
    short mission2People[] = {
        100, 111, 118, 119, 126, 122, 134, 118, 141, 128, 157, 77, 165, 80, 
        170, 98, 176, 87, 191, 104, 130, 135, 188, 83, 59, 96, 105, 129, 82, 
        121, 194, 68, 92, 133, 51, 138, 75, 143, 24, 158, 209, 77, 115, 148
    };
    /**
     * Index of the story page shown in state 2; it wraps to 0 after the last page.
     */
    int helpPage;
    boolean vibrateOn;
    boolean soundOn;
    /**
     * Set while the pause menu is open, so the story and records screens return to state 11
     * instead of the main menu.
     */
    boolean inPauseMenu;
    /**
     * Signed turning momentum in -5..5; each held frame adds 2 and every frame decays it by 1
     * toward zero.
     */
    int turnSpeed;
    /**
     * One of 16 directions, 0..15, used as the index into sinTable and cosTable.
     */
    int heading;
    /**
     * Top-left of the visible window in map pixels, clamped to 0..240 minus the screen size.
     */
    int viewX;
    int viewY;
    int prevPlayerX;
    int prevPlayerY;
    int playerX;
    int playerY;
    /**
     * Velocity in quarter pixels per frame, clamped to -16..16, so the position moves at most 4
     * pixels per frame on each axis.
     */
    int velX;
    int velY;
    /**
     * Random jitter in -3..3, added to the player position only while the game frame is drawn.
     */
    int wobbleX;
    int wobbleY;
    int frameTick;
    /**
     * Flips between 0 and 1 on each updateGame call; the entity simulation runs only when it is 1,
     * which is every second frame.
     */
    int blinkToggle;
    /**
     * Flips each time blinkToggle becomes 1, so it changes every second frame and shifts spread
     * offsets by one tile.
     */
    int blinkPhase;
    int timeLimit;
    int elapsedSeconds;
    /**
     * Water carried, 0..37; filling adds one per frame and each spray costs 9.
     */
    int water;
    /**
     * Filling raises this to 7 before any water is added. It drains by one per frame outside a
     * refill zone, and also once flashTimer reaches 1.
     */
    int energy;
    int maxEnergy;
    long levelStartTime;
    long prevTime;
    long lastTime;
    /**
     * Entities stored at indices 0..entityCount-1 with no gaps; animatedEntities uses the same
     * indices for entries in transition.
     */
    Position entities[];
    int entityCount;
    /**
     * Number of entities not in stage 4, recounted every second frame; a repeating phase ends when
     * it reaches zero.
     */
    int activeEntityCount;
    /**
     * 1 while the player fills at a refill zone after pressing 5; reset to 0 on leaving the zone.
     */
    int filling;
    /**
     * Countdown that resetLevel sets to 20 for levels 0 and 1; when it reaches 1, updateGame
     * starts draining energy.
     */
    int flashTimer;
    int levelIndex;
    int state;
    Position animatedEntities[];
    int menuCursor;
    int endScreenTick;
    int rescuedCount;
    int peopleCount;
    /**
     * Flat triples per person: x, y and a third value set to 23. Its 120 slots hold MAX_PEOPLE
     * triples, and a rescued person's x becomes -2200.
     */
    short people[];
    /**
     * Index of the current phase in phases; once it passes the last one, the level ends.
     */
    int phaseIndex;
    /**
     * Ordered phases of the current level. updateGame reads only each entry's repeating flag,
     * which selects spraying (true) or people pickup (false).
     */
    Stopwatch phases[];
    int sprayFrame;
    int sprayX;
    int sprayY;
    /**
     * Best level time in seconds per level index, starting at 599, so any finish under 599 seconds
     * is a new best.
     */
    int bestTimes[] = {599, 599, 599};
    int resultTime;
    /**
     * Direction components for the 16 headings, with magnitude at most 2; heading 0 gives cos 2
     * and sin 0, heading 4 gives cos 0 and sin -2.
     */
    static final byte sinTable[] = {
        0, -1, -2, -2, -2, -2, -2, -1, 0, 1, 
        2, 2, 2, 2, 2, 1
    };
    static final byte cosTable[] = {
        2, 2, 2, 1, 0, -1, -2, -2, -2, -2, 
        -2, -1, 0, 1, 2, 2
    };
    /**
     * Random generator state. It starts at 0 in the constructor, so the same sequence of calls
     * yields the same values on every launch.
     */
    int seed;
    /**
     * Nine slots, of which loadSounds fills 0 to 4.
     */
    Sound sounds[];
    rescue midlet;

    /**
     * Linear congruential step with 32-bit wraparound; from seed 0 the first result is 2531011.
     * Results can be negative, so callers mask bits or negate before taking a remainder.
     */
    public int nextRandom() {
        seed = seed * 214013 + 2531011;
        return seed;
    }

    /**
     * Builds five Sound objects from hex-encoded data with type 1, calls init on each with the
     * same bytes again, then requests a garbage collection pass.
     */
    void loadSounds() {
        sounds = new Sound[9];
        String s = "024A3A594995CD8DD5940400D126A26C41A6249B104D8698926C41361A6249B104D8698926C41361A628B30C30D31245859882CC491616620B31245859882CC491616620B312458590B2AC49561A620D312558698834C49562C9B12618A22C4916186288B16458A30C38C26C30C4986289B0C312618A26C30C4186249B0C310618926C308000";
        sounds[0] = new Sound(hexToBytes(s), 1);
        sounds[0].init(hexToBytes(s), 1);
        s = "024A3A594995CD8DD59404005124830C498810A28BC0850B408510698935021451B810A1A810A20B3125A0428A2F02142D02144136249C085145204284E000";
        sounds[1] = new Sound(hexToBytes(s), 1);
        sounds[1].init(hexToBytes(s), 1);
        s = "024A3A594995CD8DD594040011205208370494820DC000";
        sounds[2] = new Sound(hexToBytes(s), 1);
        sounds[2].init(hexToBytes(s), 1);
        s = "024A3A594995CD8DD59404001326A28C49281081781081980000";
        sounds[3] = new Sound(hexToBytes(s), 1);
        sounds[3].init(hexToBytes(s), 1);
        s = "024A3A594995CD8DD59404006326A34C41A6249B104D8698926C41361A6289B105986D84585986D8458598A2AC4986288B12458618A22C4916186289B104D86184584D86184584D800";
        sounds[4] = new Sound(hexToBytes(s), 1);
        sounds[4].init(hexToBytes(s), 1);
        System.gc();
    }

    /**
     * Turns each pair of characters into one byte, high digit first; for example, "4A" gives 4 *
     * 16 + 10 = 74. Only digits and uppercase A–F map correctly, and an odd length throws
     * StringIndexOutOfBoundsException at the last charAt.
     */
    private static byte[] hexToBytes(String s) {
        byte bytes[] = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            // The low nibble is parsed first, from the second character of the pair.
            char ch = s.charAt(i + 1);
            int value = ch >= '0' && ch <= '9' ?
                    ch - 48 :
                    (ch - 65) + 10;
            ch = s.charAt(i);
            value = ch < '0' || ch > '9' ?
                    value + (ch - 65 + 10) * 16 :
                    value + (ch - 48) * 16;
            // Values above 127 wrap to negative on the byte cast; for example, "FF" becomes -1.
            bytes[i / 2] = (byte) value;
        }
        return bytes;
    }

    /**
     * Appends an entity at (i, j) unless the array already holds MAX_ENTITIES or an entity sits on
     * exactly those coordinates, so spreading onto an occupied point does nothing.
     */
    public void addEntity(int i, int j) {
        if (entityCount >= MAX_ENTITIES) {
            return;
        }
        for (int k = 0; k < entityCount; k++) {
            if (entities[k].posX == i && entities[k].posY == j) {
                return;
            }
        }
        entities[entityCount++] = new Position(i, j);
    }

    /**
     * Appends up to count people sampled from the x,y pairs of table, writing triples after the
     * existing peopleCount ones. The count is cut to the room left under MAX_PEOPLE and to the
     * selectable pairs. mission3People has 15 pairs, of which indices 0..13 can be picked, so a
     * request for 14 stays 14.
     */
    public void addPeople(short table[], int count) {
        int pairCount = table.length / 2 - 1;
        if (peopleCount + count > MAX_PEOPLE) {
            count = MAX_PEOPLE - peopleCount;
        }
        if (pairCount < count) {
            count = pairCount;
        }
        for (int n = 0; n < count; n++) {
            int rnd = nextRandom();
            int pick = rnd >= 0 ?
                    rnd % pairCount :
                    -rnd % pairCount;
            // Each existing person whose coordinates equal the picked pair triggers a fresh random
            // pick, and the scan continues with the new pick.
            for (int k = 0; k < peopleCount; k++) {
                if (people[k * 3] == table[pick * 2] && people[k * 3 + 1] == table[pick * 2 + 1]) {
                    int retry = nextRandom();
                    pick = retry >= 0 ?
                            retry % pairCount :
                            -retry % pairCount;
                }
            }
            people[(peopleCount + n) * 3] = table[pick * 2];
            people[(peopleCount + n) * 3 + 1] = table[pick * 2 + 1];
            people[(peopleCount + n) * 3 + 2] = 23;
        }
        // New people are written at peopleCount + n during the loop, and peopleCount advances only
        // afterwards.
        peopleCount += count;
    }

    /**
     * Adds up to count randomly picked pairs from table as entities and randomizes the newest
     * entity's stage and state. Because stage is nextRandom() & 3 & n, the first pick (n = 0) gets
     * stage 0, n = 1 gets 0 or 1, n = 2 gets 0 or 2, and from n = 3 on any of 0..3 can occur.
     * state lands in 0..31.
     */
    public void addEntitiesFrom(short table[], int count) {
        int pairCount = table.length / 2 - 1;
        if (entityCount + count > 40) {
            count = MAX_ENTITIES - entityCount;
        }
        if (pairCount < count) {
            count = pairCount;
        }
        for (int n = 0; n < count; n++) {
            int rnd = nextRandom();
            int pick = rnd >= 0 ?
                    rnd % pairCount :
                    -rnd % pairCount;
            addEntity(table[pick * 2], table[pick * 2 + 1]);
            entities[entityCount - 1].stage = nextRandom() & 3 & n;
            entities[entityCount - 1].state = nextRandom() & 0x1f;
        }
    }

    public void clearScreen() {
    }

    /**
     * Clears both entity arrays and every counter, places the player at the level's start, then
     * seeds people and entities, builds the phase list for levelIndex 0, 1 or 2 and hands the
     * briefing lines to the renderer. run calls it while in state 12, before the level clock
     * starts.
     */
    private void resetLevel() {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            if (entities[i] != null) {
                entities[i] = null;
            }
            if (animatedEntities[i] != null) {
                animatedEntities[i] = null;
            }
        }
        filling = 0;
        // Level 2 keeps the flashTimer left from the previous level instead of restarting at 20,
        // and starts with energy 0 instead of 10.
        if (levelIndex != 2) {
            flashTimer = 20;
        }
        entityCount = 0;
        activeEntityCount = 0;
        turnSpeed = 0;
        heading = 7;
        viewX = 0;
        viewY = 0;
        // Start coordinates come in pairs, so the level index is doubled; level 2 reads indices 4
        // and 5, giving (210, 200).
        playerX = startPositions[levelIndex << 1];
        playerY = startPositions[(levelIndex << 1) + 1];
        velX = 0;
        velY = 0;
        wobbleX = 0;
        wobbleY = 0;
        frameTick = 0;
        blinkToggle = 0;
        blinkPhase = 0;
        water = 0;
        if (levelIndex != 2) {
            energy = 10;
        } else {
            energy = 0;
        }
        maxEnergy = 10;
        phaseIndex = 0;
        peopleCount = 0;
        rescuedCount = 0;
        switch (levelIndex) {
            case 0:
                addPeople(mission3People, 14);
                addEntity(96, 72);
                // Addition binds tighter than &, so each coordinate is ((2 + r) & 7) << 3, a
                // multiple of 8 from 0 to 56; for r = 3 that is 5 << 3 = 40.
                addEntity((2 + nextRandom() & 7) << 3, (3 + nextRandom() & 7) << 3);
                // The arrays were just cleared, so entity 0 is the fixed point (96, 72), and this
                // promotes it to stage 1.
                entities[0].stage = 1;
                timeLimit = 20;
                // The repeating flags here are true, false, false, true: a spraying phase, two
                // pickup phases and a final spraying phase. advancePhase picks its extra setup by
                // phase index, so reordering these entries changes which setup each phase gets.
                phases = new Stopwatch[4];
                phases[0] = new Stopwatch(200, 0, true);
                phases[1] = new Stopwatch(200, 8, false);
                phases[2] = new Stopwatch(200, 5, false);
                phases[3] = new Stopwatch(200, 0, true);
                renderer.setLines(GameText.poolBriefing);
                break;

            case 1:
                timeLimit = 50;
                addPeople(mission1People, 11);
                // The first two pairs are added in fixed order, so entity 0 is (37, 99) and
                // receives stage 1 before random entities are appended.
                addEntity(mission1Fires[0], mission1Fires[1]);
                addEntity(mission1Fires[2], mission1Fires[3]);
                entities[0].stage = 1;
                addEntitiesFrom(mission1Fires, 12);
                phases = new Stopwatch[3];
                phases[0] = new Stopwatch(200, 3, false);
                phases[1] = new Stopwatch(200, 0, true);
                phases[2] = new Stopwatch(200, 5, false);
                renderer.setLines(GameText.mission1Briefing);
                break;

            case 2:
                timeLimit = 70;
                addPeople(mission2People, 8);
                addEntity(mission2Fires[0], mission2Fires[1]);
                addEntity(mission2Fires[2], mission2Fires[3]);
                entities[0].stage = 1;
                addEntitiesFrom(mission2Fires, 12);
                phases = new Stopwatch[3];
                phases[0] = new Stopwatch(200, 0, true);
                phases[1] = new Stopwatch(200, 8, false);
                phases[2] = new Stopwatch(200, 0, true);
                renderer.setLines(GameText.trainBriefing);
                break;
                
            default:
                break;
        }
    }

    /**
     * Loop of the background thread. Each pass yields, performs a level load when state is 12,
     * then forces a synchronous repaint (where input handling and the simulation happen) and
     * sleeps frameDelay + 2 milliseconds. It runs while gameThread is non-null.
     */
    public void run() {
        while (gameThread != null) {
            Thread.yield();
            if (state == 12) {
                levelStartTime = System.currentTimeMillis();
                if (!renderer.imagenesCargadas) {
                    renderer.loadImages();
                }
                // Wraps the level index into 0..2 before it selects level data.
                levelIndex %= 3;
                renderer.collectGarbage();
                renderer.loadLevel(levelIndex);
                // keep the loading screen up for at least 1.5 seconds
                for (; System.currentTimeMillis() - levelStartTime < 1500L;);
                // resetLevel runs after the minimum loading time, and the clock is set right after
                // it, so elapsed time starts at 0 when play begins in state 7.
                resetLevel();
                levelStartTime = System.currentTimeMillis();
                lastTime = levelStartTime;
                state = 7;
            }
            repaint();
            // serviceRepaints returns only after pending paint calls finish, so each pass of the
            // loop advances at most one frame.
            serviceRepaints();
            if (exitRequested) {
                // exitRequested is set by the main menu's last entry in paint; destroyApp is then
                // called on the owning midlet from this thread.
                midlet.destroyApp(false);
            }
            try {
                Thread.sleep(frameDelay + 1 + 1);
            } catch (InterruptedException ignored) {
            }
            // frameDelay is a one-shot extra delay: paint sets it to 500 when the level time
            // screen first appears, and it is cleared after that single sleep.
            frameDelay = 0;
        }
    }

    /**
     * Runs after updateGame has already incremented phaseIndex. It does nothing once the index
     * passes the last phase; otherwise it signals the change by sound or, with sound off,
     * vibration, and performs the new phase's setup.
     */
    void advancePhase() {
        if (phaseIndex >= phases.length) {
            return;
        }
        if (soundOn) {
            sounds[3].play(1);
        } else if (vibrateOn) {
            try {
                DeviceControl.startVibra(30, 20L);
            } catch (Exception ignored) {
            }
        }
        // When the new phase is a pickup phase and everyone from the previous set was rescued,
        // both counters restart at 0, so addPeople writes the new people from the start of the
        // array.
        if (!phases[phaseIndex].repeating && peopleCount <= rescuedCount) {
            rescuedCount = 0;
            peopleCount = 0;
        }
        // Combines phase and level into one key, phase * 10 + level; for example, phase 2 of level
        // 0 gives 20 and phase 1 of level 2 gives 12. Keys without a case do nothing.
        switch (phaseIndex * 10 + levelIndex) {
            default:
                break;

            case 10:
                renderer.setLines(GameText.zoneBriefing);
                break;

            case 11:
                renderer.setLines(GameText.mission2Briefing);
                break;

            case 12:
                renderer.setLines(GameText.gatherBriefing);
                break;

            case 20:
                addEntity(120, 216);
                addEntity(128, 200);
                addPeople(mission3SouthPeople, 6);
                renderer.setLines(GameText.southBriefing);
                break;

            case 21:
                addPeople(mission1ShorePeople, 6);
                renderer.setLines(GameText.mission3Briefing);
                break;

            case 22:
                addEntitiesFrom(mission2Fires, 7);
                renderer.setLines(GameText.hasReturnedBriefing);
                break;

            case 30:
                renderer.setLines(GameText.highwayBriefing);
                break;
        }
    }

    /**
     * Advances one frame of play: flips the blink flags, then updates turning, thrust, position
     * and collisions, and the camera. It next runs refill and spray or pickup for the current
     * phase type, then the entity stages, and finally checks for game over and phase completion.
     */
    void updateGame() {
        if (blinkToggle == 0) {
            blinkToggle = 1;
            if (blinkPhase == 0) {
                blinkPhase = 1;
            } else {
                blinkPhase = 0;
            }
        } else {
            blinkToggle = 0;
        }
        // Whole seconds since levelStartTime, which run sets when loading ends.
        prevTime = lastTime;
        lastTime = System.currentTimeMillis();
        elapsedSeconds = (int) (lastTime - levelStartTime) / 1000;
        // keyCode holds the held digit until keyReleased clears it; 4 and 6 also come from device
        // key codes -3 and -4.
        if (keyCode == 4) {
            turnSpeed += 2;
        }
        if (keyCode == 6) {
            turnSpeed -= 2;
        }
        // The decay happens after the +2, so holding 4 from rest gives turnSpeed 1, 2, 3, 4, 5 on
        // successive frames. After release it falls 4, 3, 2, 1, 0, turning the heading for four
        // more frames.
        if (turnSpeed > 0) {
            turnSpeed--;
        }
        if (turnSpeed < 0) {
            turnSpeed++;
        }
        if (turnSpeed > 5) {
            turnSpeed = 5;
        }
        if (turnSpeed < -5) {
            turnSpeed = -5;
        }
        if (turnSpeed > 0) {
            heading++;
        }
        if (turnSpeed < 0) {
            heading--;
        }
        // Masking keeps heading in 0..15, so turning past 15 wraps to 0 and below 0 wraps to 15.
        heading &= 0xf;
        // Key 8 pushes against the table direction by up to 8 units and key 2 along it by up to 4;
        // at heading 0, key 8 subtracts 8 from velX and key 2 adds 4.
        if (keyCode == 8) {
            velX -= cosTable[heading] << 2;
            velY -= sinTable[heading] << 2;
        }
        if (keyCode == 2) {
            velX += cosTable[heading] << 1;
            velY += sinTable[heading] << 1;
        }
        // Friction removes one unit per axis per frame, before the ±16 clamp.
        if (velX > 0) {
            velX--;
        }
        if (velX < 0) {
            velX++;
        }
        if (velY > 0) {
            velY--;
        }
        if (velY < 0) {
            velY++;
        }
        if (velX > 16) {
            velX = 16;
        }
        if (velX < -16) {
            velX = -16;
        }
        if (velY > 16) {
            velY = 16;
        }
        if (velY < -16) {
            velY = -16;
        }
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        // Velocity is in quarter pixels: velX 16 moves 4 pixels and velX 3 moves none.
        playerX += velX >> 2;
        playerY += velY >> 2;
        if (playerX < 0) {
            playerX = 0;
        }
        if (playerY < -5) {
            playerY = -5;
        }
        if (playerX > 212) {
            playerX = 212;
        }
        if (playerY > 215) {
            playerY = 215;
        }
        // Obstacle checks use a point 17 to the right of and 26 below (playerX, playerY) and a
        // diamond-shaped distance |dx| + 2|dy|. On contact, velocity is zeroed and the position
        // from before this frame's move is restored.
        if (levelIndex == 0) {
            // For playerX 200 and playerY 4 the point is (217, 30), giving dx -22, dy 0 and
            // distance 22, which is under 48 and blocks the move.
            int dx = playerX + 17 - 239;
            int dy = (playerY + 4 + 22) - 30;
            int dist = (dx < 0 ?
                    -dx :
                    dx) + 2 * (dy < 0 ?
                    -dy :
                    dy);
            if (dist < 48) {
                velX = 0;
                velY = 0;
                playerX = prevPlayerX;
                playerY = prevPlayerY;
            }
            // Also blocks the rectangle right of x 204 and above y 30, measured at the same point.
            if (playerX + 17 > 204 && playerY + 4 + 22 < 30) {
                velX = 0;
                velY = 0;
                playerX = prevPlayerX;
                playerY = prevPlayerY;
            }
        } else if (levelIndex == 2) {
            int dx = playerX + 17 - 23;
            int dy = (playerY + 4 + 22) - 57;
            int dist = (dx < 0 ?
                    -dx :
                    dx) + 2 * (dy < 0 ?
                    -dy :
                    dy);
            if (dist < 32) {
                velX = 0;
                velY = 0;
                playerX = prevPlayerX;
                playerY = prevPlayerY;
            }
            int dx2 = (playerX + 17) - 105;
            int dy2 = (playerY + 4 + 22) - 6;
            int dist2 = (dx2 < 0 ?
                    -dx2 :
                    dx2) + 2 * (dy2 < 0 ?
                    -dy2 :
                    dy2);
            if (dist2 < 56) {
                velX = 0;
                velY = 0;
                playerX = prevPlayerX;
                playerY = prevPlayerY;
            }
            if (playerX + 17 < 66 && playerY + 4 + 22 < 56) {
                velX = 0;
                velY = 0;
                playerX = prevPlayerX;
                playerY = prevPlayerY;
            }
        }
        // nextRandom() % 3 keeps the sign of its operand, so each step adds a value from -3 to 1
        // before the ±3 clamp.
        wobbleX += nextRandom() % 3 - 1;
        wobbleY += nextRandom() % 3 - 1;
        if (wobbleX > 3) {
            wobbleX = 3;
        }
        if (wobbleY > 3) {
            wobbleY = 3;
        }
        if (wobbleX < -3) {
            wobbleX = -3;
        }
        if (wobbleY < -3) {
            wobbleY = -3;
        }
        // Centres the view on the player, shifted 12 pixels and leading by half the velocity. With
        // a 128-pixel-wide screen, playerX 100 and velX 8, this is 100 - 64 + 12 + 4 = 52.
        viewX = (playerX - screenWidth / 2 + 12) + (velX >> 1);
        viewY = (playerY - screenHeight / 2 + 12) + (velY >> 1);
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > 240 - screenWidth) {
            viewX = 240 - screenWidth;
        }
        if (viewY > 240 - screenHeight) {
            viewY = 240 - screenHeight;
        }
        // While sprayFrame is above 1, the spray position eases toward the player by one eighth of
        // the gap per frame; from sprayX 0 toward playerX 80 it becomes 10, then 18.
        if (sprayFrame > 1) {
            sprayX = (sprayX * 7 + playerX) >> 3;
            sprayY = (sprayY * 7 + playerY) >> 3;
        }
        // flashTimer counts down to 1 and stays there while draining energy by one per frame; once
        // energy is 0, it drops to 0 and stops.
        if (flashTimer > 0) {
            if (flashTimer == 1) {
                if (energy > 0) {
                    energy--;
                } else {
                    flashTimer = 0;
                }
            } else {
                flashTimer--;
            }
        }
        // Spray phases: each level defines refill zones. Inside one, pressing 5 starts filling;
        // outside, filling stops and energy drains.
        if (phases[phaseIndex].repeating) {
            if (levelIndex == 0) {
                int dx1 = playerX + 17 - 203;
                int dy1 = (playerY + 4 + 22) - 47;
                int distSq1 = dx1 * dx1 + dy1 * dy1;
                int dx2 = playerX + 17 - 214;
                int dy2 = (playerY + 4 + 22) - 51;
                int distSq2 = dx2 * dx2 + dy2 * dy2;
                // Both refill points use squared distance under 64, meaning within 8 pixels of the
                // offset point.
                if (distSq1 < 64 || distSq2 < 64) {
                    if (keyCode == 5) {
                        filling = 1;
                        keyCode = -1;
                    }
                    // Filling first raises energy to 7, one per frame, and only then adds water,
                    // one per frame up to 37.
                    if (filling == 1) {
                        if (energy < 7) {
                            energy++;
                        } else {
                            water++;
                        }
                        if (water > 37) {
                            water = 37;
                        }
                    }
                } else {
                    filling = 0;
                    if (energy > 0) {
                        energy--;
                    }
                    // A 5 pressed between 8 and 12 pixels from a refill point is consumed here, so
                    // it neither fills nor sprays.
                    if (keyCode == 5 && (distSq1 < 144 || distSq2 < 144)) {
                        keyCode = -1;
                    }
                }
            } else if (levelIndex == 1) {
                int dx1 = playerX + 17 - 240;
                int dy1 = (playerY + 4 + 22) - 106;
                int dist1 = (dx1 < 0 ?
                        -dx1 :
                        dx1) + 2 * (dy1 < 0 ?
                        -dy1 :
                        dy1);
                int dx2 = playerX + 17;
                int dy2 = (playerY + 4 + 22) - 140;
                int dist2 = (dx2 < 0 ?
                        -dx2 :
                        dx2) + 2 * (dy2 < 0 ?
                        -dy2 :
                        dy2);
                int dx3 = playerX + 17 - 109;
                int dy3 = (playerY + 4 + 22) - 191;
                int dist3 = (dx3 < 0 ?
                        -dx3 :
                        dx3) + 2 * (dy3 < 0 ?
                        -dy3 :
                        dy3);
                // Level 1 refills inside three diamond zones or inside three rectangles in the
                // lower left, all measured at the offset point.
                if (dist1 < 128 || dist2 < 47 || dist3 < 42 || playerX + 17 < 43 && playerY + 4 + 22 > 142 || playerX + 17 < 124 && playerY + 4 + 22 > 188 || playerX + 17 < 201 && playerY + 4 + 22 > 226) {
                    if (keyCode == 5) {
                        filling = 1;
                        keyCode = -1;
                    }
                    if (filling == 1) {
                        if (energy < 7) {
                            energy++;
                        } else {
                            water++;
                        }
                        if (water > 37) {
                            water = 37;
                        }
                    }
                } else {
                    filling = 0;
                    if (energy > 0) {
                        energy--;
                    }
                }
            } else if (levelIndex == 2) {
                int dx = playerX + 17 - 240;
                int dy = (playerY + 4 + 22) - 240;
                int dist = (dx < 0 ?
                        -dx :
                        dx) + 2 * (dy < 0 ?
                        -dy :
                        dy);
                // Level 2 has a single zone: diamond distance under 140 from (240, 240).
                if (dist < 140) {
                    if (keyCode == 5) {
                        filling = 1;
                        keyCode = -1;
                    }
                    if (filling == 1) {
                        if (energy < 7) {
                            energy++;
                        } else {
                            water++;
                        }
                        if (water > 37) {
                            water = 37;
                        }
                    }
                } else {
                    filling = 0;
                    if (energy > 0) {
                        energy--;
                    }
                }
            }
            // A 5 that reaches here sprays only with more than 5 water. Each spray costs 9 and a
            // remainder under 2 is dropped, so a full 37 goes to 28, 19, 10 and then 0, four
            // sprays.
            if (keyCode == 5) {
                if (water > 5) {
                    if (vibrateOn) {
                        try {
                            DeviceControl.startVibra(30, 20L);
                        } catch (Exception ignored) {
                        }
                    }
                    water -= 9;
                    if (water < 2) {
                        water = 0;
                    }
                    int centerX = playerX + 17;
                    int centerY = (playerY + 4 + 12) + 10;
                    sprayFrame = 1;
                    sprayX = playerX;
                    sprayY = playerY;
                    // Each entity within 16 pixels of the spray point (squared distance under 256)
                    // that is not in stage 4 gets a transition entry at the same index in
                    // animatedEntities, starting at stage 3 with a 10-frame countdown.
                    for (int i = 0; i < entityCount; i++) {
                        int ex = entities[i].posX;
                        int ey = entities[i].posY;
                        if ((ex - centerX) * (ex - centerX) + (ey - centerY) * (ey - centerY) < 256 && entities[i].stage != 4) {
                            animatedEntities[i] = new Position(entities[i].posX, entities[i].posY);
                            animatedEntities[i].state = entities[i].state;
                            animatedEntities[i].stage = 3;
                            animatedEntities[i].energy = 10;
                            // stage was set to 3 just above, so the stage 3 branch runs, and with
                            // the next addition the copied state grows by 120. State 100 becomes
                            // 220 and stays at stage 3; 250 becomes 370, passes 340 and turns into
                            // stage 4 with a random state from -2 down to -65.
                            if (animatedEntities[i].stage == 0) {
                                animatedEntities[i].state += 80;
                            } else if (animatedEntities[i].stage == 1) {
                                animatedEntities[i].state -= 180;
                            } else if (animatedEntities[i].stage == 2) {
                                animatedEntities[i].state -= 150;
                            } else if (animatedEntities[i].stage == 3) {
                                animatedEntities[i].state += 40;
                            }
                            animatedEntities[i].stage = 3;
                            animatedEntities[i].state += 80;
                            if (animatedEntities[i].state > 340) {
                                animatedEntities[i].state = -2 - (nextRandom() & 0x3f);
                                animatedEntities[i].stage = 4;
                            }
                        }
                    }
                }
                keyCode = -1;
            }
            // Transition entries age one frame at a time, their state rising by one. After 10
            // frames the entry's state and stage are written back to the entity at the same index
            // and the entry is cleared; until then the entity keeps its old values.
            for (int i = 0; i < MAX_ENTITIES; i++) {
                if (animatedEntities[i] != null) {
                    animatedEntities[i].energy--;
                    animatedEntities[i].state++;
                    if (animatedEntities[i].energy <= 0) {
                        entities[i].state = animatedEntities[i].state;
                        entities[i].stage = animatedEntities[i].stage;
                        animatedEntities[i] = null;
                    }
                }
            }
        }
        // Pickup phases: pressing 5 rescues each person within about 13 pixels (squared distance
        // under 174) of the same point used for spraying.
        if (!phases[phaseIndex].repeating && keyCode == 5) {
            for (int i = 0; i < peopleCount; i++) {
                int centerX = playerX + 17;
                int centerY = (playerY + 4 + 12) + 10;
                short personX = people[i * 3];
                short personY = people[i * 3 + 1];
                if ((personX - centerX) * (personX - centerX) + (personY - centerY) * (personY - centerY) < 174) {
                    // People stay in the array after rescue, so moving x far off the map keeps the
                    // distance test from matching them again.
                    people[i * 3] = -2200;
                    rescuedCount++;
                    if (soundOn) {
                        sounds[2].play(1);
                    }
                    if (vibrateOn) {
                        try {
                            DeviceControl.startVibra(30, 20L);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            keyCode = -1;
        }
        // Level 0 entity simulation, every second frame: counts entities not in stage 4, then ages
        // each one. When an entity's energy countdown runs out, it moves to the next stage once
        // its state passes that stage's threshold, and from stages 1 to 3 it may spread a new
        // entity onto a nearby tile.
        if (levelIndex == 0) {
            if (blinkToggle == 1) {
                activeEntityCount = 0;
            }
            if (blinkToggle == 1) {
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i].stage != 4) {
                        activeEntityCount++;
                    }
                    entities[i].state++;
                    // Fewer entities make the countdown run faster, counting the post-decrement in
                    // the test below: with 20 entities energy drops 2 per tick, with 10 it drops
                    // 3, and with 4 it drops 4.
                    if (entityCount < 25) {
                        entities[i].energy--;
                    }
                    if (entityCount < 15) {
                        entities[i].energy--;
                    }
                    if (entityCount < 5) {
                        entities[i].energy--;
                    }
                    // The test uses the value before the decrement; whichever stage branch runs,
                    // energy is then reset to 12.
                    if (entities[i].energy-- <= 0) {
                        if (entities[i].stage == 0) {
                            // Thresholds on state are 140 for stages 0 and 1, 240 for stage 2 and
                            // 340 for stage 3; passing one resets state to 0 and moves to the next
                            // stage, with stage 4 being final.
                            if (entities[i].state > 140) {
                                entities[i].state = 0;
                                entities[i].stage = 1;
                            }
                        } else if (entities[i].stage == 1) {
                            if (entities[i].state > 140) {
                                entities[i].state = 0;
                                entities[i].stage = 2;
                            }
                            int rnd = nextRandom();
                            // Spread offset in tiles: (rnd & 7) - 3 - blinkPhase ranges over -3..4
                            // when blinkPhase is 0 and -4..3 when it is 1; the y offset does the
                            // same with bits 4 to 6.
                            int offsetX = (rnd & 7) - 3 - blinkPhase;
                            int offsetY = ((rnd & 0x70) >> 4) - 3 - blinkPhase;
                            // Tiles are 8 pixels, so pixel coordinates are shifted right by 3 here
                            // and left by 3 when a new entity is added.
                            int tileX = offsetX + (entities[i].posX >> 3);
                            int tileY = offsetY + (entities[i].posY >> 3);
                            // Only tiles with x in 2..29 and y in 2..23 are examined, and mapData
                            // is indexed as 30 tiles per row.
                            if (tileX > 1 && tileX < 30 && tileY > 1 && tileY < 24) {
                                // Negative values have 256 added so they compare as 0..255 against
                                // the five listed tile numbers.
                                int tile = renderer.mapData[tileX + 30 * tileY] >= 0 ?
                                        renderer.mapData[tileX + 30 * tileY] :
                                        256 + renderer.mapData[tileX + 30 * tileY];
                                if (tile == 27 || tile == 102 || tile == 152 || tile == 154 || tile == 204) {
                                    addEntity(tileX << 3, tileY << 3);
                                }
                            }
                        } else if (entities[i].stage == 2) {
                            if (entities[i].state > 240) {
                                entities[i].state = 0;
                                entities[i].stage = 3;
                            }
                            int rnd = nextRandom();
                            int offsetX = (rnd & 7) - 3 - blinkPhase;
                            int offsetY = ((rnd & 0x70) >> 4) - 3 - blinkPhase;
                            int tileX = offsetX + (entities[i].posX >> 3);
                            int tileY = offsetY + (entities[i].posY >> 3);
                            if (tileX > 1 && tileX < 30 && tileY > 1 && tileY < 24) {
                                int tile = renderer.mapData[tileX + 30 * tileY] >= 0 ?
                                        renderer.mapData[tileX + 30 * tileY] :
                                        256 + renderer.mapData[tileX + 30 * tileY];
                                if (tile == 27 || tile == 102 || tile == 152 || tile == 154 || tile == 204) {
                                    addEntity(tileX << 3, tileY << 3);
                                }
                            }
                        } else if (entities[i].stage == 3) {
                            if (entities[i].state > 340) {
                                entities[i].state = 0;
                                entities[i].stage = 4;
                            }
                            int rnd = nextRandom();
                            int offsetX = (rnd & 7) - 3 - blinkPhase;
                            int offsetY = ((rnd & 0x70) >> 4) - 3 - blinkPhase;
                            int tileX = offsetX + (entities[i].posX >> 3);
                            int tileY = offsetY + (entities[i].posY >> 3);
                            // Stage 3 entities spread only when the frame's parity equals a random
                            // bit.
                            if ((frameTick & 1) == (nextRandom() & 1) && tileX > 1 && tileX < 30 && tileY > 1 && tileY < 24) {
                                int tile = renderer.mapData[tileX + 30 * tileY] >= 0 ?
                                        renderer.mapData[tileX + 30 * tileY] :
                                        256 + renderer.mapData[tileX + 30 * tileY];
                                if (tile == 27 || tile == 102 || tile == 152 || tile == 154 || tile == 204) {
                                    addEntity(tileX << 3, tileY << 3);
                                }
                            }
                        }
                        entities[i].energy = 12;
                    }
                }
            }
        } else {
            // Other levels: entities advance through the same thresholds only during spray phases.
            // Their state rises only when the two low random bits equal 1, and they never spread.
            if (blinkToggle == 1) {
                activeEntityCount = 0;
            }
            if (blinkToggle == 1) {
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i].stage != 4) {
                        activeEntityCount++;
                    }
                    if (phases[phaseIndex].repeating) {
                        if ((nextRandom() & 3) == 1) {
                            entities[i].state++;
                        }
                        if (entities[i].energy-- <= 0) {
                            if (entities[i].stage == 0) {
                                if (entities[i].state > 140) {
                                    entities[i].state = 0;
                                    entities[i].stage = 1;
                                }
                            } else if (entities[i].stage == 1) {
                                if (entities[i].state > 140) {
                                    entities[i].state = 0;
                                    entities[i].stage = 2;
                                }
                            } else if (entities[i].stage == 2) {
                                if (entities[i].state > 240) {
                                    entities[i].state = 0;
                                    entities[i].stage = 3;
                                }
                            } else if (entities[i].stage == 3 && entities[i].state > 340) {
                                entities[i].state = 0;
                                entities[i].stage = 4;
                            }
                            entities[i].energy = 12;
                        }
                    }
                }
            }
        }
        // More than 86 entities switches to the game over screen in state 10.
        if (entityCount > 86) {
            state = 10;
        }
        // A spray phase finishes when no entity is outside stage 4, and a pickup phase when
        // everyone added has been rescued; advancePhase then sets up the next phase.
        if (phases[phaseIndex].repeating) {
            if (activeEntityCount == 0) {
                phaseIndex++;
                advancePhase();
            }
        } else if (peopleCount <= rescuedCount) {
            phaseIndex++;
            advancePhase();
        }
        // After the last phase, phaseIndex returns to 0 and paint shows the level time in state 8.
        if (phaseIndex >= phases.length) {
            phaseIndex = 0;
            keyCode = -1;
            state = 8;
        }
    }

    /**
     * Maps device key codes -1, -2, -3, -4, -6 and -7 onto the keys 2, 8, 4, 6, * and 5, so both
     * key sets drive the same logic, then stores digits as 0..9 in keyCode for paint and
     * updateGame.
     */
    public void keyPressed(int i) {
        if (i == -1) {
            i = KEY_NUM2;
        }
        if (i == -2) {
            i = KEY_NUM8;
        }
        if (i == -3) {
            i = KEY_NUM4;
        }
        if (i == -4) {
            i = KEY_NUM6;
        }
        if (i == -6) {
            i = KEY_STAR;
        }
        if (i == -7) {
            i = KEY_NUM5;
        }
        // * during play opens the pause menu; keyCode then becomes -1 below, since * is not a
        // digit.
        if (state == 7 && i == KEY_STAR) {
            state = 11;
        }
        // Any key on the intro stops the intro tune and opens the main menu without setting
        // keyCode.
        if (state == 0) {
            sounds[0].stop();
            state = 1;
        } else if (i >= KEY_NUM0 && i <= KEY_NUM9) {
            keyCode = i - KEY_NUM0;
        } else {
            keyCode = -1;
            // Non-digit keys on the main menu store 15, so the controls screen, which waits for
            // keyCode above 0, can be dismissed with them too.
            if (state == 1) {
                keyCode = 15;
            }
        }
    }

    /**
     * Releasing any key clears keyCode, so updateGame sees keys 2, 4, 6 and 8 only while they are
     * held.
     */
    public void keyReleased(int i) {
        keyCode = -1;
    }

    /**
     * Initialises the play fields, creates the renderer with the screen size and loads the sounds
     * before starting the game thread, so run starts with both in place.
     */
    public RockGameCanvas(rescue rock) {
        started = false;
        exitRequested = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        frameDelay = 0;
        vibrateOn = false;
        soundOn = true;
        inPauseMenu = false;
        turnSpeed = 0;
        viewX = 0;
        viewY = 0;
        playerX = 208;
        playerY = 146;
        velX = 0;
        velY = 0;
        wobbleX = 0;
        wobbleY = 0;
        frameTick = 0;
        blinkToggle = 0;
        blinkPhase = 0;
        timeLimit = 90;
        water = 0;
        energy = 10;
        maxEnergy = 10;
        entities = new Position[MAX_ENTITIES];
        entityCount = 0;
        activeEntityCount = 0;
        filling = 0;
        flashTimer = 20;
        // The first game level is 1; paint's state 5 sets it again at every new game.
        levelIndex = 1;
        state = 0;
        animatedEntities = new Position[MAX_ENTITIES];
        menuCursor = -1;
        endScreenTick = 0;
        // Three shorts per person for MAX_PEOPLE people.
        people = new short[120];
        sprayFrame = 0;
        sprayX = 0;
        sprayY = 0;
        resultTime = -1;
        seed = 0;
        midlet = rock;
        renderer = new SceneRenderer(this, screenWidth, screenHeight);
        loadSounds();
        levelStartTime = System.currentTimeMillis();
        gameThread = new Thread(this);
        started = true;
        gameThread.start();
        System.gc();
    }

    /**
     * Draws the screen for the current state and handles that state's input, reading and clearing
     * keyCode. The renderer holds this Graphics only during the call, and it is set back to null
     * at the end.
     */
    public void paint(Graphics graphics) {
        renderer.graphics = graphics;
        renderer.graphics.setColor(0, 0, 0);
        renderer.graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
        renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (state == 0) {
            // started is cleared when the intro tune starts, so it plays on the first intro frame
            // with sound on and not again.
            if (soundOn && started) {
                started = false;
                sounds[0].play(2);
            }
            renderer.drawIntro((int) (System.currentTimeMillis() - levelStartTime));
        } else if (state == 1) {
            renderer.drawPanel();
            // menuCursor starts at -1, which shows the controls screen before the menu; a key with
            // keyCode above 0 then selects entry 0.
            if (menuCursor < 0) {
                renderer.drawPanel();
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                renderer.graphics.drawString(GameText.controlMenuTitle, 25, 18, 20);
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                renderer.graphics.drawString(GameText.upKeyHelp, 35, 46, 20);
                renderer.graphics.drawString(GameText.downKeyHelp, 35, 61, 20);
                renderer.graphics.drawString(GameText.selectKeyHelp, 35, 76, 20);
                renderer.graphics.drawString(GameText.menuKeyHelp, 35, 91, 20);
                if (keyCode > 0) {
                    menuCursor = 0;
                    keyCode = -1;
                }
            } else {
                if (menuCursor == 0) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                renderer.graphics.drawString(GameText.startLabel, 30, 23, 20);
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuCursor == 1) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                if (soundOn) {
                    renderer.graphics.drawString(GameText.soundOnLabel, 30, 38, 20);
                } else {
                    renderer.graphics.drawString(GameText.soundOffLabel, 30, 38, 20);
                }
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuCursor == 2) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                if (vibrateOn) {
                    renderer.graphics.drawString(GameText.vibrationOnLabel, 30, 53, 20);
                } else {
                    renderer.graphics.drawString(GameText.vibrationOffLabel, 30, 53, 20);
                }
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuCursor == 3) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                renderer.graphics.drawString(GameText.bestTimesLabel, 30, 68, 20);
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuCursor == 4) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                renderer.graphics.drawString(GameText.controlsLabel, 30, 83, 20);
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuCursor == 5) {
                    renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                renderer.graphics.drawString(GameText.exitLabel, 30, 98, 20);
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                // The marker's y is 23 + 15 * menuCursor, matching the 15-pixel spacing of the
                // entries from y 23 to 98.
                renderer.graphics.drawString(">", 25, 17 + menuCursor * 15 + 6, 20);
            }
            // Clears the flag whenever this menu shows, so help and records return here.
            inPauseMenu = false;
            if (keyCode == 5) {
                keyCode = -1;
                switch (menuCursor) {
                    case 0:
                        // Starting a game goes through state 5, which selects level 1, then state
                        // 6 for the title and state 12 for loading in run.
                        state = 5;
                        renderer.lineas = null;
                        System.gc();
                        break;

                    default:
                        break;

                    case 1:
                        soundOn = !soundOn;
                        break;

                    case 2:
                        vibrateOn = !vibrateOn;
                        break;

                    case 3:
                        state = 3;
                        keyCode = -1;
                        break;

                    case 4:
                        state = 2;
                        keyCode = -1;
                        break;

                    case 5:
                        exitRequested = true;
                        break;
                }
            } else if (keyCode == 2) {
                // Keys 2 and 8 move the cursor up and down through entries 0..5, wrapping at both
                // ends.
                if (--menuCursor < 0) {
                    menuCursor = 5;
                }
                keyCode = -1;
            } else if (keyCode == 8) {
                if (++menuCursor > 5) {
                    menuCursor = 0;
                }
                keyCode = -1;
            }
        } else if (state == 11) {
            inPauseMenu = true;
            renderer.drawPanel();
            if (menuCursor == 0) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            renderer.graphics.drawString(GameText.continueLabel, 30, 23, 20);
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuCursor == 1) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            if (soundOn) {
                renderer.graphics.drawString(GameText.soundOnLabel, 30, 38, 20);
            } else {
                renderer.graphics.drawString(GameText.soundOffLabel, 30, 38, 20);
            }
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuCursor == 2) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            if (vibrateOn) {
                renderer.graphics.drawString(GameText.vibrationOnLabel, 30, 53, 20);
            } else {
                renderer.graphics.drawString(GameText.vibrationOffLabel, 30, 53, 20);
            }
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuCursor == 3) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            renderer.graphics.drawString(GameText.bestTimesLabel, 30, 68, 20);
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuCursor == 4) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            renderer.graphics.drawString(GameText.controlsLabel, 30, 83, 20);
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if (menuCursor == 5) {
                renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            }
            renderer.graphics.drawString(GameText.beginLabel, 30, 98, 20);
            renderer.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            renderer.graphics.drawString(">", 25, 17 + menuCursor * 15 + 6, 20);
            if (keyCode == 5) {
                keyCode = -1;
                switch (menuCursor) {
                    // Continue resumes play without a reset. levelStartTime is not touched in this
                    // menu, so time spent here counts toward the level time.
                    case 0:
                        inPauseMenu = false;
                        state = 7;
                        break;

                    default:
                        break;

                    case 1:
                        soundOn = !soundOn;
                        break;

                    case 2:
                        vibrateOn = !vibrateOn;
                        break;

                    case 3:
                        state = 3;
                        keyCode = -1;
                        break;

                    case 4:
                        state = 2;
                        keyCode = -1;
                        break;

                    // The last entry returns to the main menu; the level is reset only when a new
                    // game passes through state 12.
                    case 5:
                        state = 1;
                        keyCode = -1;
                        break;
                }
            } else if (keyCode == 2) {
                if (--menuCursor < 0) {
                    menuCursor = 5;
                }
                keyCode = -1;
            } else if (keyCode == 8) {
                if (++menuCursor > 5) {
                    menuCursor = 0;
                }
                keyCode = -1;
            }
        } else if (state == 2) {
            renderer.drawPanel();
            // Each page supplies at least five lines, drawn 18 pixels apart. Any key advances, and
            // after the last page the screen returns to the menu it came from.
            String strings[] = GameText.storyPages[helpPage];
            renderer.graphics.drawString(strings[0], 20, 25, 20);
            renderer.graphics.drawString(strings[1], 20, 43, 20);
            renderer.graphics.drawString(strings[2], 20, 61, 20);
            renderer.graphics.drawString(strings[3], 20, 79, 20);
            renderer.graphics.drawString(strings[4], 20, 97, 20);
            if (keyCode >= 0) {
                if (++helpPage >= GameText.storyPages.length) {
                    helpPage = 0;
                    if (inPauseMenu) {
                        state = 11;
                    } else {
                        state = 1;
                    }
                }
                keyCode = -1;
            }
        } else if (state == 3) {
            renderer.drawRecords();
            if (keyCode >= 0) {
                if (inPauseMenu) {
                    state = 11;
                } else {
                    state = 1;
                }
                keyCode = -1;
            }
        } else if (state == 5) {
            // Every new game begins at level 1. Levels then follow 1, 2, 0 through the modulo
            // below, and finishing level 0 leads to the credits.
            levelIndex = 1;
            state = 6;
        } else if (state == 6) {
            // Draws the level title once, starts the clock and hands over to run, which performs
            // the load in state 12 before its next repaint.
            renderer.drawLevelTitle();
            if (soundOn) {
                sounds[1].play(1);
            }
            levelStartTime = System.currentTimeMillis();
            lastTime = levelStartTime;
            state = 12;
        } else if (state == 8) {
            // resultTime below 0 marks the first frame of this screen. The level time in whole
            // seconds is fixed then, the end tune plays, keyCode is cleared, and frameDelay adds a
            // 500 ms pause before the next frame.
            if (resultTime < 0) {
                if (soundOn) {
                    sounds[4].play(1);
                }
                keyCode = -1;
                resultTime = (int) (System.currentTimeMillis() - levelStartTime) / 1000;
                levelStartTime = System.currentTimeMillis();
                renderer.drawTimeScreen(resultTime);
                frameDelay = 500;
            }
            renderer.drawTimeScreen(resultTime);
            levelStartTime = System.currentTimeMillis();
            lastTime = levelStartTime;
            if (keyCode >= 0) {
                // A time below this level's stored best goes to state 4, which records it;
                // otherwise play moves on. With the initial best of 599, a level finished in 75
                // seconds counts as a new best.
                if (resultTime < bestTimes[levelIndex]) {
                    state = 4;
                    keyCode = -1;
                } else {
                    resultTime = -1;
                    if (levelIndex == 0) {
                        state = 9;
                    } else {
                        levelIndex++;
                        levelIndex %= 3;
                        state = 6;
                    }
                    keyCode = -1;
                }
            }
        } else if (state == 4) {
            renderer.drawTimes(resultTime, bestTimes[levelIndex]);
            if (keyCode >= 0) {
                // Stores the new best and clears resultTime, so the next level's time screen
                // computes a fresh time.
                bestTimes[levelIndex] = resultTime;
                resultTime = -1;
                if (levelIndex == 0) {
                    state = 9;
                } else {
                    levelIndex++;
                    levelIndex %= 3;
                    state = 6;
                }
                keyCode = -1;
            }
        } else if (state == 9) {
            renderer.drawCredits(endScreenTick++);
            // Credits advance endScreenTick once per frame and end on any key or after 210 frames,
            // then show the records screen with the level index at 0.
            if (keyCode >= 0 || endScreenTick > 210) {
                endScreenTick = 0;
                levelIndex = 0;
                state = 3;
                keyCode = -1;
            }
        } else if (state == 10) {
            renderer.drawPanel();
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the text horizontally.
            renderer.graphics.drawString(GameText.gameOverTitle, screenWidth / 2, screenHeight / 2 - 16, 17);
            if (keyCode >= 0) {
                state = 1;
                keyCode = -1;
            }
        } else if (state == 7) {
            // The wobble is added only around drawGame and removed right after, so it shakes the
            // drawn position without affecting movement or collision checks in the next update.
            updateGame();
            playerX += wobbleX;
            playerY += wobbleY;
            renderer.drawGame();
            playerX -= wobbleX;
            playerY -= wobbleY;
            frameTick++;
        }
        renderer.graphics = null;
    }
}
