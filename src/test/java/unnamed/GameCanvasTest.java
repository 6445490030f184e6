/*
 * Checks the canvas's frame loop and key handling: switching between the menu and game scenes,
 * direct key calls, hide and show, and the key bits of diagonal keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class GameCanvasTest {
    @Test
    public void frameLoopSwitchesFromTheMenuToTheGameAndBack() {
        final GameCanvas canvas = Phone.menu();
        // Only the current scene is active. The menu drops its menuSprite while the game runs, and
        // the game drops pieceShapes once play is back at the menu.
        assertTrue(App.mainScene.active);
        assertNotNull(App.mainScene.menuSprite);
        assertFalse(App.gameScene.active);
        Phone.open(0);
        Phone.open(0);
        Phone.open(1);
        Phone.waitFor("the dialogue", () -> canvas.currentScene == App.gameScene && GameScreen.stage == 3);
        assertTrue(App.gameScene.active);
        assertFalse(App.mainScene.active);
        assertNull(App.mainScene.menuSprite);
        // Music follows the scene: intro.mid plays in the game, and title.mid plays again after
        // returning.
        assertEquals("/intro.mid", App.currentMidi);
        assertNotNull(GameScreen.pieceShapes);

        GameScreen game = Phone.board();
        Phone.press(Phone.RIGHT_SOFT, () -> game.dialogOpen);
        Phone.press(Phone.LEFT_SOFT, () -> canvas.currentScene == App.mainScene && App.mainScene.active);
        assertFalse(App.gameScene.active);
        assertNull(GameScreen.pieceShapes);
        Phone.waitFor("the menu's music", () -> "/title.mid".equals(App.currentMidi));
        assertEquals(App.mainScene.itemIndex[0], App.mainScene.firstIndex);
    }

    @Test
    public void keyPressReachesTheScenesOnKey() {
        GameCanvas canvas = Phone.menu();
        Phone.open(0);
        Phone.open(0);
        Phone.open(1);
        GameScreen game = App.gameScene;
        Phone.waitFor("the game scene", () -> canvas.currentScene == game);
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 5 && game.animStep == 2);
        Phone.press(Phone.FIRE, () -> GameScreen.stage == 6 && GameScreen.tutorialActive);
        // Called directly, keyPressed acts before it returns, so the results are asserted without
        // waiting.
        canvas.keyPressed(Phone.FIRE);
        assertFalse(GameScreen.tutorialActive);
        canvas.keyReleased(Phone.FIRE);
        canvas.keyPressed(Phone.RIGHT_SOFT);
        assertTrue(game.dialogOpen);
        Phone.press(Phone.LEFT_SOFT, () -> canvas.currentScene == App.mainScene);
    }

    @Test
    public void hideAndShowPauseAndResumeTheSceneWithItsMusic() {
        GameCanvas canvas = Phone.menu();
        assertEquals("/title.mid", App.currentMidi);
        // hideNotify pauses the canvas and stops the music; showNotify resumes it and restarts the
        // same MIDI file.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertNull(App.currentMidi);
        canvas.showNotify();
        assertFalse(canvas.paused);
        assertEquals("/title.mid", App.currentMidi);
    }

    @Test
    public void diagonalKeysSetTwoDirectionsAndReleaseClearsThem() {
        GameCanvas canvas = Phone.menu();
        canvas.paused = true;
        // keyState is cleared so the asserted bits come only from the calls below.
        canvas.keyState = 0;
        // '1' and '9' each set two direction bits, releasing '1' clears only its own two, and '5'
        // sets 0x1000.
        canvas.keyPressed('1');
        assertEquals(1 | 4, canvas.keyState);
        canvas.keyPressed('9');
        assertEquals(1 | 2 | 4 | 8, canvas.keyState);
        canvas.keyReleased('1');
        assertEquals(2 | 8, canvas.keyState);
        canvas.keyPressed('5');
        assertEquals(2 | 8 | 0x1000, canvas.keyState);
        canvas.keyReleased('5');
        canvas.keyReleased('9');
        assertEquals(0, canvas.keyState);
        canvas.paused = false;
    }
}
