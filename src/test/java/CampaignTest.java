import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The missions in their order, Mission 3's fire and blocked areas, and the credits (J11, J13, J14). */
public class CampaignTest {
    Phone phone;
    RockGameCanvas game;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        game = phone.game;
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** From "Mission Completed" past "Best Time!" to the next mission's play. */
    void next(int levelIndex) {
        phone.tap('1');
        assertEquals(4, game.state);
        phone.tap('1');
        phone.waitFor("the next mission's play", () -> game.state == 7);
        assertEquals(levelIndex, game.levelIndex);
    }

    /**
     * Missions run at levelIndex 1, 2, then 0, so Mission 3 comes after next(2) and next(0).
     */
    void toMission3() {
        phone.startMission1();
        phone.playMission();
        next(2);
        phone.playMission();
        next(0);
    }

    @Test
    public void missionsFollowOneTwoThreeThenTheCreditsThenBestTimes() {
        toMission3();
        phone.tap('*');
        phone.select(0);  // paused and continued: Best Times after the credits must still return to the main menu
        phone.playMission();
        phone.tap('1');
        phone.tap('1');
        assertEquals(9, game.state);
        phone.waitFor("the credits to end", () -> game.state != 9);
        assertEquals(3, game.state);
        for (int i = 0; i < 3; i++) {
            assertTrue(game.bestTimes[i] < 599);
        }
        phone.tap('1');
        assertEquals(1, game.state);
    }

    @Test
    public void mission3FireSpreadsOverTheFlammableTilesUntilTheGameEnds() {
        toMission3();
        // Nothing sprays here, so the fire keeps spreading until state 10.
        phone.waitFor("the end of the game", () -> game.state == 10);
        assertTrue(game.entityCount > 86);
        for (int i = 2; i < game.entityCount; i++) {
            Position fire = game.entities[i];
            // Tiles are 8 pixels and 30 to a row: a fire at (100, 50) reads tile 12 + 30 * 6 =
            // 192.
            assertEquals(27, game.renderer.mapData[(fire.posX >> 3) + 30 * (fire.posY >> 3)]);
        }
        phone.tap('1');
        assertEquals(1, game.state);
    }

    @Test
    public void mission3StopsTheTruckAtItsBlockedAreas() {
        toMission3();
        phone.at(190, 21);
        phone.hold('8', 40);  // backs to the right and down, into the area round (239, 30)
        int x = game.playerX + 17, y = game.playerY + 26;
        assertTrue(x > 190 && x <= 204);  // it moved, and stopped at the area's edge
        assertTrue(Math.abs(x - 239) + 2 * Math.abs(y - 30) >= 48);
    }
}
