/*
 * Drives the main menu through Phone's key presses and checks it by reading public fields of App
 * and App.mainScene. Most tests begin with Phone.menu, which brings the shared MIDlet back to the
 * top list with the cursor on row 0, so the tests do not depend on each other's order.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Phone;

public class MenuTest {
    /**
     * Returns the int at offset 0 of the first TANGRAM record, or -1 if there is no record yet.
     * The sound test expects this int to be 1 with sound on and 0 with sound off.
     */
    static int savedFlags() {
        byte[][] records = GameCanvas.loadRecords("TANGRAM");
        return records == null || records.length == 0 ? -1 : GameCanvas.readInt(records[0], 0);
    }

    @Test
    public void cursorSlidesAndEntriesOpenAndCloseTheirLists() {
        GameScreen menu = App.mainScene;
        Phone.menu();
        Phone.press(Phone.DOWN, () -> menu.cursor == 1);
        // Rows are 25 apart: the target is set at once, while cursorY slides toward it over
        // several frames.
        assertEquals(25, menu.targetCursorY);
        Phone.waitFor("the cursor to move", () -> menu.cursorY > 0 && menu.cursorY < 25);
        Phone.waitFor("the cursor to arrive", () -> menu.cursorY == 25);
        Phone.waitFor("the arrows", () -> menu.selLeft == menu.pointCount);
        Phone.press(Phone.UP, () -> menu.cursor == 0);
        Phone.waitFor("the cursor to arrive", () -> menu.cursorY == 0);
        // The predicate returns at once, so two frames are waited for the soft key to take effect
        // before row 0 is opened.
        Phone.press(Phone.RIGHT_SOFT, () -> true);
        Phone.frames(2);
        Phone.open(0);
        Phone.frames(2);
        // Row 0 opens a list of three entries starting at itemIndex[10]. Its first row opens the
        // list at itemIndex[14], and the right soft key steps back one list.
        assertEquals(menu.itemIndex[10], menu.firstIndex);
        assertEquals(3, menu.visibleCount);
        Phone.open(0);
        assertEquals(menu.itemIndex[14], menu.firstIndex);
        Phone.press(Phone.RIGHT_SOFT, () -> menu.firstIndex == menu.itemIndex[10]);
        Phone.open(2);
        assertEquals(menu.itemIndex[0], menu.firstIndex);
    }

    @Test
    public void soundEntryTogglesTheMusicAndSavesIt() {
        Phone.menu();
        boolean was = App.soundOn;
        Phone.moveTo(1);
        Phone.press(Phone.FIRE, () -> App.soundOn != was);
        Phone.waitFor("the setting to be saved", () -> savedFlags() == (was ? 0 : 1));
        assertEquals(was ? null : "/title.mid", App.currentMidi);
        Phone.press(Phone.FIRE, () -> App.soundOn == was);
        Phone.waitFor("the setting to be saved", () -> savedFlags() == (was ? 1 : 0));
        assertEquals(was ? "/title.mid" : null, App.currentMidi);
    }

    @Test
    public void bestScoreShowsAndAnyKeyReturns() {
        Phone.menu();
        Phone.open(2);
        assertEquals(9, GameScreen.phase);
        Phone.press(Phone.FIRE, () -> GameScreen.phase == 5);
    }

    @Test
    public void helpIsWrappedAndScrollsWithMomentumWithinItsEnds() {
        GameScreen menu = App.mainScene;
        Phone.menu();
        Phone.open(3);
        assertEquals(7, GameScreen.phase);
        assertTrue(App.itemCount > 10);
        for (int i = 0; i < App.itemCount; i++) {
            assertTrue(App.items[i], App.smallFont.measureText(App.items[i]) <= App.panelWidth - 5);
        }
        // The lowest scroll puts the last line at the list's bottom. For example, a 100-high list
        // with 20 lines of 10 gives -100.
        int bottom = App.listHeight - App.itemCount * App.smallFont.posX;
        Phone.press(Phone.DOWN, () -> menu.textScroll == bottom);
        Phone.frames(3);
        assertEquals(bottom, menu.textScroll);
        // The key is pressed without a release, so the scroll speeds up until animStep reaches 5.
        // After the release, textScroll keeps growing until animStep falls back to 0.
        GameCanvas.instance.keyPressed(Phone.UP);
        Phone.waitFor("speed", () -> menu.animStep == 5);
        GameCanvas.instance.keyReleased(Phone.UP);
        int released = menu.textScroll;
        Phone.waitFor("the scroll to stop", () -> menu.animStep == 0);
        assertTrue(menu.textScroll > released);
        Phone.press(Phone.RIGHT_SOFT, () -> GameScreen.phase == 5);
    }

    @Test
    public void aboutScrollsByItselfAndReturnsAtItsEnd() {
        GameScreen menu = App.mainScene;
        Phone.menu();
        Phone.open(4);
        assertEquals(6, GameScreen.phase);
        int start = menu.textScroll;
        Phone.waitFor("the text to scroll", () -> menu.textScroll < start);
        Phone.waitFor("the end of the text", () -> GameScreen.phase == 5);
        // The text ends scrolled by its full height, itemCount lines of smallFont.posX each, and
        // the menu then returns by itself. Fire ends it early.
        assertEquals(-App.itemCount * App.smallFont.posX, menu.textScroll);
        Phone.open(4);
        Phone.press(Phone.FIRE, () -> GameScreen.phase == 5);
    }

    @Test
    public void settingsRecordRoundTrips() {
        Phone.start();
        App.soundOn = false;
        // Known values are saved, wiped and reloaded. The one TANGRAM record that holds them is 24
        // bytes long.
        App.savedLevel = 0x0203;
        App.savedScore = 1234;
        App.bestScore = 5678;
        App.figureIndex = 2;
        App.saveSettings();
        App.soundOn = true;
        App.savedLevel = App.savedScore = App.bestScore = App.figureIndex = 0;
        App.loadSettings();
        assertFalse(App.soundOn);
        assertEquals(0x0203, App.savedLevel);
        assertEquals(1234, App.savedScore);
        assertEquals(5678, App.bestScore);
        assertEquals(2, App.figureIndex);
        assertEquals(24, GameCanvas.loadRecords("TANGRAM")[0].length);
    }
}
