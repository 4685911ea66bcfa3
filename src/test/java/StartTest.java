/*
 * Drives the MIDlet through GameDriver from empty record stores and polls its reflected fields.
 * The first test checks that a first start shows the language menu and then the first-run dialog,
 * and that a restart opens straight on the main menu. It then checks that the exit confirmation's
 * right soft key returns to the menu and its left soft key destroys the MIDlet. The second test
 * checks that a failed store write shows the error dialog and leads back to the language menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksTheLanguageThenLaterStartsGoStraightToTheMenu() throws Exception {
        GameDriver.freshStores();
        GameDriver.start("app.jad");
        assertTrue("language menu", GameDriver.waitFor("mode", 3, 20000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("first-run dialog", GameDriver.waitFor("mode", 27, 3000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitFor("mode", 0, 3000));
        assertEquals(0, GameDriver.intField("menuState"));
        // The stores written by the first run are kept, so this second start must skip the
        // language menu and the first-run dialog.
        GameDriver.start("app.jad");
        assertTrue("main menu", GameDriver.waitFor("mode", 0, 20000));

        // Exit: "no" returns to the menu, "yes" destroys the MIDlet.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("exit confirmation", GameDriver.waitFor("mode", 12, 3000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the menu", GameDriver.waitFor("mode", 0, 3000));
        assertFalse(GameDriver.destroyed());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.waitFor("mode", 12, 3000));
        GameDriver.press(GameDriver.LEFT_SOFT);
        // destroyed() has no polling helper, so a fixed pause gives the MIDlet time to finish
        // exiting before the check.
        Thread.sleep(1000);
        assertTrue(GameDriver.destroyed());
    }

    @Test
    public void aFailedWriteShowsTheErrorAndReturns() throws Exception {
        GameDriver.freshStores();
        GameDriver.start("app.jad");
        assertTrue("language menu", GameDriver.waitFor("mode", 3, 20000));
        // Store writes fail from here on, so confirming the language must end in the error dialog
        // (mode 15) instead of the first-run dialog (mode 27).
        GameDriver.failWrites();
        GameDriver.press(GameDriver.FIRE);
        assertTrue("error dialog", GameDriver.waitFor("mode", 15, 3000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back to the language menu", GameDriver.waitFor("mode", 3, 3000));
    }
}
