/*
 * Plays the campaign through the shared MIDlet: a new game, moving pieces, solving levels, chapter
 * ends, running out of time, the quit dialog and continuing a save. Level codes carry the chapter
 * in the high byte and the level in the low one, as 0x0105 leading to 0x0201 shows. Phone.solve
 * lays the pieces from a .sol resource while the frame loop is paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.App;

import java.io.IOException;

import org.junit.Test;

public class CampaignTest {
    private static GameScreen newGame() {
        // Opens row 0, then row 0 of the next list, then row 1, which starts a new game at level
        // 257.
        Phone.menu();
        Phone.open(0);
        Phone.open(0);
        Phone.open(1);
        return App.gameScene;
    }

    /** Shows the given level's figure, solves it and waits for the solved banner. */
    private static void solveLevel(GameScreen game, int levelCode) throws IOException {
        GameCanvas.instance.paused = true;
        GameScreen.levelCode = (short) levelCode;
        game.loadLevel(true);
        GameCanvas.instance.paused = false;
        Phone.solve(game, "/hist.sol");
        Phone.waitFor("the banner", () -> game.animStep == 2);
    }

    private static void quit(GameScreen game) {
        Phone.press(Phone.RIGHT_SOFT, () -> game.dialogOpen);
        Phone.press(Phone.LEFT_SOFT, () -> GameCanvas.instance.currentScene == App.mainScene && GameScreen.phase == 5);
    }

    @Test
    public void newGameTellsTheDialogueThenShowsTheFirstFigureWithItsHint() {
        GameScreen game = newGame();
        Phone.waitFor("the dialogue", () -> GameScreen.stage == 3 && App.items != null);
        // 257 is 0x0101, chapter 1 level 1, and the dialogue names the chapter in lines[0].
        assertEquals(257, GameScreen.levelCode);
        assertEquals("The Apprentice", game.lines[0]);
        assertTrue(App.items[0].startsWith("So you want"));
        assertEquals(1, game.firstIndex);
        assertEquals(2, game.effects.frames[0].state);
        assertEquals(2, game.effects.frames[1].state);
        // Fire moves from the dialogue to the level banner. There the clock is full at 1920 ticks
        // and the left soft key shows chapter-level.
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 5 && game.animStep == 2);
        assertEquals("1-1", game.leftSoftKey);
        assertEquals(0, game.effects.frames[0].state);
        assertEquals(1920L, game.timeTicks);
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 6);
        assertTrue(GameScreen.tutorialActive);
        assertEquals(4, game.pointCount);
        for (int i = 0; i < 7; i++) {
            // Pieces start below the board in 8.8 fixed point, at (panelHeight - 25) << 8 or
            // lower, so isPieceFree is false for all seven.
            assertTrue(GameScreen.pieces[i].posY >= App.panelHeight - 25 << 8);
            assertFalse(game.isPieceFree(i));
        }
        Phone.press(Phone.FIRE, () -> !GameScreen.tutorialActive);
        long ticks = game.timeTicks;
        Phone.waitFor("the clock", () -> game.timeTicks < ticks);
        quit(game);
    }

    @Test
    public void piecesArePickedMovedTurnedFlippedAndDropped() {
        GameScreen game = Phone.board();
        // Right moves the selection from piece 0 to piece 1 before fire picks it up.
        Phone.press(Phone.RIGHT, () -> game.minOffset == 1);
        Phone.press(Phone.FIRE, () -> game.pieceSelected && GameScreen.tutorialActive);
        for (int n = 1; n <= 3; n++) {
            // tutorialsShown is a bit set with one bit per tutorial seen. For n = 1, 2, 3 it
            // expects 3, 7, 15, and dropping the piece later makes 31.
            final int shown = (1 << n + 1) - 1;
            Phone.waitFor("tutorial " + n, () -> GameScreen.tutorialActive && GameScreen.tutorialsShown == shown);
            Phone.press(Phone.FIRE, () -> !GameScreen.tutorialActive);
        }
        Sprite piece = GameScreen.pieces[1];
        int x = piece.posX;
        Phone.press(Phone.RIGHT, () -> piece.posX > x + (4 << 8));
        Phone.press(Phone.STAR, () -> piece.angle == 225);
        Phone.waitFor("the turn", () -> piece.cursor == 225);
        // Flipping mirrors the angle, so the 225 reached with star becomes 360 - 225 = 135.
        Phone.press(Phone.POUND, () -> piece.flipped);
        assertEquals(135, piece.angle);
        Phone.waitFor("the piece to stop", () -> game.velocityX == 0);
        Phone.press(Phone.FIRE, () -> !game.pieceSelected);
        assertTrue(GameScreen.tutorialActive);
        assertEquals(31, GameScreen.tutorialsShown);
        Phone.press(Phone.FIRE, () -> !GameScreen.tutorialActive);
        quit(game);
    }

    @Test
    public void solvingScoresTheTimeLeftAndGoesOnToTheNextLevel() throws IOException {
        GameScreen game = Phone.board();
        GameScreen.score = 0;
        Phone.solve(game, "/hist.sol");
        // Stage 7 is the solved state. The time bonus then lifts the score past 1000, while the
        // clock stays below its starting 1920.
        assertEquals(7, GameScreen.stage);
        assertEquals(App.texts[1], game.rightSoftKey);
        Phone.waitFor("the time bonus", () -> GameScreen.score > 1000 && game.animStep == 2);
        assertTrue(game.timeTicks < 1920);
        // Fire goes on to level 258 with the clock reset to 0, and saves that level and the score.
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 3);
        assertEquals(0, game.timeTicks);
        assertEquals(258, GameScreen.levelCode);
        assertTrue(App.items[0].startsWith("That was"));
        assertTrue(GameScreen.score > 1000);
        assertEquals(258, App.savedLevel);
        assertEquals(GameScreen.score, App.savedScore);
        Phone.board();
        quit(game);
    }

    @Test
    public void theLastLevelOfAChapterOpensTheNextAndTheLastChapterEndsTheGame() throws IOException {
        GameScreen game = Phone.board();
        // 0x0105 is the last level of chapter 1, so solving it opens 0x0201 and the next chapter's
        // name.
        solveLevel(game, 0x0105);
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 3);
        assertEquals(0x0201, GameScreen.levelCode);
        assertEquals("The Scholar", game.lines[0]);
        Phone.board();
        solveLevel(game, 0x0505);
        // After 0x0505 the game ends at menu phase 8, and the save goes back to level 257 with no
        // score.
        Phone.press(Phone.FIRE, () -> GameCanvas.instance.currentScene == App.mainScene && GameScreen.phase == 8);
        assertEquals(257, App.savedLevel);
        assertEquals(0, App.savedScore);
        Phone.waitFor("the end screen", () -> App.mainScene.overlayImage != null && App.items != null);
        assertTrue(App.items[0].startsWith("You have beaten"));
        Phone.press(Phone.RIGHT_SOFT, () -> GameScreen.phase == 5);
    }

    @Test
    public void timeUpSavesTheBestScoreAndReturnsToTheMenu() {
        GameScreen game = Phone.board();
        // The loop is paused while the fields are set. With one tick left, the clock runs out on
        // the next frames and gives stage 100.
        GameCanvas.instance.paused = true;
        App.bestScore = 10;
        GameScreen.score = 4321;
        game.timeTicks = 1;
        GameCanvas.instance.paused = false;
        Phone.waitFor("the time-up banner", () -> GameScreen.stage == 100 && game.animStep == 2);
        assertEquals(App.texts[7], game.rightSoftKey);
        // 4321 beats the best of 10, so it is kept and stored at offset 16 of the record, while
        // the saved score is cleared.
        assertEquals(4321, App.bestScore);
        assertEquals(0, App.savedScore);
        assertEquals(4321, GameCanvas.readInt(GameCanvas.loadRecords("TANGRAM")[0], 16));
        Phone.press(Phone.FIRE, () -> GameCanvas.instance.currentScene == App.mainScene && GameScreen.phase == 5);
    }

    @Test
    public void quitDialogClosesOnNoAndReturnsToTheMenuOnYes() {
        GameScreen game = Phone.board();
        Phone.press(Phone.RIGHT_SOFT, () -> game.dialogOpen);
        Phone.press(Phone.RIGHT_SOFT, () -> !game.dialogOpen);
        assertEquals(6, GameScreen.stage);
        quit(game);
    }

    @Test
    public void continueStartsAtTheSavedLevelWithTheSavedScore() {
        Phone.menu();
        // The save is set after the menu is up, so continue, the first row of the second list,
        // starts from it.
        App.savedLevel = 0x0203;
        App.savedScore = 777;
        Phone.open(0);
        Phone.open(0);
        Phone.open(0);
        GameScreen game = App.gameScene;
        Phone.waitFor("the dialogue", () -> GameScreen.stage == 3 && App.items != null);
        assertEquals(0x0203, GameScreen.levelCode);
        assertEquals(777, GameScreen.score);
        assertNotNull(game.bossSprite);
        assertEquals("The Scholar", game.lines[0]);
        assertTrue(App.items[0].startsWith("Turn the pieces"));
        Phone.board();
        quit(game);
    }
}
