/*
 * Walks the figure browser: choosing figures with left and right, saving the choice to the TANGRAM
 * record, solving one, and coming back to the browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import app.App;

import java.io.IOException;

import org.junit.Test;

public class FiguresTest {
    /**
     * Reads the chosen figure, stored at offset 20 of the first TANGRAM record, or -1 if there is
     * none.
     */
    private static int savedChoice() {
        byte[][] records = GameCanvas.loadRecords("TANGRAM");
        return records == null || records.length == 0 ? -1 : GameCanvas.readInt(records[0], 20);
    }

    @Test
    public void browserChoosesPlaysAndReturnsAfterTheSolve() throws IOException {
        Phone.menu();
        Phone.open(0);
        Phone.open(1);
        GameScreen game = App.gameScene;
        Phone.waitFor("the browser", () -> GameCanvas.instance.currentScene == game && GameScreen.stage == 8);
        assertEquals(GameScreen.modeFigures, GameScreen.mode);
        assertEquals(4, game.levelOffsets.length);
        // The four figures wrap around: left from 0 gives 3, and right from 3 gives 0.
        Phone.press(Phone.LEFT, () -> App.figureIndex == 3);
        Phone.waitFor("the choice to be saved", () -> savedChoice() == 3);
        assertEquals(4, game.pointCount);
        Phone.press(Phone.RIGHT, () -> App.figureIndex == 0);
        Phone.press(Phone.RIGHT, () -> App.figureIndex == 1);
        Phone.waitFor("the choice to be saved", () -> savedChoice() == 1);
        assertEquals(3, game.pointCount);
        Phone.press(Phone.LEFT, () -> App.figureIndex == 0);
        Phone.board();
        Phone.solve(game, "/fig.sol");
        Phone.waitFor("the banner", () -> game.animStep == 2);
        // After a solve, fire returns to the browser at stage 8 rather than going to a next level.
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 8);
        Phone.press(Phone.RIGHT, () -> App.figureIndex == 1);
        Phone.board();
        assertEquals(3, game.pointCount);
        Phone.press(Phone.RIGHT_SOFT, () -> game.dialogOpen);
        // Confirming the quit dialog here returns to the browser, and the right soft key there
        // goes back to the main menu.
        Phone.press(Phone.LEFT_SOFT, () -> GameScreen.stage == 8);
        Phone.press(Phone.RIGHT_SOFT, () -> GameCanvas.instance.currentScene == App.mainScene);
    }
}
