package unnamed;

import static org.junit.Assert.fail;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/** Runs app.App in MicroEmulator's headless phone, once per test JVM, and presses its keys. */
public final class Phone {
    /**
     * Negative codes for arrows, fire and soft keys as given to keyPressed; star and pound use
     * their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = '*', POUND = '#';

    private Phone() {
    }

    /** Starts the MIDlet, once per test JVM, and waits for its sound prompt. */
    public static GameCanvas start() {
        if (GameCanvas.instance == null) {
            // The record store is kept in memory, so each test JVM starts with no saved settings.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "app.App" });
            waitFor("the menu scene", () -> GameCanvas.instance != null && GameCanvas.instance.currentScene == App.mainScene
                    && GameScreen.phase == 2);
            // Frames every 5 ms keep the waits short.
            GameCanvas.instance.frameDelayMs = 5;
        }
        return GameCanvas.instance;
    }

    /** Starts the MIDlet if need be and goes on to the top of the main menu. */
    public static GameCanvas menu() {
        start();
        final GameScreen menu = App.mainScene;
        // Left soft answers the sound prompt with yes, then fire skips the title.
        if (GameScreen.phase == 2) {
            press(LEFT_SOFT, () -> GameScreen.phase == 4);
        }
        if (GameScreen.phase == 4) {
            press(FIRE, () -> GameScreen.phase == 5);
        }
        waitFor("the main menu", () -> GameScreen.phase == 5 && menu.slideY == 0);
        // Backs out of nested lists one right-soft press at a time until the top list shows.
        while (menu.firstIndex != menu.itemIndex[0]) {
            final int first = menu.firstIndex;
            press(RIGHT_SOFT, () -> menu.firstIndex != first);
        }
        moveTo(0);
        return GameCanvas.instance;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds per wait; the failure message names stage, phase and tutorial so a hang
        // can be traced.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (stage " + GameScreen.stage + ", phase " + GameScreen.phase
                        + ", tutorial " + GameScreen.tutorialActive + ")");
            }
            try {
                // The game runs on its own thread, so the condition is polled every millisecond.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Holds a key down until the game shows the expected result, then lets it go; a soft key is pressed as the phone
     * does it, through its Command, which is never released. */
    public static void press(int key, BooleanSupplier result) {
        if (key == LEFT_SOFT || key == RIGHT_SOFT) {
            try {
                // The soft-key Commands are private static fields, so they are read by reflection.
                Field command = GameCanvas.class.getDeclaredField(key == LEFT_SOFT ? "softLeft" : "softRight");
                command.setAccessible(true);
                GameCanvas.instance.commandAction((Command) command.get(null), GameCanvas.instance);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            waitFor("the result of soft key " + key, result);
            return;
        }
        GameCanvas.instance.keyPressed(key);
        waitFor("the result of key " + key, result);
        // The exit row ends the MIDlet and clears the instance, so there may be nothing to release
        // to.
        if (GameCanvas.instance != null) {
            GameCanvas.instance.keyReleased(key);
        }
    }

    /** Waits for the given number of frames of the current scene. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // App.ticks changes once per frame, and each change counts as one frame.
            final int ticks = App.ticks;
            waitFor("a frame", () -> App.ticks != ticks);
        }
    }

    /** Moves the menu's cursor onto the given row of the shown list. */
    public static void moveTo(int row) {
        final GameScreen menu = App.mainScene;
        while (menu.cursor != row) {
            final int target = menu.cursor + (row > menu.cursor ? 1 : -1);
            press(row > menu.cursor ? DOWN : UP, () -> menu.cursor == target);
            // Waits out the glide too, or the next press could come while the cursor is still
            // moving.
            waitFor("the cursor", () -> menu.cursorY == menu.targetCursorY);
        }
    }

    /** Moves the menu's cursor onto the given row of the shown list and opens it. */
    public static void open(int row) {
        final GameScreen menu = App.mainScene;
        moveTo(row);
        final int first = menu.firstIndex;
        final byte phase = GameScreen.phase;
        // Any sign the press took effect counts: a new list, a new phase, the MIDlet ending or
        // another scene.
        press(FIRE, () -> menu.firstIndex != first || GameScreen.phase != phase || GameCanvas.instance == null
                || GameCanvas.instance.currentScene != menu);
    }

    /** Plays the game scene on to its board (from the menu, a new game): speeds the dialogue up, lets the level banner go,
     * closes the first tutorial. */
    public static GameScreen board() {
        start();
        final GameScreen game = App.gameScene;
        if (GameCanvas.instance.currentScene != game) {
            menu();
            open(0);
            open(0);
            open(1);
        }
        waitFor("the game", () -> GameCanvas.instance.currentScene == game);
        // The first fire speeds the dialogue on to the banner; the second lets the banner go.
        press(FIRE, () -> GameScreen.stage == 5 && game.animStep == 2);
        press(FIRE, () -> game.animStep == 3);
        waitFor("the board", () -> GameScreen.stage == 6);
        if (GameScreen.tutorialActive) {
            press(FIRE, () -> !GameScreen.tutorialActive);
        }
        return game;
    }

    /** Lays the pieces on the shown figure as the given .sol file says, the last one still held, and drops it with fire,
     * closing the tutorials on the way. */
    public static void solve(GameScreen game, String solution) throws IOException {
        GameCanvas.instance.paused = true;
        // Layout: a short skipped, then per piece an int x, an int y, a short angle and a byte
        // flipped.
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(solution));
        in.readShort();
        // Shift binds looser than plus, so this is (boardX + boardWidth / 2) << 8, e.g. boardX 10,
        // width 100 gives 60 << 8 = 15360.
        int centerX = GameScreen.boardX + (GameScreen.boardWidth >> 1) << 8;
        int centerY = GameScreen.boardY + (GameScreen.boardHeight >> 1) << 8;
        for (int i = 0; i < 7; i++) {
            int x = in.readInt() * 8;
            int y = in.readInt() * 8;
            GameScreen.pieces[i].setup(centerX + x, centerY + y, in.readShort(), in.readByte() != 0);
        }
        in.close();
        // Piece 6 is left held, so a fire press drops it and sets off the solve check.
        game.minOffset = 6;
        game.pieceSelected = true;
        GameCanvas.instance.paused = false;
        // Fire either drops the piece or closes a tutorial that popped up; loop until the stage
        // leaves 6.
        while (GameScreen.stage == 6) {
            if (GameScreen.tutorialActive) {
                press(FIRE, () -> !GameScreen.tutorialActive);
            } else {
                press(FIRE, () -> GameScreen.stage != 6 || GameScreen.tutorialActive);
            }
        }
        // A tutorial may still open as the board is solved.
        if (GameScreen.tutorialActive) {
            press(FIRE, () -> !GameScreen.tutorialActive);
        }
    }
}
