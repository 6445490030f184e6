package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.Phone;

public class StartTest {
    @Test
    public void startAsksForSoundThenShowsTheTitleThenSlidesTheMenuIn() {
        Phone.start();
        // Phase 2 is the sound prompt; right soft answers no, leaves phase 2 for phase 3 and saves
        // bit 0 of the flags as 0.
        assertEquals(2, GameScreen.phase);
        Phone.press(Phone.RIGHT_SOFT, () -> GameScreen.phase == 3);
        assertFalse(App.soundOn);
        assertEquals(0, MenuTest.savedFlags() & 1);
        // Both logo pieces must come to rest at y 8 before phase 4 shows the title overlay.
        Phone.waitFor("the logo's pieces to land", () -> App.mainScene.dropY1 == 8 && App.mainScene.dropY2 == 8);
        Phone.waitFor("the title", () -> GameScreen.phase == 4);
        assertNotNull(App.mainScene.overlayImage);
        Phone.press(Phone.FIRE, () -> GameScreen.phase == 5);
        // The menu starts offset by a positive slideY, which falls to 0, after which the overlay
        // image is released.
        int slide = App.mainScene.slideY;
        assertTrue(slide > 0);
        Phone.waitFor("the menu to slide in", () -> App.mainScene.slideY < slide);
        Phone.waitFor("the menu", () -> App.mainScene.slideY == 0);
        assertNull(App.mainScene.overlayImage);
    }
}
