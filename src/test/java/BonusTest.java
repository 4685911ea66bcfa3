/*
 * Drives a new game through GameDriver into the bonus rounds and checks what the bonus brackets,
 * the in-game menu items and the endings do to the game's fields and to the statistics in record
 * store 1. toBonusRounds wins the qualifier on its first question. It gives the player two points,
 * locks the player's marker at the answer and sends the computer's target to the far end of the
 * scale. Each bonus question then needs placeBracket before choose, because choose expects the
 * in-game menu that placeBracket opens. stat reads big-endian numbers from the statistics record.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The bonus rounds, the in-game menu and the endings. */
public class BonusTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, FIRE = GameDriver.FIRE;

    /** A new game whose qualifier is won on the first question, up to the first bracket. */
    static void toBonusRounds() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        GameDriver.press(FIRE);
        GameDriver.waitFor("menuState", 2, 3000);
        GameDriver.press(FIRE);
        GameDriver.waitFor("menuState", 13, 3000);
        GameDriver.press(FIRE);
        GameDriver.waitFor("menuState", 8, 5000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitFor("state", 7, 30000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 10, 10000));
        // With choiceA already at 2, winning this one question gives the third point that ends the
        // qualifier.
        GameDriver.setField("choiceA", Integer.valueOf(2));
        // curTime is raised while the marker moves and set to 0 only after the lock and the
        // computer's target, the same order GameTest uses.
        GameDriver.setField("curTime", Integer.valueOf(100000));
        int answer = GameDriver.intField("xPos");
        // holdUntil stops once anchorOffsets[0] is at least the answer, so the locked marker is at
        // the answer or just past it.
        GameDriver.holdUntil(UP, (int[]) GameDriver.field("anchorOffsets"), 0, answer);
        GameDriver.press(FIRE);
        // The computer aims at the end of the scale away from the answer: for answer 70 it targets
        // 0, 70 off, so the player's marker is closer.
        GameDriver.setField("enemyDir", Integer.valueOf(answer > 50 ? 0 : 100));
        GameDriver.setField("curTime", Integer.valueOf(0));
        assertTrue(GameDriver.waitFor("state", 113, 30000));
        GameDriver.press(FIRE);
        assertTrue("bonus intro", GameDriver.waitFor("state", 31, 10000));
        GameDriver.press(FIRE);
        assertTrue("bracket", GameDriver.waitFor("state", 111, 5000));
    }

    /** Places the bracket so that it holds the answer (inside) or not, and opens the in-game menu. */
    static void placeBracket(boolean inside) throws Exception {
        int[] anchors = (int[]) GameDriver.field("anchorOffsets");
        int answer = GameDriver.intField("xPos");
        int width = GameDriver.intField("barWidth");
        // An inside bracket spans top-width to top, centred on the answer and clamped to
        // width..maxPos; for answer 40 and width 20 the top is 50, spanning 30..50. A bracket
        // meant to miss sits at the end of the scale away from the answer, so answer 70 with width
        // 20 gives 0..20.
        int top = inside ? Math.max(width, Math.min(answer + width / 2, GameDriver.intField("maxPos")))
                : (answer > 50 ? width : 100);
        // Each tap moves the bracket one step toward top. The 150-press cap ends the loop if top
        // cannot be reached, and the assertion below then fails.
        for (int presses = 0; anchors[0] != top && presses < 150; presses++) {
            GameDriver.tap(anchors[0] < top ? UP : DOWN);
        }
        // Checks that the bracket really holds, or misses, the answer, using the same
        // top-width..top span.
        assertEquals(inside, answer <= anchors[0] && answer >= anchors[0] - width);
        GameDriver.press(FIRE);
        assertTrue("in-game menu", GameDriver.waitFor("menuMode", 7, 3000));
    }

    /** Picks the in-game menu item with the code: 103 chart, 104 hint, 102 round info, 112 walk away, 109 answer. */
    static void choose(int code) throws Exception {
        Menu menu = (Menu) GameDriver.field("jackpotMenu");
        Field items = Menu.class.getDeclaredField("items");
        items.setAccessible(true);
        // The length of the menu's private items array caps the DOWN presses, so a code that is
        // not offered fails the assertion below instead of looping forever.
        for (int presses = ((String[]) items.get(menu)).length; menu.getSelectedCode() != code && presses > 0; presses--) {
            GameDriver.press(DOWN);
        }
        assertEquals(code, menu.getSelectedCode());
        GameDriver.press(FIRE);
    }

    /**
     * Reads length bytes from offset as one big-endian number. For bytes 0,0,0,100 at offset 12 it
     * returns 100. The & 255 stops a byte such as -56 from sign-extending; it adds 200 instead.
     */
    private static int stat(int offset, int length) {
        byte[] record = SpriteGameCanvas.readRecordStore(1);
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | record[offset + i] & 255;
        }
        return value;
    }

    @Test
    public void aBracketThatHoldsTheAnswerAdvancesOneThatMissesEndsTheGame() throws Exception {
        toBonusRounds();
        String question = (String) GameDriver.field("activeMessage");
        // A wait of 0 makes one check: the box must not yet show the question, so the round text
        // comes first.
        assertFalse("the round text first", GameDriver.messageShows(question, 0));
        assertTrue("then the question", GameDriver.messageShows(question, 8000));
        placeBracket(true);
        choose(109);
        // A bracket that holds the answer moves day from 6 to 7.
        assertTrue("next level", GameDriver.waitFor("day", 7, 30000));
        assertEquals(30, GameDriver.intField("scrollStep"));
        assertTrue(GameDriver.waitFor("state", 111, 15000));
        placeBracket(false);
        choose(109);
        assertTrue("lost", GameDriver.waitFor("state", 106, 30000));
        // stat(12, 4) reads bytes 12..15.
        assertEquals(100, stat(12, 4));             // a tenth of the level is kept
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 32, 5000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("menu", GameDriver.waitFor("mode", 0, 15000));
        assertEquals(100, stat(0, 4));              // total winnings
    }

    @Test
    public void walkingAwayKeepsThePreviousLevelAndTheLifelinesAreOfferedOnce() throws Exception {
        toBonusRounds();
        placeBracket(true);
        choose(103);                                 // the chart
        assertTrue(GameDriver.waitFor("menuMode", 4, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 0, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 7, 3000));
        choose(104);                                 // the hint
        assertTrue(GameDriver.waitFor("state", 104, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 111, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 7, 3000));
        // After the chart and the hint have been used, entries 4 and 6 of buttonHeld are false.
        boolean[] offered = (boolean[]) GameDriver.field("buttonHeld");
        assertFalse(offered[4]);
        assertFalse(offered[6]);
        // Code 102 opens message box mode 12; closing it must show the question again.
        choose(102);                                 // the round info, in the message box
        assertTrue(GameDriver.waitFor("menuMode", 12, 3000));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 0, 3000));
        assertTrue("the question again", GameDriver.messageShows((String) GameDriver.field("activeMessage"), 0));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 7, 3000));
        choose(112);                                 // walk away on day 6: asked first, and "no" goes back
        assertTrue(GameDriver.waitFor("menuMode", 8, 3000));
        // RIGHT_SOFT answers no: the menu closes and state stays at 111, the bracket.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("menuMode", 0, 3000));
        assertEquals(111, GameDriver.intField("state"));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuMode", 7, 3000));
        choose(112);
        assertTrue(GameDriver.waitFor("menuMode", 8, 3000));
        GameDriver.press(FIRE);
        assertTrue("walked away", GameDriver.waitFor("state", 112, 5000));
        // Walking away keeps 100, the same level value the losing test keeps. stat(18, 2) counts
        // one walk-away, and bytes 24..27 hold a time above zero.
        assertEquals(100, stat(12, 4));
        assertEquals(1, stat(18, 2));
        assertTrue("time played", stat(24, 4) > 0);
    }

    @Test
    public void fiveBracketsThatHoldTheAnswerWinTheJackpot() throws Exception {
        toBonusRounds();
        // Days 6 to 9 give four advancing brackets, and the one after the loop is the fifth.
        for (int day = 6; day < 10; day++) {
            placeBracket(true);
            choose(109);
            assertTrue("day " + (day + 1), GameDriver.waitFor("day", day + 1, 30000));
            assertTrue(GameDriver.waitFor("state", 111, 15000));
        }
        assertEquals(0, GameDriver.intField("barWidth"));   // the exact answer, on the zoomed scale
        placeBracket(true);
        choose(109);
        assertTrue("jackpot", GameDriver.waitFor("state", 105, 30000));
        // Bytes 16..17 count one jackpot, and the jackpot amount goes to both total winnings and
        // best win.
        assertEquals(1, stat(16, 2));
        assertEquals(10000000, stat(0, 4));
        assertEquals(10000000, stat(34, 4));               // best win
    }
}
