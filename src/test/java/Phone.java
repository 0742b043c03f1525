import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the rescue MIDlet in MicroEmulator's headless host and plays it through its keys, as a player does. */
class Phone {
    static {
        try {
            // MicroEmulator keeps its files (and a file record store) under user.home: give the tests their own
            File home = Files.createTempDirectory("rescue-home").toFile();
            System.setProperty("user.home", home.getPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the water of Missions 3, 1 and 2 (levelIndex 0, 1, 2), as points the truck's hose reaches
    static final int[][] WATER = {{203, 47}, {229, 106}, {229, 241}};

    rescue midlet;
    RockGameCanvas game;

    /** Starts the MIDlet as the host does; the record store is a fresh one in memory unless args say otherwise. */
    static Phone start(String... args) throws Exception {
        // start("--rms", "file") gives {"--usesystemclassloader", "--rms", "file", "rescue"}.
        String[] all = new String[args.length + 2];
        // With the system loader the MIDlet's classes are the tests' own, so the cast below and
        // the field reads work.
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        all[all.length - 1] = "rescue";
        Headless.main(all);
        Phone p = new Phone();
        p.midlet = (rescue) MIDletBridge.getCurrentMIDlet();
        p.game = p.midlet.canvas;
        p.waitFor("the settings read and the canvas shown", () -> p.midlet.display.getCurrent() == p.game);
        return p;
    }

    /**
     * Ends the game loop, as the host would end the MIDlet's thread, and the MIDlet: else the next start
     * would end it, and it would save its settings into that start's record store.
     */
    void stop() {
        game.gameThread = null;
        midlet.destroyApp(true);
    }

    void waitFor(String what, BooleanSupplier done) {
        // Every wait fails after 30 seconds, polling once a millisecond.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + game.state + ")");
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key ('0'..'9', '*') until the game has read it, then lets it go. */
    void tap(char key) {
        int state = game.state;
        game.keyPressed(key);
        // Waits for the read; a state change counts as read as well.
        waitFor("key " + key + " read", () -> game.keyCode == -1 || game.state != state);
        game.keyReleased(key);
    }

    /** Holds a key during play for some frames. */
    void hold(char key, int frames) {
        game.keyPressed(key);
        this.frames(frames);
        game.keyReleased(key);
    }

    void frames(int n) {
        int end = game.frameTick + n;
        // Ends early once play (state 7) stops, so a hold never outlasts the mission.
        waitFor(n + " frames", () -> game.frameTick >= end || game.state != 7);
    }

    /** From the intro to the main menu, the cursor on Start. */
    void toMenu() {
        tap('1');
        tap('1');
        assertEquals(0, game.menuCursor);
    }

    /** Moves the main or pause menu's cursor to an item and selects it. */
    void select(int item) {
        // The item must be one the cursor reaches (0 to 5 here), else this loops for ever; 8 moves
        // down and wraps.
        while (game.menuCursor != item) {
            tap('8');
        }
        tap('5');
    }

    /** Selects Start on the main menu and waits for Mission 1's play. */
    void startMission1() {
        toMenu();
        select(0);
        waitFor("Mission 1 play", () -> game.state == 7);
        assertEquals(1, game.levelIndex);
    }

    /** Puts the truck where its hose reaches the point (x, y), again if the game loop's own move overwrote it. */
    void at(int x, int y) {
        // Hose point minus (17, 26), clamped to x 0..212 and y -5..215: (229, 241) gives (212,
        // 215).
        int px = Math.max(0, Math.min(212, x - 17)), py = Math.max(-5, Math.min(215, y - 26));
        do {
            game.playerX = px;
            game.playerY = py;
            frames(1);
        } while (Math.abs(game.playerX - px) > 3 || Math.abs(game.playerY - py) > 3);  // 3: the truck's wobble
    }

    /** Puts the truck there and presses 5, unless the phase ended meanwhile: 5 would then pass the next screen. */
    void fiveAt(int x, int y) {
        int phase = game.phaseIndex;
        at(x, y);
        if (game.state == 7 && game.phaseIndex == phase) {
            tap('5');
        }
    }

    /** Takes each person of this rescue phase aboard. */
    void rescueAll() {
        int phase = game.phaseIndex;
        for (int i = 0; game.phaseIndex == phase && i < game.peopleCount; i++) {
            // -2200 in x marks a person already aboard; each person takes three ints.
            if (game.people[i * 3] != -2200) {
                int aboard = game.rescuedCount;
                fiveAt(game.people[i * 3], game.people[i * 3 + 1]);
                // The last rescue may end the phase before rescuedCount is seen to rise.
                assertTrue("person " + i + " taken aboard", game.rescuedCount > aboard || game.phaseIndex != phase);
            }
        }
        waitFor("the next phase", () -> game.phaseIndex != phase || game.state != 7);
    }

    /** Fills the tank at the mission's water. */
    void fill() {
        waitFor("the start's flash to run out", () -> game.flashTimer == 0);
        int[] water = WATER[game.levelIndex];
        int phase = game.phaseIndex;
        fiveAt(water[0], water[1]);
        // 37 is a full tank; a spray takes 9 of it (37 to 28).
        waitFor("a full tank", () -> game.water == 37 || game.phaseIndex != phase || game.state != 7);
    }

    /** Sprays where the most burning fires are, filling the tank when it runs low, until this fire phase ends. */
    void putOutFires() {
        int phase = game.phaseIndex;
        while (game.state == 7 && game.phaseIndex == phase) {
            if (game.water <= 5) {
                fill();
            }
            int bestX = 0, bestY = 0, most = 0;
            // These bounds are what at() can reach: 17 + 212 = 229, 21 - 26 = -5, 241 - 26 = 215.
            for (int x = 17; x <= 229; x += 4) {  // where the hose reaches
                for (int y = 21; y <= 241; y += 4) {
                    int burning = 0;
                    for (int i = 0; i < game.entityCount; i++) {
                        Position fire = game.entities[i];  // null for a moment while the game adds it
                        // Stage 4 is a fire put out, so it adds nothing.
                        if (fire == null || fire.stage == 4) {
                            continue;
                        }
                        int dx = fire.posX - x, dy = fire.posY - y;
                        // Counts fires within 16 pixels (256 = 16 * 16).
                        if (dx * dx + dy * dy < 256) {
                            burning += fire.stage == 0 ? 1 : 3;  // a young fire does not spread yet
                        }
                    }
                    if (burning > most) {
                        most = burning;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
            if (most > 0) {
                fiveAt(bestX, bestY);
            }
            frames(11);  // a spray takes hold of the fires after 10 frames
        }
    }

    /** Plays the mission on screen through its phases to "Mission Completed". */
    void playMission() {
        while (game.state == 7) {
            int phase = game.phaseIndex;  // for a moment one past the last, as the mission ends
            // Spins without sleeping until the state leaves 7.
            if (phase == game.phases.length) {
                continue;
            }
            if (game.phases[phase].repeating) {
                putOutFires();
            } else {
                rescueAll();
            }
        }
        // resultTime is read only once it is set (0 or more).
        waitFor("the mission's time", () -> game.resultTime >= 0);
    }
}
