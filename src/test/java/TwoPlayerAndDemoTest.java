/*
 * Plays games through GameDriver, reading and setting the game's fields by name. turn() waits for
 * the hand-over state, checks whose turn it is, moves that player's anchor to a value and locks
 * it. The two-player test creates both contestants, lets player 1 guess far from the answer and
 * player 2 exactly on it, then checks the reveal and the winner screen. play() walks the menu into
 * a game, and the demo test checks that only the demo build ends a game once its shortened
 * duration has passed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Two players taking turns, and the end of a demo game. */
public class TwoPlayerAndDemoTest {
    private static final int UP = GameDriver.UP, FIRE = GameDriver.FIRE;

    /** The player whose turn it is moves up to the value and locks it. */
    private static void turn(int player, int value) throws Exception {
        assertTrue("turn handed over", GameDriver.waitFor("state", 107, 15000));
        // At hand-over (state 107) the difficulty field holds the index of the player about to
        // move, 0 or 1.
        assertEquals(player, GameDriver.intField("difficulty"));
        assertFalse("OK caption", "".equals(GameDriver.field("leftCaption")));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 10, 3000));
        GameDriver.holdUntil(UP, (int[]) GameDriver.field("anchorOffsets"), player, value);
        GameDriver.press(FIRE);
    }

    @Test
    public void twoPlayersAlternateAndTheCloserOneWins() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        GameDriver.press(FIRE);                      // Play
        GameDriver.waitFor("menuState", 2, 3000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(FIRE);                      // two players
        assertTrue("create contestants first", GameDriver.waitFor("menuState", 13, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuState", 8, 5000));
        GameDriver.press(GameDriver.LEFT_SOFT);      // first contestant
        assertTrue(GameDriver.waitFor("difficulty", 1, 5000));
        GameDriver.press(GameDriver.LEFT_SOFT);      // second contestant
        assertNotNull(SpriteGameCanvas.readRecordStore(3));
        assertNotNull(SpriteGameCanvas.readRecordStore(4));
        assertTrue(GameDriver.waitFor("state", 7, 30000));
        assertEquals(3, GameDriver.intField("gameType"));
        GameDriver.press(FIRE);

        // choiceB is set directly by reflection before the first hand-over; after the reveal it is
        // expected to read 3.
        GameDriver.setField("choiceB", Integer.valueOf(2));
        assertTrue(GameDriver.waitFor("state", 107, 15000));
        int answer = GameDriver.intField("xPos");
        // Player 1 aims at the far end: answer 30 sends them to 90 and answer 70 to 10, so they
        // miss by at least 40, while player 2 aims at the answer itself and has to win.
        turn(0, answer > 50 ? 10 : 90);
        // leftX2 is sampled as soon as player 1 has locked, so the check after the reveal shows
        // that player 2's turn left player 1's box where it was.
        int firstMarkerY = GameDriver.intField("leftX2");
        turn(1, answer);
        assertTrue("answer revealed", GameDriver.waitFor("state", 113, 30000));
        assertEquals("player 1's box stays at the guess", firstMarkerY, GameDriver.intField("leftX2"));
        assertEquals(3, GameDriver.intField("choiceB"));
        GameDriver.press(FIRE);
        assertTrue("winner", GameDriver.waitFor("state", 108, 10000));
        GameDriver.press(FIRE);
        assertTrue("menu", GameDriver.waitFor("mode", 0, 15000));
    }

    /** Into a game from the menu; in a demo build Play shows the timer box first. */
    private static void play(boolean demo) throws Exception {
        // Presses DOWN until the highlighted entry's action byte is 2, giving up after 10 presses
        // so that a menu without that entry cannot loop forever.
        for (int i = 0; ((byte[]) GameDriver.field("actionTable"))[GameDriver.intField("cursorPos")] != 2 && i < 10; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(FIRE);
        if (demo) {
            assertTrue("timer box", GameDriver.waitFor("menuState", 35, 3000));
            GameDriver.press(FIRE);
        } else {
            // A full build goes straight to menuState 2, where FIRE takes the first option, the
            // same path the two-player test follows for one player.
            GameDriver.waitFor("menuState", 2, 3000);
            GameDriver.press(FIRE);
        }
        assertTrue(GameDriver.waitFor("menuState", 13, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuState", 8, 5000));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitFor("state", 7, 30000));
    }

    @Test
    public void aDemoGameEndsAfterItsDurationAndAFullOneDoesNot() throws Exception {
        GameDriver.firstStartToMenu("demo.jad");
        assertTrue(AppConfig.demoEnabled);
        assertEquals(60, AppConfig.demoDuration);
        // The demo length is shortened after the configuration has been loaded, so the demo ends
        // within the 10-second wait below.
        AppConfig.demoDuration = 4;
        play(true);
        assertTrue("demo over", GameDriver.waitFor("state", 36, 10000));
        assertFalse("the right key has its own caption", GameDriver.field("rightCaption").equals(GameDriver.field("leftCaption")));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("menu", GameDriver.waitFor("mode", 0, 15000));

        GameDriver.firstStartToMenu("app.jad");
        assertFalse(AppConfig.demoEnabled);
        AppConfig.demoDuration = 4;
        play(false);
        // This waits longer than the demo run needed to end, so a state other than 36 shows that
        // the full build ignores demoDuration.
        Thread.sleep(6000);
        assertTrue(GameDriver.intField("state") != 36);
    }
}
