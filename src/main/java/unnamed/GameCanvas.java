/*
 * Runs the game loop on the display's event thread and passes input to the current Scene. Each
 * paint renders currentScene, straight to the screen when the canvas is double-buffered and
 * otherwise through an offscreen image, then queues run with callSerially; run updates the scene,
 * repaints, sleeps out the rest of frameDelayMs, swaps in nextScene with the activation calls of
 * Scene, and completes an exit set up by requestExit. Key codes become bits of keyState through
 * the keyMap resource, and the soft-key commands feed the same path. Static helpers wrap MMAPI
 * players, big-endian int packing and RecordStore access.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public Thread thread;
    private boolean exitOnDestroy;
    private MIDlet midlet;
    private boolean exitRequested;
    public boolean paused;
    public boolean visible;
    /**
     * Key codes as bytes, loaded from /keymap.bin: entries 0 to 14 each give the key for the
     * keyState bit of the same index, and 15 to 18 four diagonal keys, so at least 19 entries are
     * needed.
     */
    public byte[] keyMap;
    /**
     * Bitmask of held keys, one bit per keyMap index 0 to 14.
     */
    public short keyState;

    /**
     * Target frame time: run sleeps so a frame lasts at least this long when its work finished
     * sooner.
     */
    public long frameDelayMs;

    public Scene currentScene;
    public Scene nextScene;
    /**
     * Whether currentScene was already active when it was entered; if so, leaving it does not
     * deactivate it.
     */
    private boolean sceneWasActive;

    /**
     * Used only when the canvas is not double-buffered, and created at the first such paint at the
     * canvas size.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    private GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        this.exitOnDestroy = true;
        this.exitRequested = false;
        this.paused = false;
        this.visible = true;
        this.keyState = 0;
        this.frameDelayMs = 66;
        this.keyMap = this.loadResource("/keymap.bin");
    }

    public static GameCanvas instance;

    private static Command softLeft;
    private static Command softRight;

    /**
     * Must run before any other use of instance. The two commands carry empty labels;
     * commandAction turns them into presses of keyMap entries 13 and 14.
     */
    public static GameCanvas create(MIDlet midlet) {
        GameCanvas.instance = new GameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(instance);
        softLeft = new Command("", Command.SCREEN, 1);
        GameCanvas.instance.addCommand(softLeft);
        softRight = new Command("", Command.SCREEN, 2);
        GameCanvas.instance.addCommand(softRight);
        GameCanvas.instance.setCommandListener(instance);
        return instance;
    }

    public final void paint(Graphics graphics) {
        if (this.visible && this.currentScene != null) {
            if (this.isDoubleBuffered()) {
                this.currentScene.render(graphics);
            } else {
                if (this.buffer == null) {
                    this.buffer = Image.createImage(this.getWidth(), this.getHeight());
                    this.bufferGraphics = this.buffer.getGraphics();
                }

                this.currentScene.render(this.bufferGraphics);
                graphics.drawImage(this.buffer, 0, 0, 0);
            }
        }

        // Queuing run after each paint keeps the loop going, since run repaints and so leads to
        // another paint.
        Display.getDisplay(this.midlet).callSerially(this);
    }

    public final void run() {
        if (this.visible) {
            long startTime = System.currentTimeMillis();
            // While paused the scene is neither updated nor are the soft-key bits cleared, but the
            // screen still repaints.
            if (!this.paused && this.currentScene != null) {
                this.currentScene.update();
                // the soft keys' Commands are never released: they count for one frame
                this.keyState &= ~0x6000;
            }

            this.repaint();
            long elapsed;
            // E.g. with 62 ms per frame and 20 ms spent, the thread sleeps 42 ms; a slower frame
            // is not shortened.
            if ((elapsed = System.currentTimeMillis() - startTime) < this.frameDelayMs) {
                try {
                    Thread.sleep(this.frameDelayMs - elapsed);
                } catch (InterruptedException e) {
                }
            }
        } else {
            // Hidden: no update and no repaint, only a short sleep.
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }

        // Scene changes happen between frames, after update and repaint, so a scene setting
        // nextScene during update finishes that frame first.
        if (this.currentScene != this.nextScene) {
            if (this.currentScene != null) {
                this.currentScene.onLeave();
                // A scene that was already active on entry keeps its active state when left.
                if (!this.sceneWasActive) {
                    this.currentScene.deactivate();
                }
            }

            if ((this.currentScene = this.nextScene) != null) {
                if (!(this.sceneWasActive = this.currentScene.active)) {
                    this.currentScene.activate();
                }

                // A scene started while the canvas is hidden learns of it at once through
                // onVisibility(false), but only when start returns true.
                if (this.currentScene.start()) {
                    if (!this.visible) {
                        this.currentScene.onVisibility(false);
                    }
                }
            }
        }

        // Runs after the scene switch, so with nextScene null the current scene has already been
        // left. Clearing instance lets a later startApp build a new canvas.
        if (this.exitRequested) {
            this.paused = false;
            this.exitRequested = false;
            GameCanvas.instance = null;
            if (this.exitOnDestroy) {
                this.midlet.notifyDestroyed();
            }
        }

    }

    /**
     * Only records the request; run completes it at the end of its next call.
     */
    public final synchronized void requestExit(boolean exitOnDestroy) {
        this.nextScene = null;
        this.exitOnDestroy = exitOnDestroy;
        this.exitRequested = true;
    }

    public final void keyPressed(int keyCode) {
        // Only the low byte of the key code is compared, matching the byte entries of keyMap.
        byte key = (byte) keyCode;
        boolean found = false;

        // Searching from 14 down means the highest matching index wins when keyMap repeats a code.
        for (int idx = 14; idx >= 0; --idx) {
            if (key == this.keyMap[idx]) {
                this.keyState = (short) (this.keyState | 1 << idx);
                found = true;
                break;
            }
        }

        // diagonal keys set two direction bits at once
        if (!found) {
            if (key == this.keyMap[15]) {
                // 5 sets bits 0 and 2, 9 bits 0 and 3, 6 bits 1 and 2, and 10 bits 1 and 3.
                this.keyState = (short) (this.keyState | 5);
            } else if (key == this.keyMap[16]) {
                this.keyState = (short) (this.keyState | 9);
            } else if (key == this.keyMap[17]) {
                this.keyState = (short) (this.keyState | 6);
            } else if (key == this.keyMap[18]) {
                this.keyState = (short) (this.keyState | 10);
            }
        }
        // onKey runs for every press, mapped or not, after keyState is updated.
        if (this.visible && this.currentScene != null) {
            this.currentScene.onKey();
        }
    }

    /**
     * Mirrors keyPressed, clearing the same bits; releasing a diagonal key clears both its bits
     * even while a plain key for one of them is still held.
     */
    public final void keyReleased(int keyCode) {
        keyCode = (byte) keyCode;
        boolean found = false;

        for (int idx = 14; idx >= 0; --idx) {
            if (keyCode == this.keyMap[idx]) {
                this.keyState = (short) (this.keyState & ~(1 << idx));
                found = true;
                break;
            }
        }

        if (!found) {
            if (keyCode == this.keyMap[15]) {
                this.keyState = (short) (this.keyState & ~5);
                return;
            }

            if (keyCode == this.keyMap[16]) {
                this.keyState = (short) (this.keyState & ~9);
                return;
            }

            if (keyCode == this.keyMap[17]) {
                this.keyState = (short) (this.keyState & ~6);
                return;
            }

            if (keyCode == this.keyMap[18]) {
                this.keyState = (short) (this.keyState & ~10);
                return;
            }
        }

    }

    public final void hideNotify() {
        this.visible = false;
        // Hiding always stops scene updates in run.
        this.paused = true;
        if (this.currentScene != null) {
            this.currentScene.onVisibility(false);
        }

    }

    public final void showNotify() {
        this.visible = true;
        // With a scene present, paused stays set here and resuming is left to the scene's
        // onVisibility(true); with no scene the loop is unpaused directly.
        if (this.currentScene != null) {
            this.currentScene.onVisibility(true);
        } else {
            this.paused = false;
        }

    }

    /**
     * The level uses the 0 to 100 scale of VolumeControl; a player without that control is left
     * unchanged.
     */
    public static void setVolume(Object player, int volume) {
        VolumeControl control;
        if ((control = (VolumeControl) ((Player) player).getControl("VolumeControl")) != null) {
            control.setLevel(volume);
        }
    }

    /**
     * Returns null when the resource is missing or the player cannot be created; on a creation
     * failure the stream is closed.
     */
    private Object createPlayer(String resourcePath, String contentType) {
        Player player = null;
        InputStream stream = null;

        try {
            if ((stream = this.getClass().getResourceAsStream(resourcePath)) != null) {
                player = Manager.createPlayer(stream, contentType);
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
        }

        return player;
    }

    /**
     * Stops and deallocates before closing; a null player is ignored.
     */
    private void releasePlayer(Object player) {
        if (player != null) {
            stopPlayer(player);
            ((Player) player).close();
        }

    }

    /**
     * A player already in the STARTED state is left alone, so repeated calls do not restart it; in
     * MMAPI a loop count of -1 repeats forever. Errors are swallowed.
     */
    private static void playLooped(Object player, int loopCount) {
        if (player == null) {
            return;
        } else {
            Player mediaPlayer;
            if ((mediaPlayer = (Player) player).getState() != Player.STARTED) {
                try {
                    mediaPlayer.setLoopCount(loopCount);
                    mediaPlayer.prefetch();
                    mediaPlayer.start();
                } catch (Exception e) {
                }

            }
        }
    }

    private static void stopPlayer(Object player) {
        if (player != null) {
            try {
                ((Player) player).stop();
                ((Player) player).deallocate();
            } catch (Exception e) {
            }

        }
    }

    public final Object openPlayer(String resourcePath, String contentType) {
        return this.createPlayer(resourcePath, contentType);
    }

    public final void closePlayer(Object player) {
        this.releasePlayer(player);
    }

    /**
     * The third argument is not used.
     */
    public final void startPlayer(Object player, int loopCount, int unused) {
        playLooped(player, loopCount);
    }

    /**
     * Big-endian, high byte first: e.g. 258 becomes 0, 0, 1, 2; readInt reverses it.
     */
    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static int readInt(byte[] buffer, int offset) {
        // Masking each byte with 255 stops sign extension, so a stored byte of -1 contributes 255.
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8
                | buffer[offset + 3] & 255;
    }

    /**
     * Returns the store's records in order, or null when the store cannot be opened; it is not
     * created here. Record IDs are taken to run 1, 2, 3 without gaps.
     */
    public static byte[][] loadRecords(String storeName) {
        byte[][] records = null;

        try {
            RecordStore store;
            int numRecords;
            records = new byte[numRecords = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()][];

            for (int i = 0; i < numRecords; ++i) {
                records[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return records;
    }

    /**
     * Record i goes to ID i + 1, overwritten when present and appended otherwise, so a fresh store
     * receives IDs 1, 2 and so on in order. Failures are silently dropped.
     */
    public static void saveRecords(String storeName, byte[][] records) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);

            for (int i = 0; i < records.length; ++i) {
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(records[i], 0, records[i].length);
                } else {
                    store.setRecord(i + 1, records[i], 0, records[i].length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * read may return fewer bytes than asked, so this loops until length bytes have arrived;
     * reaching end of stream first raises EOFException.
     */
    public static final void readFully(InputStream input, byte[] buffer, int offset, int length)
            throws IOException {
        int bytesRead;
        while (length > 0) {
            if ((bytesRead = input.read(buffer, offset, length)) < 0) {
                throw new EOFException();
            }
            offset += bytesRead;
            length -= bytesRead;
        }

    }

    /**
     * Reads the whole resource in 1024-byte chunks, regrowing the result each time. Returns null
     * for a missing or empty resource; after an IOException the bytes read so far are returned.
     */
    private byte[] loadResource(String resourcePath) {
        byte[] buffer = null;
        InputStream stream;
        if ((stream = this.getClass().getResourceAsStream(resourcePath)) != null) {
            try {
                byte[] temp = new byte[1024];

                int bytesRead;
                while ((bytesRead = stream.read(temp)) != -1) {
                    byte[] newBuffer = new byte[(buffer != null ? buffer.length : 0) + bytesRead];
                    if (buffer != null) {
                        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    }

                    System.arraycopy(temp, 0, newBuffer, buffer != null ? buffer.length : 0, bytesRead);
                    buffer = newBuffer;
                }

                stream.close();
            } catch (IOException e) {
            }
        }

        return buffer;
    }

    /**
     * Soft-key commands act as presses of the keys in keyMap entries 13 and 14 and are ignored
     * while hidden or with no scene; since no release follows, run clears their bits after the
     * next update.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (visible && currentScene != null) {
            if (command == softLeft) {
                keyPressed(keyMap[13]);
                return;
            }
            if (command == softRight) {
                keyPressed(keyMap[14]);
                return;
            }
        }
    }
}
