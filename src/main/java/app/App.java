/*
 * Holds the game's shared state and helpers as static members, and as the MIDlet it creates
 * GameCanvas on first start, loads the sine table, fonts, texts and the two GameScreen scenes,
 * restores settings and hands the main scene to the canvas loop. Settings travel between the
 * static fields and one 24-byte record in the TANGRAM store through loadSettings and saveSettings.
 * The other helpers serve the scenes: fixed-point rotation, clamping and stepping, MIDI playback
 * through the canvas's player calls, text loading with word wrap, a scrolling list cached in two
 * offscreen images, digit drawing, screen layout and loading int tables from resources.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.Sprite;

public class App extends MIDlet {
    public static GameScreen mainScene;
    public static GameScreen gameScene;
    public static int ticks;
    public static Random random = new Random(System.currentTimeMillis());
    public static Sprite smallFont;
    public static Sprite largeFont;
    public static String[] texts;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static byte volume;
    public static int savedLevel;
    public static int savedScore;
    public static int bestScore;
    public static int figureIndex;

    /**
     * These defaults apply until loadSettings, run from startApp, overwrites them with the stored
     * values when the TANGRAM store can be opened.
     */
    public App() {
        soundOn = true;
        vibrateOn = false;
        volume = 50;
        savedLevel = 257;
        savedScore = 0;
        bestScore = 5000;
        figureIndex = 0;
    }
    
    /**
     * Filled from the /st resource in startApp; rotatePoint reads the entries as fixed-point
     * values with 8 fractional bits.
     */
    public static short[] sinTable;

     
    /**
     * Rotates a 2D point in an int array by a specified angle.
     *
     * @param point An int array holding a 2D point (x, y) - [x, y].
     * @param offset The starting index in the array where the 2D point begins.
     * @param angle The angle (in degrees) by which to rotate the point.
     *
     * The result of the rotation is written back into the 'point' array at the specified offset.
     */
    public static void rotatePoint(int[] point, int offset, int angle) {
        short sin = sinTable[angle];                    
        // The cosine comes from the identity cos a = sin(a + 90), which is why the table holds 450
        // entries; angle must lie in 0 to 359.
        short cos = sinTable[90 + angle];               
        int x = point[offset];                        
        int y = point[offset + 1];                    
        // The shift binds looser than + and -, so each whole sum is divided by 256, rounding
        // toward negative infinity. Both new coordinates use the saved x and y, so the first write
        // does not affect the second.
        point[offset] = x * cos + y * sin >> 8;  
        point[offset + 1] = y * cos - x * sin >> 8;  
    }

    public static int sign(int value) {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    /**
     * Accepts bounds in either order: when min exceeds max the two swap roles, so clamp(15, 10, 0)
     * returns 10 and clamp(-3, 10, 0) returns 0. drawList calls it with bounds 0 and itemCount -
     * 1.
     */
    public static int clamp(int value, int min, int max) {
    if (min <= max) {
        if (value < min) return min;
        if (value > max) return max;
    } else {
        if (value < max) return max;
        if (value > min) return min;
    }
    return value;
}

    /**
     * Moves current by step toward target without overshooting: stepToward(8, 10, 3) computes 11,
     * which passes 10, so 10 is returned. step is taken as non-negative; a zero step leaves
     * current unchanged.
     */
    public static int stepToward(int current, int target, int step) {
        if (current == target) {
            return current;
        } else {
            if (current < target) {
                current += step;
                if (current > target) {
                    return target;
                }
            } else {
                current -= step;
                if (current < target) {
                    return target;
                }
            }

            return current;
        }
    }

    /**
     * The player for currentMidi, or null when nothing plays; typed Object to match the player
     * methods of GameCanvas.
     */
    public static Object midiPlayer = null;
    public static String currentMidi = null;

    public static final void playMusic(String name, int loops) {
        // Asking for the tune already playing keeps it running instead of restarting it; with
        // sound off nothing starts and music already playing is not stopped here.
        if (!soundOn || name.equals(currentMidi))
            return;
        // Any previous player is closed first, so at most one MIDI player is open.
        stopMusic();
        currentMidi = name;
        midiPlayer = GameCanvas.instance.openPlayer(name, "audio/midi");
        GameCanvas.instance.startPlayer(midiPlayer, loops, 0);
        GameCanvas.setVolume(midiPlayer, volume);
    }

    public static final void stopMusic() {
        if (midiPlayer != null) {
            // Clearing currentMidi lets playMusic start the same tune again later.
            currentMidi = null;
            GameCanvas.instance.closePlayer(midiPlayer);
            midiPlayer = null;
        }
    }

    /**
     * Reads record 1 of TANGRAM as six big-endian ints at offsets 0 to 20, in the order
     * saveSettings writes them; when the store cannot be opened loadRecords returns null and the
     * current values stay.
     */
    public static void loadSettings() {
        byte[][] records;
        if ((records = GameCanvas.loadRecords("TANGRAM")) != null) {
            int flags = GameCanvas.readInt(records[0], 0);
            // Bit 0 of the flags word holds soundOn, bit 1 vibrateOn.
            soundOn = (flags & 1) != 0;
            vibrateOn = (flags & 2) != 0;
            // volume is stored as a full int but narrowed back to a byte here.
            volume = (byte) GameCanvas.readInt(records[0], 4);
            savedLevel = GameCanvas.readInt(records[0], 8);
            savedScore = GameCanvas.readInt(records[0], 12);
            bestScore = GameCanvas.readInt(records[0], 16);
            figureIndex = GameCanvas.readInt(records[0], 20);
        }
    }

    /**
     * Packs the settings into one 24-byte record (six ints of four bytes each) stored as record 1
     * of TANGRAM, overwriting the previous copy or creating the store on the first save.
     */
    public static void saveSettings() {
        byte[] record = new byte[6 * 4];
        int flags = 0;
        if (soundOn)
            flags |= 1;
        if (vibrateOn)
            flags |= 2;
        GameCanvas.writeInt(flags, record, 0);
        GameCanvas.writeInt(volume, record, 4);
        GameCanvas.writeInt(savedLevel, record, 8);
        GameCanvas.writeInt(savedScore, record, 12);
        GameCanvas.writeInt(bestScore, record, 16);
        GameCanvas.writeInt(figureIndex, record, 20);
        GameCanvas.saveRecords("TANGRAM", new byte[][] { record });
    }

    public void startApp() throws MIDletStateChangeException {
        // Setup runs only once: the platform may call startApp again after pauseApp, and by then
        // the canvas already exists.
        if (GameCanvas.instance == null) {
            // The canvas must exist first, since loadTexts and the other resource loaders go
            // through GameCanvas.instance.
            GameCanvas.create(this);
            // Overrides the 66 ms frame time set by the canvas constructor.
            GameCanvas.instance.frameDelayMs = 62;

            // 360 + 90
            try {
                sinTable = new short[450];
                InputStream input = getClass().getResourceAsStream("/st");
                for(int i =0; i<450; i++) {
                    // Each entry is two bytes, high byte first. An exception here is swallowed, so
                    // entries not yet read stay zero.
                    sinTable[i] = (short)(((input.read() & 0xFF) << 8) | (input.read() & 0xFF));
                }
                input.close();
            } catch (Exception e) {}

            smallFont = new Sprite("/fnt.f");
            largeFont = new Sprite("/fnt14.f");
            // Read without wrapping (no font, width 0), giving one entry per line of the resource.
            texts = loadTexts("/texts.txt", null, 0);
            mainScene = new GameScreen();
            gameScene = new GameScreen(0);
            loadSettings();
            App.random.setSeed(System.currentTimeMillis());
            // The canvas loop switches to this scene at the end of its next run call.
            GameCanvas.instance.nextScene = App.mainScene;
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Passing false keeps the loop from calling notifyDestroyed, since the platform is already
        // destroying the MIDlet; the loop still clears nextScene and GameCanvas.instance.
        GameCanvas.instance.requestExit(false);

        try {
            // Waits for the canvas thread to end; any exception, including one from a null thread,
            // is ignored.
            if (GameCanvas.instance.thread.isAlive()) {
                GameCanvas.instance.thread.join();
            }
        } catch (Exception e) {}
    }

    /**
     * Returns null when the resource does not exist, because parseTexts skips a null stream.
     */
    public static String[] loadTexts(String resourcePath, Sprite font, int containerWidth) {
        InputStream stream = GameCanvas.instance.getClass().getResourceAsStream(resourcePath);
        return parseTexts(stream, font, containerWidth);
    }

    public static String[] loadTextsFromBytes(byte[] data, Sprite font, int containerWidth) {
        return parseTexts(new ByteArrayInputStream(data), font, containerWidth);
    }

    /**
     * Splits the stream into lines at each newline and, when containerWidth is non-zero, also
     * wraps so each line's width, summed from font.charAdvance, stays within containerWidth,
     * breaking at the last space when there is one. font may be null only when containerWidth is
     * 0. An empty stream yields one line holding a single space, because ch starts as a space.
     * Returns null for a null stream or on any IOException other than end of stream.
     */
    public static String[] parseTexts(InputStream inputStream, Sprite font, int containerWidth) {
        String[] texts = null;
        if (inputStream != null) {
            // Holds the line being built, so every line must stay under 256 characters.
            char[] chars = new char[256];
            int length = 0;
            DataInputStream data = new DataInputStream(inputStream);
            char ch = 32;
            boolean wideChars = false;
            int lineWidth = 0;
            // Index of the last space or newline in chars; 0 means none, so a space in the very
            // first position never counts as a break.
            int breakPos = 0;
            Vector lines = new Vector();

            try {
                int firstByte = data.readByte() & 255;
                // A first byte of 0xFE switches to 16-bit big-endian characters read with
                // readChar, and the byte after it is skipped. Any other first byte is itself the
                // first character, one byte per character.
                if (firstByte == 254) {
                    data.readByte();
                    wideChars = true;
                    ch = data.readChar();
                } else {
                    ch = (char) firstByte;
                }
            } catch (Exception e) {
            }

            try {
                int width;
                boolean readNext;
                while (true) {
                    readNext = true;
                    chars[length] = ch;
                    if (ch == ' ' || ch == '\n') {
                        breakPos = length;
                    }

                    width = 0;
                    if (containerWidth != 0) {
                        width = font.charAdvance(ch);
                    }

                    // With containerWidth 0 every width is 0, so only a newline ends a line.
                    if (ch != '\n' && lineWidth + width <= containerWidth) {
                        ++length;
                        lineWidth += width;
                    } else {
                        if (breakPos == 0) {
                            // no space on the line: the word is broken where it overflows
                            breakPos = length;
                        }
                        // Example with containerWidth 20, every advance 5 and the text "ab cd":
                        // after "ab c" the width is 20, and "d" would make 25, so "ab" (up to the
                        // space at index 2) becomes a line, "c" moves to the front with lineWidth
                        // 5, and "d" is then processed again, giving the lines "ab" and "cd".
                        lines.addElement(new String(chars, 0, breakPos));
                        if (containerWidth != 0 && breakPos < length) {
                            // carry the part after the last break over to the next line
                            lineWidth = 0;
                            // Skips the space itself; width is reused as the write index for the
                            // copy.
                            ++breakPos;
                            width = 0;

                            while (breakPos < length) {
                                chars[width] = chars[breakPos];
                                lineWidth += font.charAdvance(chars[width]);
                                ++breakPos;
                                ++width;
                            }

                            length = width;
                        } else {
                            length = 0;
                            lineWidth = 0;
                        }

                        breakPos = 0;
                        // a wrapped character is processed again on the new line, a wrapped space dropped
                        readNext = ch == '\n' || ch == ' ';
                    }

                    if (readNext) {
                        if (wideChars) {
                            ch = data.readChar();
                        } else {
                            ch = (char) (data.readByte() & 255);
                        }
                    }
                }
            } catch (EOFException e) {
                // End of stream is the normal way out: the unfinished line is kept even when
                // empty, so a text ending in a newline yields a final empty string.
                lines.addElement(new String(chars, 0, length));
                texts = new String[lines.size()];
                lines.copyInto(texts);
            } catch (IOException e) {
            }

            try {
                data.close();
            } catch (IOException e) {
            }

            lines.removeAllElements();
        }

        return texts;
    }

    /**
     * State shared by setupList, drawList and clearList, so only one list exists at a time.
     */
    public static Sprite listFont;
    public static int listWidth;
    public static int listHeight;
    public static int listScroll;
    public static short itemCount = 0;
    public static short[] itemOffsets = null;
    public static String[] items = null;
    /**
     * Both offscreen images are listWidth by listHeight: scrollImage holds the list as last drawn
     * at listScroll, backImage receives the next frame, and drawList swaps them.
     */
    public static Image scrollImage = null;
    private static Graphics scrollGraphics = null;
    public static Image backImage = null;
    private static Graphics backGraphics = null;

    /**
     * Centres each item horizontally; e.g. width 100 and a text 40 pixels wide give offset 30,
     * since the shift applies to the whole difference. The items array is kept by reference, not
     * copied.
     */
    public static void setupList(Sprite font, String[] items, int width, int height) {
        listFont = font;
        // Makes the first drawList see a changed scroll position, unless scrollY is itself
        // Integer.MAX_VALUE, and so redraw the full height, because the difference is capped at
        // listHeight.
        listScroll = Integer.MAX_VALUE;
        listWidth = width;
        listHeight = height;
        App.items = items;
        itemCount = (short) items.length;
        int idx;
        // The offsets array is reused when it is large enough, so it may be longer than itemCount.
        if (itemOffsets == null || itemOffsets.length < items.length) {
            itemOffsets = new short[itemCount];
        }

        for (idx = 0; idx < itemCount; ++idx) {
            itemOffsets[idx] = (short) (width - listFont.measureText(App.items[idx]) >> 1);
        }

    }

    /**
     * Also nulls the entries of the array passed to setupList, since only its reference was
     * stored, and drops both offscreen images so the next list recreates them at its own size.
     */
    public static void clearList() {
        if (itemCount != 0) {
            listFont = null;

            for (int idx = 0; idx < itemCount; ++idx) {
                items[idx] = null;
            }

            items = null;
            backImage = null;
            scrollImage = null;
            backGraphics = null;
            scrollGraphics = null;
            itemCount = 0;
        }
    }

    /**
     * Content row y appears at y + scrollY, so scrolling down means a more negative scrollY. When
     * the scroll changed, the previous image is shifted by the change and only the newly exposed
     * strip is filled with color and has its rows redrawn; an unchanged scroll only blits the
     * cached image.
     */
    public static void drawList(Graphics graphics, int x, int y, int scrollY, int color) {
        if (itemCount != 0) {
            if (scrollY != listScroll) {
                if (scrollImage == null) {
                    scrollImage = Image.createImage(listWidth, listHeight);
                    scrollGraphics = scrollImage.getGraphics();
                    backImage = Image.createImage(listWidth, listHeight);
                    backGraphics = backImage.getGraphics();
                }

                // only the strip uncovered by the scroll is redrawn
                int height = Math.min(Math.abs(listScroll - scrollY), listHeight);
                int bottomY;
                int topY;
                // Example with listHeight 50, a row pitch of 12 and listScroll 0 moving to scrollY
                // -10: height is 10, bottomY 59 and topY 50 in content coordinates, so only row 4
                // is redrawn, into the 10-pixel strip starting at view y 40.
                if (scrollY < listScroll) {
                    bottomY = -scrollY + listHeight - 1;
                    topY = bottomY - height + 1;
                } else {
                    topY = -scrollY;
                    bottomY = topY + height - 1;
                }

                // listFont.posX is used as the height of one row; clamp keeps the indexes valid
                // when the strip reaches past the first or last item.
                int first = clamp(topY / listFont.posX, 0, itemCount - 1);
                int last = clamp(bottomY / listFont.posX, 0, itemCount - 1);
                // Copies the old view shifted by the scroll change; the exposed strip is painted
                // over next.
                backGraphics.drawImage(scrollImage, 0, scrollY - listScroll, 0);
                listScroll = scrollY;
                backGraphics.setColor(color);
                backGraphics.fillRect(0, topY + scrollY, listWidth, bottomY - topY + 1);
                int lineY = scrollY + first * listFont.posX;

                for (int idx = first; idx <= last; ++idx) {
                    listFont.drawText(backGraphics, items[idx], itemOffsets[idx], lineY, 0);
                    lineY += listFont.posX;
                }

                // The swap makes scrollImage the finished view, while the old image becomes the
                // target of the next redraw.
                Image tmpImage = scrollImage;
                scrollImage = backImage;
                backImage = tmpImage;
                Graphics tmpGraphics = scrollGraphics;
                scrollGraphics = backGraphics;
                backGraphics = tmpGraphics;
            }

            graphics.drawImage(scrollImage, x, y, 0);
        }
    }

    /**
     * Draws value as exactly digits decimal digits, right to left with a 1-pixel gap, so leading
     * zeros appear and higher digits are dropped; digitImage is a vertical strip of ten glyph
     * rows, row d for digit d. E.g. value 42, digits 3, glyph width 5 draw 2 at posX + 12, 4 at
     * posX + 6 and 0 at posX.
     */
    public static void drawDigits(Graphics graphics, int value, int digits, int posX, int posY, Image digitImage) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int digitWidth = digitImage.getWidth();
        int digitHeight = digitImage.getHeight() / 10;
        int xPos = posX + (digits - 1) * (digitWidth + 1);

        for (int remaining = digits; remaining-- > 0; value /= 10) {
            int digit = value % 10;
            // Clipping to one cell and shifting the strip up by digit rows shows only the wanted
            // glyph; the caller's clip is restored afterwards.
            graphics.setClip(xPos, posY, digitWidth, digitHeight);
            graphics.drawImage(digitImage, xPos, posY - digit * digitHeight, 0);
            xPos -= digitWidth + 1;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static int panelWidth;
    public static int panelHeight;
    public static int centerX;
    public static int centerY;

    public static boolean layoutReady = false;

    /**
     * Centres a panel of at most 128 by 128 on the screen and gives the GameScreen board the panel
     * width, leaving 17 pixels above and 25 below. E.g. a 176 by 208 screen gives originX 24,
     * originY 40 and boardHeight 86.
     */
    public static final void layoutScreen() {
        screenWidth = GameCanvas.instance.getWidth();
        screenHeight = GameCanvas.instance.getHeight();
        panelWidth = Math.min(screenWidth, 128);
        panelHeight = Math.min(screenHeight, 128);
        centerX = panelWidth >> 1;
        centerY = panelHeight >> 1;
        // The shift binds looser than the subtraction, so this halves the spare width.
        originX = screenWidth - panelWidth >> 1;
        originY = screenHeight - panelHeight >> 1;
        GameScreen.boardX = 0;
        GameScreen.boardY = 17;
        GameScreen.boardWidth = panelWidth;
        GameScreen.boardHeight = panelHeight - 17 - 25;
        layoutReady = true;
    }

    /**
     * Expects an unsigned count byte (0 to 255) followed by that many big-endian ints.
     */
    public static int[] loadIntArray(String path) throws IOException {
        DataInputStream inputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));
        int count = inputStream.readByte() & 255;
        int[] numbers = new int[count];

        for (int idx = 0; idx < numbers.length; ++idx) {
            numbers[idx] = inputStream.readInt();
        }

        inputStream.close();
        return numbers;
    }

    /**
     * Expects an unsigned byte giving the row count, then each row in the loadIntArray format, so
     * rows may differ in length.
     */
    public static int[][] loadIntArray2D(String path) throws IOException {
        DataInputStream inputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(path));
        int mainCount = inputStream.readByte() & 255;
        int[][] numbers = new int[mainCount][];

        for (int idx = 0; idx < numbers.length; ++idx) {
            int count = inputStream.readByte() & 255;
            numbers[idx] = new int[count];

            for (int jdx = 0; jdx < count; ++jdx) {
                numbers[idx][jdx] = inputStream.readInt();
            }
        }

        inputStream.close();
        return numbers;
    }
}
