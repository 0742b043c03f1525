/*
 * Plays Mission 1 through the Phone helper's keys and truck placement, checking the game's fields
 * at each step: driving and the view, rescues, filling the tank and spraying fires, the sound and
 * vibration switches, the pause menu, and the mission's end with its best time. Each test starts a
 * fresh MIDlet and ends it afterwards, while the vibra stub's static fields stay for the whole
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mission 1's play: driving, rescues, the fire, the switches, the pause menu and the mission's end (J4, J5, J8-J10, J12, J13). */
public class PlayTest {
    Phone phone;
    RockGameCanvas game;

    @Before
    public void start() throws Exception {
        // The stub's static field keeps the last request across tests, so it is cleared before
        // each start; the rescue test relies on it staying 0 while vibration is off.
        DeviceControl.vibraDuration = 0;
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** The index of a fire still burning. */
    int burning() {
        // Stage 4 is a fire put out: the fire phase ends with every entity at stage 4.
        for (int i = 0; i < game.entityCount; i++) {
            if (game.entities[i].stage != 4) {
                return i;
            }
        }
        throw new AssertionError("no fire burns");
    }

    @Test
    public void startLoadsMission1AndTheTruckDrivesWithTheViewAndClock() {
        phone.startMission1();
        assertTrue(game.sounds[1].playing);
        assertTrue(game.renderer.imagenesCargadas);
        assertEquals(200, game.renderer.tilesImage.getWidth());
        assertSame(game.renderer.mapData, game.renderer.tileMap.mapData);
        assertSame(GameText.mission1Briefing, game.renderer.lineas);

        int x = game.playerX, y = game.playerY, viewX = game.viewX;
        phone.hold('2', 30);
        // Holding 2 for 30 frames moves the truck up and to the left, and the view follows left.
        assertTrue(game.playerX < x && game.playerY < y);
        assertTrue(game.viewX < viewX);
        x = game.playerX;
        phone.hold('8', 30);
        assertTrue(game.playerX > x + 10);  // backs from where 2 left it
        int heading = game.heading;
        phone.hold('4', 3);
        assertNotEquals(heading, game.heading);

        phone.waitFor("the clock", () -> game.elapsedSeconds >= 1);
        phone.waitFor("the briefing's second line", () -> game.renderer.linea == 1);
    }

    @Test
    public void fiveBesideAPersonTakesThemAboardUntilThePhaseEnds() {
        phone.startMission1();
        // People are kept three ints each, x then y, so 0 and 1 are the first person's point.
        phone.fiveAt(game.people[0], game.people[1]);
        assertTrue(game.rescuedCount > 0);  // with any other person in reach
        // -2200 marks a person taken aboard; rescueAll skips such entries.
        assertEquals(-2200, game.people[0]);
        assertTrue(game.sounds[2].playing);
        // Vibration starts off, so a rescue leaves the vibra untouched.
        assertEquals(0, DeviceControl.vibraDuration);

        phone.rescueAll();
        assertEquals(1, game.phaseIndex);
        assertTrue(game.sounds[3].playing);
        assertSame(GameText.mission2Briefing, game.renderer.lineas);
    }

    @Test
    public void fiveWithNoPersonInReachRescuesNobody() {
        phone.startMission1();
        phone.at(229, 241);
        for (int i = 0; i < game.peopleCount; i++) {
            int dx = game.people[i * 3] - 229, dy = game.people[i * 3 + 1] - 241;
            // A squared distance over 400 puts each person more than 20 pixels from the hose
            // point.
            assertTrue(dx * dx + dy * dy > 400);
        }
        phone.tap('5');
        assertEquals(0, game.rescuedCount);
    }

    @Test
    public void waterFillsTheTankAndSpraysPutOutTheFires() {
        phone.startMission1();
        phone.rescueAll();
        assertTrue(game.phases[game.phaseIndex].repeating);
        // The tank starts empty in the fire phase, so it must be filled before any spray.
        assertEquals(0, game.water);
        phone.fill();
        assertEquals(37, game.water);

        int fire = burning();
        phone.fiveAt(game.entities[fire].posX, game.entities[fire].posY);
        // One spray takes 9 of the full 37 units.
        assertEquals(28, game.water);
        // A fire's animation slot clears when the spray takes hold, leaving that fire at stage 3.
        phone.waitFor("the spray to take hold", () -> game.animatedEntities[fire] == null);
        assertEquals(3, game.entities[fire].stage);

        phone.putOutFires();
        assertEquals(2, game.phaseIndex);
        for (int i = 0; i < game.entityCount; i++) {
            assertEquals(4, game.entities[i].stage);
        }
    }

    @Test
    public void aSprayWithTooLittleWaterPutsOutNothing() {
        phone.startMission1();
        phone.rescueAll();
        int fire = burning();
        // With the tank still at 0 after the rescues, pressing 5 starts no spray: no slot fills
        // and the spray frame stays 0.
        phone.fiveAt(game.entities[fire].posX, game.entities[fire].posY);
        for (int i = 0; i < game.entityCount; i++) {
            assertNull(game.animatedEntities[i]);
        }
        assertEquals(0, game.sprayFrame);
    }

    @Test
    public void soundOffSilencesTheTunes() {
        phone.toMenu();
        phone.select(1);
        assertFalse(game.soundOn);
        phone.select(0);
        phone.waitFor("play", () -> game.state == 7);
        phone.rescueAll();
        for (int i = 0; i < game.sounds.length; i++) {
            // A slot may hold no tune at all, so null counts as silent.
            assertTrue(game.sounds[i] == null || !game.sounds[i].playing);
        }
        // The pause menu's item 1 switches sound back on, as the main menu's does.
        phone.tap('*');
        phone.select(1);
        assertTrue(game.soundOn);
    }

    @Test
    public void vibrationOnRunsTheVibraAtARescue() {
        phone.toMenu();
        phone.select(2);
        assertTrue(game.vibrateOn);
        phone.select(0);
        phone.waitFor("play", () -> game.state == 7);
        phone.fiveAt(game.people[0], game.people[1]);
        // A rescue with vibration on asks for a 20 ms vibra.
        assertEquals(20, DeviceControl.vibraDuration);
    }

    @Test
    public void pauseMenuContinuesShowsControlsAndBestTimesAndBeginsAgain() {
        phone.startMission1();
        phone.tap('*');
        assertEquals(11, game.state);
        phone.select(0);
        assertEquals(7, game.state);

        phone.tap('*');
        phone.select(4);
        for (int page = 0; page < 4; page++) {
            assertEquals(2, game.state);
            phone.tap('1');
        }
        assertEquals(11, game.state);
        phone.select(3);
        assertEquals(3, game.state);
        phone.tap('1');
        // Best Times opened from the pause menu returns to state 11 instead of the main menu at
        // state 1.
        assertEquals(11, game.state);  // back to the paused game, not the main menu
        phone.select(5);
        assertEquals(1, game.state);
    }

    @Test
    public void missionCompleteKeepsABetterTimeAsBestThenMission2Starts() {
        phone.startMission1();
        phone.playMission();
        // State 8 is Mission Completed; a time that beats the best then shows state 4 before the
        // next mission.
        assertEquals(8, game.state);
        int time = game.resultTime;
        phone.tap('1');
        assertEquals(4, game.state);
        phone.tap('1');
        // Mission 1's best time is kept at index 1, its levelIndex.
        assertEquals(time, game.bestTimes[1]);
        phone.waitFor("Mission 2 play", () -> game.state == 7);
        assertEquals(2, game.levelIndex);
    }

    @Test
    public void aTimeThatDoesNotBeatTheBestKeepsItAndSkipsBestTime() {
        phone.startMission1();
        // A best of 0 seconds cannot be beaten, so the Best Time screen is skipped and the 0
        // stays.
        game.bestTimes[1] = 0;
        phone.playMission();
        phone.tap('1');
        assertNotEquals(4, game.state);
        assertEquals(0, game.bestTimes[1]);
        phone.waitFor("Mission 2 play", () -> game.state == 7);
        assertEquals(2, game.levelIndex);
    }
}
