import static org.junit.Assert.*;

import org.junit.Test;

/** The qualifier for one player, pause, save and continue. */
public class GameTest {
    private static final int UP = GameDriver.UP, FIRE = GameDriver.FIRE;

    /** From a first start: Play, one player, a contestant made and saved, into the first question. */
    private static void newGameToFirstQuestion() throws Exception {
        GameDriver.firstStartToMenu("app.jad");
        GameDriver.press(FIRE);                      // Play
        assertTrue(GameDriver.waitFor("menuState", 2, 3000));
        GameDriver.press(FIRE);                      // one player
        assertTrue("create a contestant first", GameDriver.waitFor("menuState", 13, 3000));
        GameDriver.press(FIRE);
        assertTrue("contestant editor", GameDriver.waitFor("menuState", 8, 5000));
        GameDriver.press(GameDriver.LEFT_SOFT);      // done: saved, on to the game
        assertNotNull(SpriteGameCanvas.readRecordStore(2));
        assertTrue("game", GameDriver.waitFor("mode", 10, 20000));
        assertTrue("help panel", GameDriver.waitFor("state", 7, 10000));
        GameDriver.setField("enemyDir", Integer.valueOf(-1));   // off the scale: the computer has not guessed yet
        GameDriver.press(FIRE);
        assertTrue("question", GameDriver.waitFor("state", 10, 10000));
    }

    /**
     * Moves the player's marker up to about playerTarget and locks it, then lets the computer
     * move to computerTarget (-1: the player's own value) and waits for the answer to show.
     */
    private static void answer(int playerTarget, int computerTarget) throws Exception {
        GameDriver.setField("curTime", Integer.valueOf(100000));
        int[] anchors = (int[]) GameDriver.field("anchorOffsets");
        GameDriver.holdUntil(UP, anchors, 0, playerTarget);
        GameDriver.press(FIRE);
        int mine = GameDriver.intField("currentValue");
        assertEquals(anchors[0], mine);
        GameDriver.setField("enemyDir", Integer.valueOf(computerTarget < 0 ? mine : computerTarget));
        GameDriver.setField("curTime", Integer.valueOf(0));
        assertTrue("answer revealed", GameDriver.waitFor("state", 113, 30000));
        assertEquals(GameDriver.intField("xPos"), anchors[2]);
    }

    @Test
    public void theQuestionIsReadAndTheCloserAnswerScoresATieRepeatsTheDay() throws Exception {
        newGameToFirstQuestion();
        String question = (String) GameDriver.field("activeMessage");
        assertTrue(question.endsWith("?"));
        int answer = GameDriver.intField("xPos");
        assertTrue(answer >= 0 && answer <= 100);
        assertEquals(1, GameDriver.intField("day"));

        // the player's marker stands far from the answer and is not locked: the computer makes its own
        // guess, then the timer locks the player's marker where it stands and the closer computer scores
        int[] anchors = (int[]) GameDriver.field("anchorOffsets");
        GameDriver.holdUntil(UP, anchors, 0, answer > 50 ? 20 : 80);
        int stands = anchors[0];
        assertTrue(GameDriver.waitFor("secondsLeft", 2, 10000));
        int guess = GameDriver.intField("enemyDir");
        assertTrue("guess " + guess, Math.abs(guess - answer) <= 15
                && guess >= GameDriver.intField("minPos") && guess <= GameDriver.intField("maxPos"));
        assertEquals(guess, GameDriver.intField("secondValue"));
        assertEquals(-1, GameDriver.intField("currentValue"));
        assertTrue("answer revealed", GameDriver.waitFor("state", 113, 30000));
        assertEquals(stands, GameDriver.intField("currentValue"));
        assertEquals(0, GameDriver.intField("choiceA"));
        assertEquals(1, GameDriver.intField("choiceB"));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("day", 2, 5000));
        assertTrue(GameDriver.waitFor("state", 10, 10000));

        // the computer aims at the player's own value: a tie, the day is played again
        answer(GameDriver.intField("xPos"), -1);
        assertEquals(0, GameDriver.intField("choiceA"));
        assertEquals(1, GameDriver.intField("choiceB"));
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 100, 5000));
        assertEquals(2, GameDriver.intField("day"));
    }

    @Test
    public void threePointsWinTheQualifierAndThreeForTheComputerEndTheGame() throws Exception {
        newGameToFirstQuestion();
        GameDriver.setField("choiceA", Integer.valueOf(2));
        int answer = GameDriver.intField("xPos");
        answer(answer, answer > 50 ? 0 : 100);
        GameDriver.press(FIRE);
        assertTrue("bonus rounds", GameDriver.waitFor("day", 6, 5000));
        assertEquals(102, GameDriver.intField("action"));
        assertTrue("bonus intro", GameDriver.waitFor("state", 31, 10000));
        GameDriver.press(FIRE);
        assertTrue("bracket", GameDriver.waitFor("state", 111, 5000));

        newGameToFirstQuestion();
        GameDriver.setField("choiceB", Integer.valueOf(2));
        answer = GameDriver.intField("xPos");
        answer(answer > 50 ? 0 : 100, answer);
        GameDriver.press(FIRE);
        assertTrue("lost", GameDriver.waitFor("state", 106, 10000));
        GameDriver.press(FIRE);
        assertTrue("end-of-game statistics", GameDriver.waitFor("state", 32, 5000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("menu", GameDriver.waitFor("mode", 0, 10000));
        assertNull(SpriteGameCanvas.readRecordStore(9));
    }

    @Test
    public void quittingFromThePauseMenuSavesAndContinueRestores() throws Exception {
        newGameToFirstQuestion();
        answer(GameDriver.intField("xPos"), GameDriver.intField("xPos") > 50 ? 0 : 100);
        GameDriver.press(FIRE);
        assertTrue(GameDriver.waitFor("state", 10, 10000));
        GameScreen.instance.hideNotify();            // a call comes in: the game pauses
        assertTrue("pause", GameDriver.waitFor("state", 21, 3000));
        assertTrue("the game under the pause menu is painted in full", GameDriver.framePaintsEveryPixel());
        Sprite overlay = ((Sprite[]) GameDriver.field("boardSprites"))[1];
        int[] piece = new int[1];
        overlay.image.getRGB(piece, 0, 1, 4, 5, 1, 1);
        for (int frame = 0; frame < 2; frame++) {
            assertEquals("board overlay, frame " + frame, piece[0] & 0xFFFFFF,
                    GameDriver.paintedPixel(overlay.offsetX + 4, overlay.offsetY + 5));
        }
        // a first word wider than the box stays whole on its line, and the text after it wraps
        String[] lines = Dialog.wrapText("Overwhelmingly long and more", 40, 2);
        assertEquals("Overwhelmingly", lines[0]);
        assertEquals("more", lines[lines.length - 1]);
        GameScreen.instance.showNotify();
        Thread.sleep(1500);                          // the phone gives the screen back after a moment
        GameDriver.press(GameDriver.RIGHT_SOFT);     // back: resume
        assertTrue(GameDriver.waitFor("state", 10, 5000));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("pause", GameDriver.waitFor("state", 21, 3000));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(FIRE);                      // main menu
        assertTrue("confirm", GameDriver.waitFor("state", 0, 3000));
        GameDriver.press(FIRE);                      // yes
        assertTrue("menu", GameDriver.waitFor("mode", 0, 15000));
        byte[] save = SpriteGameCanvas.readRecordStore(9);
        assertNotNull(save);
        assertEquals(2, save[2]);                    // day
        assertEquals(1, save[7]);                    // the player's point

        GameDriver.press(FIRE);                      // Play
        assertTrue("continue or new game", GameDriver.waitFor("menuState", 29, 3000));
        GameDriver.press(FIRE);                      // continue
        assertTrue("game", GameDriver.waitFor("mode", 10, 20000));
        assertEquals(2, GameDriver.intField("day"));
        assertEquals(1, GameDriver.intField("choiceA"));
        assertEquals(0, GameDriver.intField("choiceB"));
        assertTrue("next question", GameDriver.waitFor("state", 10, 15000));
    }

    @Test
    public void aFailedStatisticsWriteShowsTheErrorAndTheGameGoesOn() throws Exception {
        newGameToFirstQuestion();
        GameDriver.failWrites();
        // the player locks the end of the scale far from the answer: the computer, within 15 of it, wins the point
        if (GameDriver.intField("xPos") <= 50) {
            GameDriver.holdUntil(UP, (int[]) GameDriver.field("anchorOffsets"), 0, 100);
        }
        GameDriver.press(FIRE);
        assertTrue("error dialog when the next question is counted", GameDriver.waitFor("mode", 15, 40000));
        GameDriver.press(FIRE);
        assertTrue("back in the game", GameDriver.waitFor("mode", 10, 3000));
        assertEquals(2, GameDriver.intField("day"));
        assertEquals(1, GameDriver.intField("choiceB"));
    }
}
