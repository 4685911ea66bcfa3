/*
 * Tries each main-menu job with the keys a user would press after a fresh first start. It checks
 * the record stores and the GameScreen fields that each job changes. select turns the wheel down
 * until the command under cursorPos in actionTable matches. Several tests write record stores
 * directly with writeRecordStore before a job, then read them back to see what the job kept,
 * cleared or created.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The main menu's jobs, tried as a user does, and the rules they rest on. */
public class MenuTest {
    private static final int FIRE = GameDriver.FIRE, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;

    /** Turns the menu wheel to the item with the command and selects it. */
    static void select(int command) throws Exception {
        // The assertion stops the search after 12 presses, so a command that is not in the menu
        // fails instead of looping forever.
        for (int i = 0; ((byte[]) GameDriver.field("actionTable"))[GameDriver.intField("cursorPos")] != command; i++) {
            assertTrue("no item " + command, i < 12);
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(FIRE);
    }

    /**
     * Joins the labels2 array into one string so a test can search the dialog's text with
     * contains.
     */
    private static String dialogText() throws Exception {
        return Arrays.toString((String[]) GameDriver.field("labels2"));
    }

    @Test
    public void optionsSwitchTheSoundChangeTheLanguageAndResetTheData() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        select(1);
        assertTrue("options", GameDriver.waitFor("menuState", 1, 3000));
        // Sound starts switched on after a first start, and command 0 toggles it and shows text 47
        // in the dialog.
        assertTrue((Boolean) GameDriver.field("soundEnabled2"));
        select(0);
        assertFalse((Boolean) GameDriver.field("soundEnabled2"));
        assertTrue(dialogText().contains(GameScreen.instance.getName(47)));

        select(3);
        assertTrue("languages", GameDriver.waitFor("menuState", 3, 3000));
        // DOWN then FIRE picks the second language, which is stored as 1 in byte 0 of record store
        // 10 and in menuIndex.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("menuState", 1, 3000));
        assertEquals(1, SpriteGameCanvas.readRecordStore(10)[0]);
        assertEquals(1, GameDriver.intField("menuIndex"));

        // The contestant (2), saved game (9) and statistics (1) stores are filled first so that
        // the reset can be seen clearing each of them. Byte 3 of the statistics set to 100 makes
        // the big-endian total at bytes 0..3 equal 100.
        SpriteGameCanvas.writeRecordStore(2, new byte[11]);
        SpriteGameCanvas.writeRecordStore(9, new byte[24]);
        byte[] stats = new byte[38];
        stats[3] = 100;
        SpriteGameCanvas.writeRecordStore(1, stats);
        select(17);
        assertTrue("reset confirmation", GameDriver.waitFor("menuState", 17, 3000));
        // LEFT_SOFT confirms the reset: stores 2 and 9 are deleted and store 1 is left as 38 zero
        // bytes.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));
        assertNull(SpriteGameCanvas.readRecordStore(2));
        assertNull(SpriteGameCanvas.readRecordStore(9));
        assertTrue(Arrays.equals(new byte[38], SpriteGameCanvas.readRecordStore(1)));
    }

    @Test
    public void statisticsAwardsHelpAndAbout() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        byte[] stats = new byte[38];
        // Bytes 20..21 are read big-endian, so 0 and 5 give a streak of 5.
        stats[20] = 0;
        stats[21] = 5;                               // best win streak 5: the second band
        SpriteGameCanvas.writeRecordStore(1, stats);
        select(14);
        assertTrue("statistics", GameDriver.waitFor("menuState", 14, 3000));
        GameDriver.press(RIGHT);
        assertTrue("awards", GameDriver.waitFor("menuState", 11, 3000));
        // The awards page shows 5 in positions[0] and rating 2 in ratings[0].
        int[] positions = (int[]) GameDriver.field("positions");
        assertEquals(5, positions[0]);
        assertEquals(2, ((byte[]) GameDriver.field("ratings"))[0]);
        GameDriver.press(LEFT);
        assertTrue(GameDriver.waitFor("menuState", 14, 3000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));

        select(5);
        assertTrue("help", GameDriver.waitFor("menuState", 5, 3000));
        // The help pages run from 1 to 6 in initialTurn, and LEFT from page 1 goes to page 6 while
        // RIGHT from page 6 goes back to 1.
        assertEquals(1, GameDriver.intField("initialTurn"));
        GameDriver.press(LEFT);
        assertTrue(GameDriver.waitFor("menuState", 5, 3000));
        assertEquals(6, GameDriver.intField("initialTurn"));   // wraps to the last page
        GameDriver.press(RIGHT);
        assertTrue(GameDriver.waitFor("menuState", 5, 3000));
        assertEquals(1, GameDriver.intField("initialTurn"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));

        select(4);
        assertTrue("about", GameDriver.waitFor("menuState", 4, 3000));
        assertTrue(((String) GameDriver.field("message")).indexOf("1.0.0") >= 0);
    }

    @Test
    public void theContestantEditorSavesOnDoneAndNotOnBack() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        select(8);
        assertTrue("editor", GameDriver.waitFor("menuState", 8, 5000));
        Object before = GameDriver.field("dieSprites");
        GameDriver.press(RIGHT);                     // the first dial
        // Turning a dial builds a new dieSprites array instead of changing the old one.
        assertNotSame(before, GameDriver.field("dieSprites"));
        GameDriver.press(GameDriver.RIGHT_SOFT);     // back: nothing saved
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));
        assertNull(SpriteGameCanvas.readRecordStore(2));

        select(8);
        assertTrue(GameDriver.waitFor("menuState", 8, 5000));
        GameDriver.press(GameDriver.LEFT_SOFT);      // done: saved, and a computer opponent that differs
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));
        byte[] mine = SpriteGameCanvas.readRecordStore(2);
        byte[] computer = SpriteGameCanvas.readRecordStore(5);
        assertNotNull(mine);
        assertNotNull(computer);
        // The computer's contestant in store 5 may match the player's byte 0 only if bytes 3 and 6
        // both differ. For byte 0 equal to 1 in both records and byte 6 equal to 4 in both, the
        // assertion fails.
        assertFalse(mine[0] == computer[0] && (mine[3] == computer[3] || mine[6] == computer[6]));
    }

    @Test
    public void aSavedGameOffersContinueAndANewGameAsksBeforeItIsLost() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        // Any saved-game record, even one of zero bytes, makes Play offer continue or new game
        // (state 29).
        SpriteGameCanvas.writeRecordStore(9, new byte[24]);
        select(2);
        assertTrue("continue or new game", GameDriver.waitFor("menuState", 29, 3000));
        select(30);
        assertTrue("really?", GameDriver.waitFor("menuState", 30, 3000));
        // RIGHT_SOFT cancels and returns to state 29 with the save kept, while LEFT_SOFT below
        // confirms, goes on to the player count and deletes store 9.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("menuState", 29, 3000));
        assertNotNull(SpriteGameCanvas.readRecordStore(9));
        select(30);
        assertTrue(GameDriver.waitFor("menuState", 30, 3000));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("players", GameDriver.waitFor("menuState", 2, 3000));
        assertNull(SpriteGameCanvas.readRecordStore(9));
    }

    @Test
    public void theDemoBuildOffersBuyingAndMoreGames() throws Exception {
        GameDriver.firstStartToMenu("demo.jad");
        byte[] commands = (byte[]) GameDriver.field("actionTable");
        // The demo JAD puts command 34 first and adds command 33, and Play then opens a timer box
        // whose message starts with 60 and a space.
        assertEquals(34, commands[0]);
        assertTrue(Arrays.toString(commands).contains("33"));
        select(2);
        assertTrue("timer box", GameDriver.waitFor("menuState", 35, 3000));
        assertTrue(((String) GameDriver.field("message")).startsWith("60 "));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("menuState", 0, 3000));
        select(34);                                  // buy: the browser is asked for the URL, and the game ends
        // The second lets the MIDlet finish its shutdown before the destroyed flag is read.
        Thread.sleep(1000);
        assertTrue(GameDriver.destroyed());
    }
}
