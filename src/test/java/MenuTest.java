/*
 * Drives the MIDlet from a fresh start through the intro, the Control Menu help and the main menu
 * with single key taps, then checks the game's state number, menu cursor, help page and best times
 * after each. Each test starts its own phone, so a test that fails before starting leaves nothing
 * to stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The start, the intro and the main menu's screens (J1, J2, J3, J6, J7). */
public class MenuTest {
    Phone phone;
    RockGameCanvas game;

    /**
     * Not a JUnit hook: each test calls it first, which is why stop checks for a phone that was
     * never made.
     */
    void start() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startPlaysTheIntroTuneUntilAKeyShowsTheControlMenuHelp() throws Exception {
        start();
        // a fresh record store holds no saved record: the defaults stand
        assertTrue(game.soundOn);
        assertFalse(game.vibrateOn);
        assertArrayEquals(new int[] {599, 599, 599}, game.bestTimes);
        assertEquals(0, game.state);
        phone.waitFor("the intro tune", () -> game.sounds[0].playing);

        phone.tap('7');
        assertEquals(1, game.state);
        // A cursor of -1 marks the help shown before the menu; the next key gives the menu with
        // the cursor at 0.
        assertEquals(-1, game.menuCursor);
        assertFalse(game.sounds[0].playing);
    }

    @Test
    public void introEndsByItselfAfter23Seconds() throws Exception {
        start();
        long started = System.currentTimeMillis();
        phone.waitFor("the Control Menu help", () -> game.state == 1);
        assertTrue(System.currentTimeMillis() - started > 22000);
        assertEquals(-1, game.menuCursor);
    }

    @Test
    public void aKeyOnTheHelpOpensTheMainMenu() throws Exception {
        start();
        phone.tap('1');
        phone.tap('9');
        assertEquals(1, game.state);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void menuCursorWrapsAtBothEndsAndFiveSelects() throws Exception {
        start();
        phone.toMenu();
        // From Start (0), 2 wraps up to the last item, 5, and 8 then wraps back to 0.
        phone.tap('2');
        assertEquals(5, game.menuCursor);
        phone.tap('8');
        assertEquals(0, game.menuCursor);
        phone.tap('8');
        phone.tap('8');
        phone.tap('8');
        // Three presses of 8 from 0 land on Best Times (3), which 5 opens as state 3.
        assertEquals(3, game.menuCursor);
        phone.tap('5');
        assertEquals(3, game.state);
    }

    @Test
    public void bestTimesShowsEachMissionAsMinutesAndSecondsThenAKeyReturns() throws Exception {
        start();
        phone.toMenu();
        phone.select(3);
        assertEquals(3, game.state);
        for (int i = 0; i < 3; i++) {
            // The default 599 seconds reads as 9 minutes and 59 seconds; 125 seconds is 2 minutes
            // and 5 seconds.
            assertEquals("09:59", game.renderer.formatTime(game.bestTimes[i]));
        }
        assertEquals("02:05", game.renderer.formatTime(125));
        phone.tap('1');
        assertEquals(1, game.state);
    }

    @Test
    public void controlsShowsFourPagesThenReturnsToTheMainMenu() throws Exception {
        start();
        phone.toMenu();
        phone.select(4);
        // Each tap of 1 turns one page; after the fourth the menu returns and the page resets to
        // 0.
        for (int page = 0; page < 4; page++) {
            assertEquals(2, game.state);
            assertEquals(page, game.helpPage);
            phone.tap('1');
        }
        assertEquals(1, game.state);
        assertEquals(0, game.helpPage);
    }
}
