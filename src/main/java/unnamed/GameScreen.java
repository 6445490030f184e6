/*
 * Runs both the title menu and a seven-piece puzzle in which pieces are moved into a figure
 * outline, choosing per instance by kind. The no-argument constructor leaves kind at 0, so the
 * dispatch methods (start, activate, update, render, onKey, onLeave, onVisibility, deactivate)
 * route to the menu code; the int constructor sets kind to -1 and routes them to the gameplay
 * code. The menu is a per-frame state machine on the static phase and the game is one on the
 * static stage; each update reads the GameCanvas.instance.keyState bitmask and clears the bits it
 * consumed so that one press acts once. Static fields such as phase, mode, levelCode, score,
 * pieces and boardPoints are shared by both instances, which is how the menu starts a run and how
 * the game hands its ending back to the menu. Positions and outline points are 24.8 fixed point,
 * so a value shifted right by 8 is in pixels.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Many fields serve the menu and the game under different meanings; for example, in gameplay
 * minOffset is the selected piece, pointCount is the outline vertex count, and leftSoftKey and
 * rightSoftKey hold banner texts.
 */
public final class GameScreen extends Scene {
  /**
   * Menu state: 1 loads the logo, 2 asks about sound, 3 animates the logo, 4 waits on the intro
   * image, 5 is the list, 6 scrolls the about text, 7 is the scrollable help, 8 is the ending
   * text, 9 shows the best score. It is static so the gameplay instance can set 8 before returning
   * to the menu.
   */
  public static byte phase;
  public byte[] itemIndex;
  public String[] lines;
  public byte cursor;
  /**
   * Animated pixel y of the cursor; rows are 25 pixels apart and cursorY glides toward
   * targetCursorY, and the menu ignores input until the two are equal.
   */
  public int cursorY;
  public int targetCursorY;
  /**
   * In the menu, Integer.MAX_VALUE asks renderMenu to recompute the scroll limits; in gameplay it
   * holds the banner's remaining hold frames, where 0 means wait for a key.
   */
  public int menuOffset;
  public int minOffset;
  public int slideX;
  public byte firstIndex;
  public byte visibleCount;
  public String leftSoftKey;
  public String rightSoftKey;
  /**
   * Animated x of the left selection arrow; Integer.MAX_VALUE makes the first render place both
   * arrows at their targets instead of gliding from off screen.
   */
  public int selLeft;
  public int pointCount;
  public int selRight;
  public int selEnd;
  public int textScroll;
  /**
   * Help-text scroll speed in pixels per frame, kept within -5..5; in gameplay it is the banner
   * step (1 slide in, 2 hold, 3 slide out).
   */
  public byte animStep;
  public Sprite menuSprite;
  public Image overlayImage;
  public int slideY;
  public String musicName;
  public Image bgImage;
  /**
   * During the logo it counts down the hold frames; in gameplay it and velocityY are the selected
   * piece's speed in pixels per frame.
   */
  public int velocityX;
  public Image pieceImage;
  public int dropY1;
  public int velocityY;
  public int dropY2;
  public int introY;
  public int kind;
  /**
   * Gameplay state: 0 init, 1 load background and script, 2 save and start dialogue, 3 dialogue, 4
   * load level, 5 title banner, 6 play, 7 solved banner, 8 figure picker, 100 time-out banner.
   */
  public static byte stage;
  public static byte modeCampaign = 0;
  public static byte modeFigures = 1;
  public static byte mode;
  public static int boardX;
  public static int boardY;
  public static int boardWidth;
  public static int boardHeight;
  public boolean dialogOpen;
  /**
   * One point array per shape loaded from PIECES.bin; each piece picks its shape through initData.
   */
  public static int[][] pieceShapes;
  /**
   * One colour array per piece; entry 3 fills a resting piece, entry 5 fills a lifted one, and the
   * whole array is passed to drawOutline.
   */
  public static int[][] pieceColors;
  /**
   * Four ints per piece: shape index, start x, start y and start angle, read at index piece * 4.
   */
  public static int[] initData;
  public static Sprite[] pieces;
  public boolean pieceSelected;
  /**
   * Figure-index table read in stage 0; only its length, the number of figures, is used by the
   * picker.
   */
  public short[] levelOffsets;
  /**
   * Outline vertices as x,y pairs in 24.8 fixed point with boardX and boardY already added; 64
   * ints hold up to 32 vertices.
   */
  public static int[] boardPoints;
  public Sprite gameAnim;
  public Sprite effects;
  /**
   * Countdown in frames, shown as timeTicks / 16 seconds, so 1920 displays as 02:00.
   */
  public long timeTicks;
  /**
   * High byte is the world and low byte the level within it (1..5); 257 is 0x0101, world 1 level
   * 1.
   */
  public static short levelCode;
  public static int score;
  /**
   * Dialogue text y in 24.8 fixed point; it starts at 23 pixels and decreases as the text scrolls
   * up.
   */
  public short dialogScroll;
  public Sprite bossSprite;
  public Sprite bossAnim;
  public static boolean tutorialActive = false;
  /**
   * Bitmask of tutorials already shown, bit n for tutorial n; -1 sets every bit so none will
   * appear.
   */
  public static int tutorialsShown = 0;
  public static String[] tutorialLines = null;

  /**
   * Builds the menu instance; kind keeps its default 0, and phase 1 makes the first updateMenu
   * load the logo.
   */
  public GameScreen() {
    this.cursor = 0;
    this.musicName = null;
    phase = 1;
    this.selLeft = Integer.MAX_VALUE;
    this.rightSoftKey = null;
    this.leftSoftKey = null;
  }

  /**
   * On resume the tune saved at pause is replayed only while sound is enabled, and clearing
   * layoutReady makes the next render relayout and clear the whole screen; on pause the current
   * tune name is kept so it can be resumed.
   */
  public void setSound(boolean onOff) {
    if (onOff) {
      if (this.musicName != null) {
        if (App.soundOn) {
          App.playMusic(this.musicName, -1);
        }
        this.musicName = null;
      }
      App.layoutReady = false;
    } else {
      this.musicName = App.currentMidi;
      App.stopMusic();
    }
    GameCanvas.instance.paused = !onOff;
  }

  /**
   * Resets the list to the main menu, which needs itemIndex already built by loadMenu. For the
   * ending (phase 8) it loads the end image and wraps end.txt into a list that fits between the
   * image and the soft-key bar, starting the scroll at the bottom of that area so the text rises
   * into view. Phase 1 skips the title music because phase 3 starts it after the sound prompt.
   */
  public boolean startMenu() {
    selectRange(0, 8, 0);
    App.ticks = 0;
    if (phase == 8) {
      try {
        System.gc();
        this.overlayImage = Image.createImage("/end.png");
        App.setupList(App.smallFont, App.loadTexts("/end.txt", App.smallFont, App.panelWidth - 5), App.panelWidth,
            App.panelHeight - this.overlayImage.getHeight() - 5 - (App.largeFont.posX + 3));
        GameCanvas.instance.keyState = 0;
        this.textScroll = App.panelHeight - this.overlayImage.getHeight() - 5;
      } catch (IOException ignored) {
      }
    }
    if (phase != 1) {
      App.playMusic("/title.mid", -1);
    }
    App.layoutReady = false;
    return true;
  }

  public void silence() {
    App.stopMusic();
  }

  public void loadMenu() {
    System.gc();
    try {
      this.menuSprite = new Sprite(0).load("/menu.s");
      this.lines = App.loadTexts("/menu.txt", null, 0);
      this.itemIndex = new byte[this.lines.length];
      byte next = 0;
      for (int i = 0; i < this.itemIndex.length; i++) {
        if (i != 2 && i != 3 && i != 7) {
          this.itemIndex[i] = next++;
        } else {
          // hidden entry: drop its line and shift the rest up
          this.itemIndex[i] = -1;
          System.arraycopy(this.lines, next + 1, this.lines, next, this.lines.length - next - 1);
        }
      }
    } catch (IOException ignored) {
    }
    super.activate();
  }

  /**
   * Nulls each text entry before dropping the array so the memory can be reclaimed by the gc call
   * below.
   */
  public void unloadMenu() {
    for (int i = this.lines.length - 1; i >= 0; i--) {
      this.lines[i] = null;
    }
    this.lines = null;
    this.menuSprite.releaseParts();
    this.menuSprite = null;
    System.gc();
    super.deactivate();
  }

  /**
   * Menu keys are polled in updateMenu instead.
   */
  public void handleMenuInput() {
  }

  /**
   * Shows raw menu lines first..last and puts the cursor on selected; all three are raw numbers
   * translated through itemIndex. For (0, 8, 0), itemIndex[8] is 5, so six rows starting at row 0
   * are shown. Setting menuOffset to Integer.MAX_VALUE makes renderMenu recompute the scroll
   * limits for the new row count.
   */
  private void selectRange(int first, int last, int selected) {
    this.firstIndex = this.itemIndex[first];
    this.visibleCount = (byte) (this.itemIndex[last] - this.itemIndex[first] + 1);
    this.cursor = (byte) (this.itemIndex[selected] - this.firstIndex);
    this.menuOffset = Integer.MAX_VALUE;
    this.targetCursorY = this.cursorY = this.cursor * 25;
  }

  private void updateSoftKeys() {
    int left = -1;
    int right = -1;
    switch (phase) {
      case 2:
        left = 4;
        right = 5;
        break;
      case 5:
        left = 12;
        if (this.firstIndex != this.itemIndex[0]) {
          right = 13;
        }
        break;
      case 6:
      case 7:
      case 9:
        left = 12;
        right = 13;
        break;
      case 8:
        right = 13;
        break;
      default:
        break;
    }
    this.leftSoftKey = left != -1 ? App.texts[left] : null;
    this.rightSoftKey = right != -1 ? App.texts[right] : null;
  }

  /**
   * Advances the menu one frame. The key masks follow their effects below: 0x101 moves up, 0x202
   * moves down, 0x3010 selects, 0x2000 and 0x4000 are the left and right soft keys.
   */
  public void updateMenu() {
    short keys = GameCanvas.instance.keyState;
    switch (phase) {
      case 1:
        this.overlayImage = null;
        loadLogo();
        // Without sound enabled the sound prompt is skipped.
        phase = App.soundOn ? (byte) 2 : (byte) 3;
        break;
      case 2:
        if ((keys & 0x2000) != 0) {
          phase = 3;
          break;
        }
        if ((keys & 0x4000) != 0) {
          App.soundOn = false;
          App.saveSettings();
          phase = 3;
        }
        break;
      case 3:
        App.playMusic("/title.mid", -1);
        if (animateLogo()) {
          releaseLogo();
          GameCanvas.instance.keyState = 0;
          // Starts the menu shifted down so only the title part shows above the panel bottom;
          // phase 5 then slides it up 10 pixels per frame.
          this.slideY = App.panelHeight - this.menuSprite.parts[0].image.getHeight() - 2;
          try {
            this.overlayImage = Image.createImage("/intro.png");
          } catch (IOException ignored) {
          }
          phase = 4;
        }
        break;
      case 4:
        if ((keys & 0x3010) != 0) {
          this.overlayImage = null;
          phase = 5;
        }
        break;
      case 5:
        // While the list is still sliding in, nothing else runs; the intro image is dropped once
        // the slide ends.
        if (this.slideY != 0) {
          this.slideY = App.stepToward(this.slideY, 0, 10);
          if (this.slideY != 0) {
            break;
          }
          this.overlayImage = null;
        }
        this.cursorY = App.stepToward(this.cursorY, this.targetCursorY, 6);
        if (this.targetCursorY == this.cursorY) {
          // Keys are read only once the cursor glide has finished, so each step moves exactly one
          // 25-pixel row.
          if ((keys & 0x101) != 0) {
            if (this.cursor > 0) {
              this.cursor--;
              this.targetCursorY -= 25;
            }
          } else if ((keys & 0x202) != 0 && this.cursor < this.visibleCount - 1) {
            this.cursor++;
            this.targetCursorY += 25;
          }
          if ((keys & 0x3010) != 0) {
            int item;
            // Maps the selected row back to a raw line: 0 opens the play submenu (10..12), 1
            // toggles music, 4 shows the best score, 5 help, 6 about, 8 exits; in the play submenu
            // 10 opens the campaign submenu (14..16), 11 starts figure mode and 12 goes back; in
            // the campaign submenu 14 continues, 15 starts anew and 16 goes back.
            if ((item = this.firstIndex + this.cursor) == this.itemIndex[0]) {
              selectRange(10, 12, 10);
            } else if (item == this.itemIndex[1]) {
              if (App.soundOn = !App.soundOn) {
                App.playMusic("/title.mid", -1);
              } else {
                App.stopMusic();
              }
              App.saveSettings();
            } else if (item == this.itemIndex[2]) {
              switch (App.volume) {
                case 10:
                  App.volume = 50;
                  break;
                case 50:
                  App.volume = 100;
                  break;
                case 100:
                  App.volume = 10;
                  break;
                default:
                  break;
              }
              if (App.midiPlayer != null) {
                GameCanvas.setVolume(App.midiPlayer, App.volume);
              }
              App.saveSettings();
            } else if (item == this.itemIndex[3]) {
              App.vibrateOn = !App.vibrateOn;
              App.saveSettings();
            } else if (item == this.itemIndex[8]) {
              App.stopMusic();
              GameCanvas.instance.requestExit(true);
            } else if (item == this.itemIndex[10]) {
              selectRange(14, 16, 14);
            } else if (item == this.itemIndex[15]) {
              // A new campaign starts at world 1 level 1 with no score; switching nextScene hands
              // control to the gameplay instance through the shared statics.
              levelCode = 257;
              score = 0;
              mode = modeCampaign;
              GameCanvas.instance.nextScene = App.gameScene;
            } else if (item == this.itemIndex[14]) {
              levelCode = (short) App.savedLevel;
              score = App.savedScore;
              mode = modeCampaign;
              GameCanvas.instance.nextScene = App.gameScene;
            } else if (item == this.itemIndex[16]) {
              selectRange(10, 12, 10);
            } else if (item == this.itemIndex[11]) {
              levelCode = 1;
              mode = modeFigures;
              GameCanvas.instance.nextScene = App.gameScene;
            } else if (item == this.itemIndex[12]) {
              selectRange(0, 8, 0);
            } else if (item == this.itemIndex[5]) {
              System.gc();
              App.setupList(App.smallFont, App.loadTexts("/help.txt", App.smallFont, App.panelWidth - 5), App.panelWidth,
                  App.panelHeight - (App.largeFont.posX + 3));
              GameCanvas.instance.keyState = 0;
              this.animStep = 0;
              this.textScroll = 0;
              phase = 7;
            } else if (item == this.itemIndex[6]) {
              System.gc();
              App.setupList(App.smallFont, App.loadTexts("/about.txt", App.smallFont, App.panelWidth - 5), App.panelWidth,
                  App.panelHeight - (App.largeFont.posX + 3));
              GameCanvas.instance.keyState = 0;
              this.textScroll = App.panelHeight;
              phase = 6;
            } else if (item == this.itemIndex[4]) {
              phase = 9;
            }
            // Clears the select bits so the same press is not handled again on the next frame.
            GameCanvas.instance.keyState &= ~0x3010;
            break;
          }
          // The back key only acts when a right label is shown, so in the main list it does
          // nothing; it moves up one submenu level.
          if (this.rightSoftKey != null && (keys & 0x4000) != 0) {
            if (this.firstIndex == this.itemIndex[10]) {
              selectRange(0, 8, 0);
            } else if (this.firstIndex == this.itemIndex[14]) {
              selectRange(10, 12, 10);
            }
            GameCanvas.instance.keyState &= ~0x4000;
          }
        }
        break;
      case 6:
      case 7:
        // Any select or soft key closes the help or about text and frees its list.
        if ((keys & 0x7010) != 0) {
          GameCanvas.instance.keyState = 0;
          App.clearList();
          phase = 5;
        }
        if (phase == 7) {
          // Held keys accelerate the help text by one pixel per frame up to 5, and with no key the
          // speed decays by one toward 0.
          if ((keys & 0x202) != 0 && this.animStep > -5) {
            this.animStep--;
          } else if ((keys & 0x101) != 0 && this.animStep < 5) {
            this.animStep++;
          } else {
            this.animStep -= App.sign(this.animStep);
          }
          this.textScroll += this.animStep;
          int textHeight = App.itemCount * App.smallFont.posX;
          this.textScroll = App.clamp(this.textScroll, textHeight <= App.listHeight ? 0 : -(textHeight - App.listHeight), 0);
          break;
        }
        if (phase == 6) {
          // The about text rises one pixel per frame until all of it has passed the top, then the
          // list returns.
          if (this.textScroll > -App.itemCount * App.smallFont.posX) {
            this.textScroll--;
            break;
          }
          phase = 5;
        }
        break;
      case 8:
        if ((keys & 0x4000) != 0) {
          this.overlayImage = null;
          phase = 5;
          break;
        }
        // The ending text stops scrolling when four lines are left in view.
        if (this.textScroll > -(App.itemCount - 4) * App.smallFont.posX) {
          this.textScroll--;
        }
        break;
      case 9:
        if ((keys & 0x7010) != 0) {
          GameCanvas.instance.keyState = 0;
          phase = 5;
        }
        break;
      default:
        break;
    }
    // ticks drives the blinking prompts and arrow wobble in renderMenu.
    App.ticks++;
  }

  /**
   * Draws the current phase inside the panel, translated by slideY so the whole menu slides as
   * one.
   */
  public void renderMenu(Graphics g) {
    // After a layout change the whole screen is cleared, not just the panel.
    if (!App.layoutReady) {
      App.layoutScreen();
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, App.screenWidth, App.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, App.screenWidth, App.screenHeight);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(App.originX, App.originY, App.panelWidth, App.panelHeight);
    g.translate(App.originX, App.originY);
    g.translate(0, this.slideY);
    switch (phase) {
      case 2:
        g.setColor(403712);
        g.fillRect(0, 0, App.panelWidth, App.panelHeight);
        App.largeFont.drawText(g, App.texts[15], App.centerX, App.centerY, 17);
        break;
      case 3:
        drawLogo(g);
        break;
      case 4:
      case 5:
      case 9: {
        g.setColor(403712);
        // The fill starts at -slideY to cover the full panel even though the drawing is translated
        // down.
        g.fillRect(0, -this.slideY, App.panelWidth, App.panelHeight);
        if (this.overlayImage != null) {
          g.drawImage(this.overlayImage, App.centerX - 55, -70, 0);
        }
        this.menuSprite.drawPart(g, 0, App.centerX, 0, 0);
        // The prompt blinks, shown on 8 frames of every 16.
        if (phase == 4 && (App.ticks & 0xf) > 7) {
          App.smallFont.drawText(g, App.texts[3], App.centerX, App.centerY - this.slideY, 17);
        }
        int top = this.menuSprite.parts[0].image.getHeight() + 10;
        if (phase == 9) {
          // Vertical middle of the area under the title: (panelHeight - top) / 2 below top.
          int y = top + (App.panelHeight - top >> 1);
          g.setColor(403712);
          g.fillRect(0, 0, App.panelWidth, App.panelHeight);
          this.menuSprite.drawPart(g, 0, App.centerX, 0, 0);
          App.smallFont.drawText(g, App.texts[11], App.centerX, y, 33);
          App.smallFont.drawText(g, Integer.toString(App.bestScore), App.centerX, y, 1);
          break;
        }
        // Space for rows between the title and the soft-key bar.
        int areaHeight = App.panelHeight - top - (App.largeFont.posX + 5);
        // Limits are computed once per row set: a list that fits gets equal limits, so it stays
        // centred, e.g. area 150 and four rows (100 pixels) give (50 >> 1) + 12 = 37; a longer
        // list may scroll from 12 down to area - rows + 12.
        if (this.menuOffset == Integer.MAX_VALUE) {
          int itemsHeight;
          if ((itemsHeight = this.visibleCount * 25) < areaHeight) {
            this.minOffset = this.slideX = (areaHeight - itemsHeight >> 1) + 12;
          } else {
            this.minOffset = areaHeight - itemsHeight + 12;
            this.slideX = 12;
          }
        }
        // Tries to keep the cursor row at the middle of the area, then clamps to the limits above.
        this.menuOffset = (areaHeight >> 1) - this.cursorY;
        this.menuOffset = App.clamp(this.menuOffset, this.minOffset, this.slideX);
        g.translate(0, top);
        g.clipRect(0, 0, App.panelWidth, areaHeight);
        int y = this.menuOffset;
        int selectedWidth = 0;
        for (int row = 0; row < this.visibleCount; row++) {
          int item = this.firstIndex + row;
          String text = this.lines[item];
          if (item == this.itemIndex[1]) {
            text = text + (App.soundOn ? this.lines[this.itemIndex[18]] : this.lines[this.itemIndex[19]]);
          } else if (item == this.itemIndex[2]) {
            switch (App.volume) {
              case 10:
                text = text + this.lines[this.itemIndex[20]];
                break;
              case 50:
                text = text + this.lines[this.itemIndex[21]];
                break;
              case 100:
                text = text + this.lines[this.itemIndex[22]];
                break;
              default:
                break;
            }
          } else if (item == this.itemIndex[3]) {
            text = text + this.lines[this.itemIndex[19]];
          }
          if (row == this.cursor) {
            selectedWidth = App.smallFont.measureText(text);
          }
          // The selected row uses the highlighted frame only after the cursor glide has finished.
          this.menuSprite.drawPart(g, row == this.cursor && this.targetCursorY == this.cursorY ? 2 : 1, App.centerX, y, 0);
          App.smallFont.drawText(g, text, App.centerX, y, 65);
          y += 25;
        }
        // Arrow targets sit 5 pixels outside the selected text, which is centred; pointCount and
        // selEnd hold them.
        int left = App.panelWidth - selectedWidth >> 1;
        this.pointCount = left - 5;
        this.selEnd = left + selectedWidth + 5;
        if (this.selLeft == Integer.MAX_VALUE) {
          this.selLeft = this.pointCount;
          this.selRight = this.selEnd;
        }
        // Arrows glide 5 pixels per frame toward new targets when the text width changes.
        this.selLeft = App.stepToward(this.selLeft, this.pointCount, 5);
        this.selRight = App.stepToward(this.selRight, this.selEnd, 5);
        int leftX = this.selLeft;
        int rightX = this.selRight;
        // arrows wobble once they have reached the selected item
        if (this.selLeft == this.pointCount) {
          leftX -= App.ticks & 3;
          rightX += App.ticks & 3;
        }
        this.menuSprite.drawPart(g, 3, leftX, this.menuOffset + this.cursorY, 0);
        this.menuSprite.drawPart(g, 4, rightX, this.menuOffset + this.cursorY, 0);
        g.translate(0, -top);
        break;
      }
      case 6:
      case 7:
        App.drawList(g, 0, 0, this.textScroll, 403712);
        break;
      case 8:
        if (this.overlayImage != null) {
          g.setColor(11117);
          g.fillRect(0, 0, App.panelWidth, App.panelHeight);
          g.drawImage(this.overlayImage, App.centerX, 5, 17);
          App.drawList(g, 0, this.overlayImage.getHeight() + 5, this.textScroll, 11117);
        }
        break;
      default:
        break;
    }
    updateSoftKeys();
    if (this.leftSoftKey != null || this.rightSoftKey != null) {
      // The clip starts at -slideY because the translation still includes the slide offset.
      g.setClip(0, -this.slideY, App.panelWidth, App.panelHeight);
      g.setColor(15849473);
      // Two one-pixel rules are drawn just above the soft-key bar, whose height follows
      // largeFont.posX, used here as the line height.
      g.fillRect(0, App.panelHeight - App.largeFont.posX - 3, App.panelWidth, 1);
      g.setColor(7022080);
      g.fillRect(0, App.panelHeight - App.largeFont.posX - 2, App.panelWidth, 1);
      if (this.leftSoftKey != null) {
        App.largeFont.drawText(g, this.leftSoftKey, 0, App.panelHeight - 1, 32);
      }
      if (this.rightSoftKey != null) {
        App.largeFont.drawText(g, this.rightSoftKey, App.panelWidth, App.panelHeight - 1, 34);
      }
    }
  }

  /**
   * Two images are loaded for the logo; the second is drawn twice as falling pieces, starting 100
   * and 150 pixels above their rest position.
   */
  private void loadLogo() {
    try {
      this.bgImage = Image.createImage("/m.png");
      this.pieceImage = Image.createImage("/p.png");
    } catch (Exception ignored) {
    }
    this.dropY1 = -100;
    this.velocityY = 0;
    this.dropY2 = -150;
    this.introY = 0;
    // hold the logo for about two seconds
    this.velocityX = (int) (2L * (1000L / GameCanvas.instance.frameDelayMs));
  }

  private void releaseLogo() {
    this.pieceImage = null;
    this.bgImage = null;
  }

  /**
   * Each piece falls with speed growing by 1 per frame up to 9 and bounces at y 8 keeping three
   * quarters of its speed, truncated toward zero, so 9 becomes -6 and 1 becomes 0 and the bounce
   * dies out. The hold countdown runs only while both pieces rest, and the method returns true
   * when it reaches 0 or as soon as any key is held.
   */
  private boolean animateLogo() {
    if (++this.velocityY > 9) {
      this.velocityY = 9;
    }
    if ((this.dropY1 += this.velocityY) > 8) {
      this.dropY1 = 8;
      this.velocityY = -this.velocityY * 3 / 4;
    }
    if (++this.introY > 9) {
      this.introY = 9;
    }
    if ((this.dropY2 += this.introY) > 8) {
      this.dropY2 = 8;
      this.introY = -this.introY * 3 / 4;
    }
    if (this.dropY1 == 8 && this.velocityY == 0 && this.dropY2 == 8 && this.introY == 0) {
      this.velocityX--;
    }
    if (this.velocityX != 0 && GameCanvas.instance.keyState == 0) {
      return false;
    }
    return true;
  }

  private void drawLogo(Graphics g) {
    int width = App.panelWidth;
    int height = App.panelHeight;
    // Centres the logo image; the pieces are placed at fixed offsets 73 and 97 inside it.
    int x = width - this.bgImage.getWidth() >> 1;
    int y = height - this.bgImage.getHeight() >> 1;
    g.setColor(16737792);
    g.fillRect(0, 0, width, height);
    g.drawImage(this.bgImage, x, y, 0);
    g.drawImage(this.pieceImage, x + 73, y + this.dropY1, 0);
    g.drawImage(this.pieceImage, x + 97, y + this.dropY2, 0);
  }

  /**
   * Builds the gameplay instance: kind -1 routes dispatch to the game code. It also allocates the
   * shared seven-piece array and a 32-vertex outline buffer and resets the campaign to 1-1 with no
   * score, so these statics are replaced on each construction.
   */
  public GameScreen(int type) {
    this.kind = -1;
    this.musicName = null;
    pieces = new Sprite[7];
    boardPoints = new int[64];
    levelCode = 257;
    score = 0;
  }

  /**
   * Same as setSound except that the saved tune is replayed without checking App.soundOn.
   */
  public final void setGameSound(boolean onOff) {
    if (onOff) {
      if (this.musicName != null) {
        App.playMusic(this.musicName, -1);
        this.musicName = null;
      }
      App.layoutReady = false;
    } else {
      this.musicName = App.currentMidi;
      App.stopMusic();
    }
    GameCanvas.instance.paused = !onOff;
  }

  public void onVisibility(boolean onOff) {
    if (this.kind != -1) {
      setSound(onOff);
      return;
    }
    setGameSound(onOff);
  }

  /**
   * stage 0 makes the next updateGameplay start the load sequence.
   */
  public final boolean startPlay() {
    this.dialogOpen = false;
    App.stopMusic();
    stage = 0;
    App.layoutReady = false;
    return true;
  }

  public boolean start() {
    if (this.kind != -1) {
      return startMenu();
    }
    return startPlay();
  }

  public final void silenceGame() {
    App.stopMusic();
  }

  public void onLeave() {
    if (this.kind != -1) {
      silence();
      return;
    }
    silenceGame();
  }

  /**
   * Loads the piece tables and game sprites, then builds each piece from the shape whose index is
   * the first of its four initData values.
   */
  public final void loadGame() {
    System.gc();
    try {
      initData = App.loadIntArray("/PLAY_INIT.bin");
      pieceShapes = App.loadIntArray2D("/PIECES.bin");
      pieceColors = App.loadIntArray2D("/GR.bin");
      this.menuSprite = new Sprite(0).load("/game.s");
      this.gameAnim = new Sprite().loadFrames("/game.a", this.menuSprite);
      this.effects = new Sprite(5, 0, 0, 0, 0);
    } catch (Exception ignored) {
    }
    for (int i = 0; i < 7; i++) {
      pieces[i] = new Sprite(pieceShapes[initData[i << 2]]);
    }
    super.activate();
  }

  public void activate() {
    if (this.kind != -1) {
      loadMenu();
      return;
    }
    loadGame();
  }

  /**
   * Dropping bgImage makes renderGame create fresh offscreen images on the next entry.
   */
  public final void unloadGame() {
    initData = null;
    for (int i = 0; i < pieceShapes.length; i++) {
      pieceShapes[i] = null;
    }
    pieceShapes = null;
    for (int i = 0; i < pieceColors.length; i++) {
      pieceColors[i] = null;
    }
    pieceColors = null;
    this.menuSprite.releaseParts();
    this.menuSprite = null;
    this.gameAnim.releaseFrames();
    this.gameAnim = null;
    this.effects.releaseAll();
    this.effects = null;
    this.levelOffsets = null;
    this.bgImage = null;
    for (int i = 0; i < 7; i++) {
      pieces[i] = null;
    }
    System.gc();
    super.deactivate();
  }

  public void deactivate() {
    if (this.kind != -1) {
      unloadMenu();
      return;
    }
    unloadGame();
  }

  /**
   * Handles the tutorial box and the quit dialog before updateGameplay sees the keys, clearing
   * keyState so the press does not also move pieces. In the dialog 0x4000 cancels and 0x2000
   * confirms, returning a campaign to the main scene and a figure run to the picker (stage 8); the
   * dialog can only be opened with 0x4000 during play (stage 6).
   */
  public final void handleDialogInput() {
    short keys = GameCanvas.instance.keyState;
    if (tutorialActive && (keys & 0x1010) != 0) {
      hideTutorial();
      GameCanvas.instance.keyState = 0;
      return;
    }
    if (this.dialogOpen) {
      if ((keys & 0x4000) == 0) {
        if ((keys & 0x2000) != 0) {
          if (mode == modeCampaign) {
            GameCanvas.instance.nextScene = App.mainScene;
          } else {
            stage = 8;
          }
          this.dialogOpen = false;
        }
      } else {
        this.dialogOpen = false;
      }
      GameCanvas.instance.keyState = 0;
      return;
    }
    if (stage == 6 && (keys & 0x4000) != 0) {
      this.dialogOpen = true;
      GameCanvas.instance.keyState = 0;
    }
  }

  public void onKey() {
    if (this.kind != -1) {
      handleMenuInput();
      return;
    }
    handleDialogInput();
  }

  /**
   * Reads the current figure outline into boardPoints and, when full is set, draws the board and
   * puts the pieces at their start spots.
   */
  public void loadLevel(boolean full) {
    this.velocityY = 0;
    this.velocityX = 0;
    this.pieceSelected = false;
    this.minOffset = 0;
    // Precedence makes this (boardX + boardWidth / 2) << 8, the board centre in fixed point.
    int centerX = boardX + (boardWidth >> 1) << 8;
    int centerY = boardY + (boardHeight >> 1) << 8;
    int minX = Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxY = Integer.MIN_VALUE;
    try {
      DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(mode == modeFigures ? "/fig.ndx" : "/hist.ndx"));
      // Skips the figure count; the index is one unsigned 16-bit offset per figure.
      dis.readShort();
      int level;
      if (mode == modeCampaign) {
        // Campaign figure number is (world - 1) * 5 + (level - 1), so levelCode 0x0203 reads entry
        // 7.
        level = ((levelCode >> 8 & 0xFF) - 1) * 5 + ((levelCode & 0xFF) - 1);
      } else {
        level = App.figureIndex;
      }
      dis.skipBytes(level << 1);
      int offset = dis.readShort() & 0xFFFF;
      dis.close();
      DataInputStream figure = new DataInputStream(this.getClass().getResourceAsStream(mode == modeFigures ? "/fig.fig" : "/hist.fig"));
      figure.skipBytes(offset);
      // The count in the file is of ints, x and y counted separately, and is halved after the loop
      // to a vertex count.
      this.pointCount = figure.readShort();
      for (int i = 0; i < this.pointCount; i += 2) {
        // Each file value is multiplied by 8 before being added to the fixed-point centre, so 320
        // becomes 2560, i.e. 10 pixels.
        int px = figure.readInt() * 2048 >> 8;
        int py = figure.readInt() * 2048 >> 8;
        boardPoints[i] = centerX + px;
        boardPoints[i + 1] = centerY + py;
        if (px < minX) {
          minX = px;
        }
        if (px > maxX) {
          maxX = px;
        }
        if (py < minY) {
          minY = py;
        }
        if (py > maxY) {
          maxY = py;
        }
      }
      figure.close();
      this.pointCount >>= 1;
    } catch (IOException ignored) {
    }
    // Bounding-box size of the outline in fixed point, used to size the shadow under the board.
    int width = maxX - minX + 1;
    int height = maxY - minY + 1;
    if (full) {
      // renderBoard moves the pieces to their solution to draw a hint, so start positions must be
      // set after it.
      this.renderBoard(width, height);
      // Pieces line up 8 pixels above a point 12 pixels from the panel bottom, each 2 pixels plus
      // its initData x from the left.
      int startY = (App.panelHeight - 12 << 8) - 2048;
      for (int i = 0; i < 7; i++) {
        int base = i << 2;
        pieces[i].setup(512 + (initData[base + 1] * 2048 >> 8), startY + (initData[base + 2] * 2048 >> 8), initData[base + 3], false);
      }
      this.drawPieces();
    }
  }

  /**
   * Draws a closed outline of len vertices from fixed-point pairs; for len 3, last is 4 and it
   * draws 0 to 1, 1 to 2 and then 2 back to 0.
   */
  public static void drawPolyline(Graphics g, int[] buf, int len) {
    int last = len - 1 << 1;
    for (int i = 0; i < last; i += 2) {
      g.drawLine(buf[i] >> 8, buf[i + 1] >> 8, buf[i + 2] >> 8, buf[i + 3] >> 8);
    }
    g.drawLine(buf[last] >> 8, buf[last + 1] >> 8, buf[0] >> 8, buf[1] >> 8);
  }

  /**
   * Even-odd crossing test on pixel-truncated coordinates: each edge from one vertex to the next,
   * plus the closing edge back to vertex 0, toggles inside when it crosses the point's row to the
   * right of the point. For the square (0,0) (10,0) (10,10) (0,10) and point (5,5), only the right
   * edge crosses at x 10 > 5, so the result is inside. offsetX and offsetY are added to every
   * vertex before truncation.
   */
  public static boolean pointInPolygon(int px, int py, int[] xs, int numPoints, int offsetX, int offsetY, boolean includeEdge) {
    int x = px >> 8;
    int y = py >> 8;
    boolean inside = false;
    int startX = offsetX + xs[0] >> 8;
    int startY = offsetY + xs[1] >> 8;
    int remaining = numPoints;
    int index = 2;
    while (remaining != 0) {
      int cx;
      int cy;
      if (remaining != 1) {
        cx = offsetX + xs[index] >> 8;
        cy = offsetY + xs[index + 1] >> 8;
      } else {
        cx = offsetX + xs[0] >> 8;
        cy = offsetY + xs[1] >> 8;
      }
      if (includeEdge) {
        if (startY != cy) {
          // The half-open test (one end at or above y, the other strictly below) stops a vertex
          // lying on the row from being counted twice.
          if (startY <= y && cy > y || cy <= y && startY > y) {
            int crossX;
            if ((crossX = startX + (cx - startX) * (y - startY) / (cy - startY)) > x) {
              inside = !inside;
            } else if (crossX == x) {
              return true;
            }
          }
        } else if (y == startY && (x >= startX && x <= cx || x >= cx && x <= startX)) {
          return true;
        }
      } else if (startY != cy && (startY <= y && cy > y || cy <= y && startY > y)) {
        int crossX;
        if ((crossX = startX + (cx - startX) * (y - startY) / (cy - startY)) > x) {
          inside = !inside;
        } else if (crossX == x) {
          // Without includeEdge a point exactly on a crossing is reported outside, so pieces that
          // only touch do not overlap.
          return false;
        }
      }
      startX = cx;
      startY = cy;
      remaining--;
      index += 2;
    }
    return inside;
  }

  /**
   * Snaps piece idx so its closest vertex lands on the nearest vertex of another piece or of the
   * outline. Distance is squared fixed-point length shifted right by 8, so 4096 is 4 pixels: an
   * offset of 3 pixels (768) gives 2304 and snaps, 5 pixels (1280) gives 6400 and does not. The
   * long casts keep the squares from overflowing int. Vertex offsets in transformed are added to
   * posX and posY.
   */
  public void nudgePiece(int idx) {
    int bestDistance = Integer.MAX_VALUE;
    int dx = 0;
    int dy = 0;
    int[] points = pieces[idx].transformed;
    int x = pieces[idx].posX;
    int y = pieces[idx].posY;
    for (int other = pieces.length - 1; other >= 0; other--) {
      if (other != idx) {
        int[] otherPoints = pieces[other].transformed;
        int otherX = pieces[other].posX;
        int otherY = pieces[other].posY;
        for (int i = points.length - 2; i >= 0; i -= 2) {
          int px = x + points[i];
          int py = y + points[i + 1];
          for (int j = otherPoints.length - 2; j >= 0; j -= 2) {
            int ox = otherX + otherPoints[j] - px;
            int oy = otherY + otherPoints[j + 1] - py;
            int distance;
            if ((distance = (int) ((long) ox * ox + (long) oy * oy >> 8)) <= 4096 && distance < bestDistance) {
              dx = ox;
              dy = oy;
              bestDistance = distance;
            }
          }
        }
      }
    }
    for (int i = points.length - 2; i >= 0; i -= 2) {
      int px = x + points[i];
      int py = y + points[i + 1];
      for (int j = (this.pointCount << 1) - 2; j >= 0; j -= 2) {
        int bx = boardPoints[j] - px;
        int by = boardPoints[j + 1] - py;
        int distance;
        if ((distance = (int) ((long) bx * bx + (long) by * by >> 8)) <= 4096 && distance < bestDistance) {
          dx = bx;
          dy = by;
          bestDistance = distance;
        }
      }
    }
    // snap onto a nearby corner of another piece or of the board outline
    if (bestDistance <= 4096) {
      pieces[idx].posX += dx;
      pieces[idx].posY += dy;
    }
  }

  /**
   * A piece is free when every vertex, pulled to 204/256 of its offset, lies inside or on the
   * outline and strictly outside every other piece. The pull keeps shared edges and corners from
   * counting as overlap; a 10-pixel offset (2560) becomes 2040, about 8 pixels.
   */
  public boolean isPieceFree(int n) {
    Sprite sprite = pieces[n];
    int[] points = sprite.transformed;
    for (int i = points.length - 2; i >= 0; i -= 2) {
      // test points pulled slightly towards the piece centre
      int px = sprite.posX + (points[i] * 204 >> 8);
      int py = sprite.posY + (points[i + 1] * 204 >> 8);
      if (!pointInPolygon(px, py, boardPoints, this.pointCount, 0, 0, true)) {
        return false;
      }
      for (int other = pieces.length - 1; other >= 0; other--) {
        if (other != n && pointInPolygon(px, py, pieces[other].transformed, pieces[other].transformed.length >> 1, pieces[other].posX, pieces[other].posY, false)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The figure counts as solved when no piece leaves the outline or overlaps another.
   */
  public boolean allPiecesFree() {
    for (int n = 0; n < pieces.length; n++) {
      if (!this.isPieceFree(n)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Starts a banner that slides the title in from the left and the subtitle from the right,
   * reusing rightSoftKey and leftSoftKey for the texts. With a widest text of 60 and panelWidth
   * 176 the title starts at -60 and leaves toward 236. A duration of 0 holds the banner until a
   * key is pressed.
   */
  public void showBanner(String title, String subtitle, int duration) {
    Sprite font = App.smallFont;
    this.rightSoftKey = title;
    int titleWidth = font.measureText(title);
    int subtitleWidth;
    if (subtitle != null) {
      this.leftSoftKey = subtitle;
      subtitleWidth = font.measureText(subtitle);
    } else {
      subtitleWidth = 0;
    }
    int startX = this.slideX = -Math.max(titleWidth, subtitleWidth);
    this.introY = App.panelWidth - startX;
    this.menuOffset = duration;
    this.animStep = 1;
  }

  /**
   * Returns true while the banner is running and false on the frame it has left the screen, after
   * clearing its texts.
   */
  public boolean updateBanner() {
    switch (this.animStep) {
      case 1:
        this.slideX = App.stepToward(this.slideX, App.centerX, 10);
        if (this.slideX == App.centerX) {
          if (this.menuOffset == 0) {
            // Clears keys on arrival so a key already held does not dismiss a key-waiting banner
            // at once.
            GameCanvas.instance.keyState = 0;
          }
          this.animStep = 2;
        }
        break;
      case 2:
        // without a duration the banner waits for a key
        if (this.menuOffset == 0) {
          if (GameCanvas.instance.keyState != 0) {
            this.animStep = 3;
          }
          break;
        }
        if (--this.menuOffset == 0) {
          this.animStep = 3;
        }
        break;
      case 3:
        this.slideX = App.stepToward(this.slideX, this.introY, 10);
        if (this.slideX == this.introY) {
          this.leftSoftKey = null;
          this.rightSoftKey = null;
          return false;
        }
        break;
      default:
        break;
    }
    return true;
  }

  public void paintBanner(Graphics g) {
    if (this.rightSoftKey != null) {
      App.smallFont.drawText(g, this.rightSoftKey, this.slideX, App.centerY, 1 | (this.leftSoftKey != null ? 32 : 16));
      if (this.leftSoftKey != null) {
        // The subtitle mirrors the title's x, so both meet at the centre.
        App.smallFont.drawText(g, this.leftSoftKey, App.panelWidth - this.slideX, App.centerY, 1);
      }
    }
  }

  public void loadBoss() {
    try {
      String bossName = "/boss" + (levelCode >> 8 & 0xFF);
      this.bossSprite = new Sprite(0).load(bossName + ".s");
      this.bossAnim = new Sprite().loadFrames("/boss.a", this.bossSprite);
      this.lines = App.loadTexts(bossName + ".txt", null, 0);
      this.visibleCount = 1;
      int levelNumber = levelCode & 0xFF;
      // skip the dialogue blocks of the earlier levels
      while (--levelNumber != 0) {
        while (this.lines[++this.visibleCount].length() > 1) {
        }
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Sets the text as a list 23 pixels high and starts it 23 pixels down so it scrolls up into
   * view.
   */
  public void showMessage(String[] text) {
    App.setupList(App.largeFont, text, App.panelWidth, 23);
    this.dialogScroll = 23 << 8;
    GameCanvas.instance.keyState = 0;
  }

  public void showLine(int n) {
    // Rewraps one script line to the panel width in the large font.
    this.showMessage(App.loadTextsFromBytes(this.lines[n].getBytes(), App.largeFont, App.panelWidth));
  }

  public void advanceLine() {
    // Reads the block's opening number into firstIndex, whose parity picks the speaker side, and
    // steps to the first dialogue line.
    this.firstIndex = Byte.parseByte(this.lines[this.visibleCount++]);
  }

  public boolean showNextLine() {
    // A short line marks the end of the block.
    if (this.lines[this.visibleCount].length() > 1) {
      this.showLine(this.visibleCount);
      return true;
    }
    return false;
  }

  /**
   * Scrolls the current line up about 0.55 pixels per frame (140/256), or 5.5 pixels (1408/256)
   * while select is held. Once the text has passed the top it frees the list, flips the speaker by
   * incrementing firstIndex, moves to the next line and returns false; it also returns false when
   * no text is set.
   */
  public boolean scrollText() {
    if (App.items != null) {
      if ((GameCanvas.instance.keyState & 0x3010) == 0) {
        this.dialogScroll -= 140;
      } else {
        this.dialogScroll -= 1408;
      }
      if (this.dialogScroll >> 8 < -(App.items.length * App.largeFont.posX)) {
        App.clearList();
        this.firstIndex++;
        this.visibleCount++;
        return false;
      }
      return true;
    }
    return false;
  }

  public void paintText(Graphics g) {
    App.listFont = App.largeFont;
    App.drawList(g, 0, App.panelHeight - 25 + 2, this.dialogScroll >> 8, 0);
  }

  /**
   * Finds the nearest other piece whose position lies in the given direction (1 up, 2 down, 3
   * left, 4 right) within a 45-degree cone, returning -1 if none. From (100,100) a piece at
   * (90,60) is 40 up and 10 across, so it qualifies for direction 1.
   */
  public int findNeighbor(int direction) {
    Sprite current = pieces[this.minOffset];
    int best = -1;
    int bestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < 7; i++) {
      if (i != this.minOffset) {
        Sprite other = pieces[i];
        int distance = Integer.MAX_VALUE;
        int offset = 0;
        switch (direction) {
          case 1:
            distance = current.posY - other.posY;
            offset = current.posX - other.posX;
            break;
          case 2:
            distance = other.posY - current.posY;
            offset = current.posX - other.posX;
            break;
          case 3:
            distance = current.posX - other.posX;
            offset = current.posY - other.posY;
            break;
          case 4:
            distance = other.posX - current.posX;
            offset = current.posY - other.posY;
            break;
          default:
            break;
        }
        if (distance > 0 && Math.abs(offset) < distance && distance < bestDistance) {
          best = i;
          bestDistance = distance;
        }
      }
    }
    return best;
  }

  public final void updateGameplay() {
    // Play pauses while a tutorial box is open; handleDialogInput closes it.
    if (tutorialActive) {
      return;
    }
    short keys = GameCanvas.instance.keyState;
    switch (stage) {
      case 0:
        App.ticks = 0;
        // A campaign goes straight to loading; figure mode reads the figure count, draws only the
        // outline and opens the picker.
        if (mode == modeCampaign) {
          stage = 1;
          break;
        }
        try {
          DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/fig.ndx"));
          short count = dis.readShort();
          this.levelOffsets = new short[count];
          for (int i = 0; i < count; i++) {
            this.levelOffsets[i] = dis.readShort();
          }
          dis.close();
        } catch (IOException ignored) {
        }
        this.loadLevel(false);
        App.playMusic("/play.mid", -1);
        stage = 8;
        break;
      case 1:
        this.loadBackground();
        if (mode == modeCampaign) {
          this.loadBoss();
        }
        stage = 2;
        break;
      case 2:
        // Progress is saved at the start of each level, so continuing resumes this level with the
        // score it started with.
        if (mode == modeCampaign) {
          App.savedLevel = levelCode;
          App.savedScore = score;
          if (score > App.bestScore) {
            App.bestScore = score;
          }
        }
        App.saveSettings();
        if (mode == modeCampaign) {
          // Campaign levels open with a dialogue block, with the two speaker animations at the
          // bottom corners.
          this.advanceLine();
          this.showNextLine();
          this.loadBackground();
          this.drawHud();
          this.effects.emit(this.gameAnim, 0, 100, 18, App.panelHeight - 25 - 10, 0, 0, 1);
          this.effects.emit(this.bossAnim, 1, 100, App.panelWidth - 18, App.panelHeight - 25 - 10, 0, 0, 1);
          App.playMusic("/intro.mid", -1);
          stage = 3;
          break;
        }
        stage = 4;
        break;
      case 3:
        if (!this.scrollText() && !this.showNextLine()) {
          this.effects.deactivate(0);
          this.effects.deactivate(1);
          stage = 4;
        }
        break;
      case 4:
        // Only a campaign counts down; figure mode keeps 0 and never times out.
        this.timeTicks = mode == modeCampaign ? 1920L : 0L;
        this.loadLevel(true);
        if (mode == modeCampaign) {
          this.showBanner(App.texts[0], (levelCode >> 8 & 0xFF) + "-" + (levelCode & 0xFF), 0);
        } else {
          this.showBanner(App.texts[9], Integer.toString(App.figureIndex + 1), 0);
        }
        App.playMusic("/play.mid", -1);
        stage = 5;
        // Returns before the effect update and tick so the heavy load frame is not counted.
        return;
      case 5:
        if (!this.updateBanner()) {
          // tutorials only on the very first figure of each mode
          if (mode == modeCampaign && levelCode == 257 || mode == modeFigures && App.figureIndex == 0) {
            tutorialsShown = 0;
            showTutorial(0);
          } else {
            tutorialsShown = -1;
          }
          stage = 6;
        }
        break;
      case 6: {
        if (mode == modeCampaign) {
          if (this.timeTicks > 0L) {
            this.timeTicks -= 1L;
          }
          // Time is up: saving the current level with a zero score makes continue restart this
          // level from 0.
          if (this.timeTicks == 0L) {
            this.showBanner(App.texts[7], App.texts[8], 0);
            if (mode == modeCampaign) {
              App.savedLevel = levelCode;
              if (score > App.bestScore) {
                App.bestScore = score;
              }
              App.savedScore = 0;
              App.saveSettings();
            }
            stage = 100;
          }
        }
        if (!this.dialogOpen) {
          // Select lifts or drops the selected piece. Dropping stops it, snaps it and checks for a
          // solution worth 1000 points in a campaign. Tutorials 1, 4 and 5 appear on the first
          // pick-up, drop and solve.
          if ((keys & 0x1010) != 0) {
            if (this.pieceSelected) {
              showTutorial(4);
              this.velocityY = 0;
              this.velocityX = 0;
              this.nudgePiece(this.minOffset);
              if (this.allPiecesFree()) {
                this.showBanner(App.texts[1], App.texts[2], 0);
                if (mode == modeCampaign) {
                  score += 1000;
                }
                showTutorial(5);
                stage = 7;
              }
            } else {
              showTutorial(1);
            }
            this.pieceSelected = !this.pieceSelected;
            GameCanvas.instance.keyState &= ~0x1010;
          } else if ((keys & 0x2020) != 0) {
            if (this.pieceSelected) {
              pieces[this.minOffset].rotateBy(45);
            }
            GameCanvas.instance.keyState &= ~0x2020;
          } else if ((keys & 0x40) != 0) {
            if (this.pieceSelected) {
              pieces[this.minOffset].flip();
            }
            GameCanvas.instance.keyState &= ~0x40;
          }
          if (this.pieceSelected) {
            // showTutorial refuses while a box is open, so tutorials 2 and 3 appear one after the
            // other while a piece is held.
            if (!showTutorial(2)) {
              showTutorial(3);
            }
            // Speed rises by 1 per frame up to 3 pixels per frame while a direction is held and
            // falls by 2 on release.
            if ((keys & 0x808) != 0) {
              this.velocityX = App.stepToward(this.velocityX, 3, 1);
            } else if ((keys & 0x404) != 0) {
              this.velocityX = App.stepToward(this.velocityX, -3, 1);
            } else {
              this.velocityX = App.stepToward(this.velocityX, 0, 2);
            }
            if ((keys & 0x101) != 0) {
              this.velocityY = App.stepToward(this.velocityY, -3, 1);
            } else if ((keys & 0x202) != 0) {
              this.velocityY = App.stepToward(this.velocityY, 3, 1);
            } else {
              this.velocityY = App.stepToward(this.velocityY, 0, 2);
            }
          } else {
            int direction = 0;
            if ((keys & 0x101) != 0) {
              direction = 1;
            } else if ((keys & 0x202) != 0) {
              direction = 2;
            } else if ((keys & 0x404) != 0) {
              direction = 3;
            } else if ((keys & 0x808) != 0) {
              direction = 4;
            }
            if (direction != 0) {
              int next;
              if ((next = this.findNeighbor(direction)) != -1) {
                this.minOffset = next;
                this.drawPieces();
              }
              // Clears all direction bits so one press moves the selection by one piece;
              // drawPieces rebakes the overlay because the selected piece is drawn live.
              GameCanvas.instance.keyState &= ~0xf0f;
            }
          }
        } else {
          this.velocityY = 0;
          this.velocityX = 0;
        }
        pieces[this.minOffset].posX += this.velocityX << 8;
        pieces[this.minOffset].posY += this.velocityY << 8;
        // Keeps the piece position inside the board horizontally and above the panel bottom;
        // precedence makes these (boardWidth - 1) << 8 and (panelHeight - 1) << 8.
        pieces[this.minOffset].posX = App.clamp(pieces[this.minOffset].posX, boardX << 8, boardWidth - 1 << 8);
        pieces[this.minOffset].posY = App.clamp(pieces[this.minOffset].posY, boardY << 8, App.panelHeight - 1 << 8);
        for (int i = pieces.length - 1; i >= 0; i--) {
          pieces[i].stepRotation();
        }
        break;
      }
      case 7:
        if (!this.updateBanner()) {
          // After the banner a campaign moves to the next level; past level 5 it goes to level 1
          // of the next world, e.g. 0x0105 becomes 0x0106 and then (0x0100) + 257 = 0x0201, and
          // stage 1 loads the new background and script. Past world 5 the saves are reset and the
          // menu shows the ending.
          if (mode == modeCampaign && (++levelCode & 0xFF) > 5) {
            levelCode = (short) ((levelCode & 0xFF00) + 257);
            stage = 1;
            if ((levelCode >> 8 & 0xFF) > 5) {
              if (mode == modeCampaign) {
                App.savedLevel = 257;
                App.savedScore = 0;
                App.saveSettings();
              }
              phase = 8;
              GameCanvas.instance.nextScene = App.mainScene;
              return;
            }
            break;
          }
          stage = mode == modeCampaign ? (byte) 2 : (byte) 8;
          break;
        }
        // remaining time is counted into the score
        if (mode == modeCampaign && this.timeTicks > 16L) {
          if (this.animStep == 3) {
            score += 5L * (this.timeTicks / 16L);
            this.timeTicks = 0L;
            break;
          }
          score += 5;
          this.timeTicks -= 16L;
        }
        break;
      case 8:
        // Left and right cycle through the figures with wrap-around and redraw the outline; select
        // loads the background and starts play, and 0x4000 returns to the menu.
        if ((keys & 0x404) != 0) {
          if (--App.figureIndex < 0) {
            App.figureIndex = this.levelOffsets.length - 1;
          }
          this.loadLevel(false);
          App.saveSettings();
          GameCanvas.instance.keyState &= ~0x404;
          break;
        }
        if ((keys & 0x808) != 0) {
          if (++App.figureIndex >= this.levelOffsets.length) {
            App.figureIndex = 0;
          }
          App.saveSettings();
          this.loadLevel(false);
          GameCanvas.instance.keyState &= ~0x808;
          break;
        }
        if ((keys & 0x3010) != 0) {
          stage = 1;
          break;
        }
        if ((keys & 0x4000) != 0) {
          GameCanvas.instance.nextScene = App.mainScene;
          return;
        }
        break;
      case 100:
        if (!this.updateBanner()) {
          GameCanvas.instance.nextScene = App.mainScene;
          return;
        }
        break;
      default:
        break;
    }
    this.effects.update();
    App.ticks++;
  }

  public void update() {
    if (this.kind != -1) {
      updateMenu();
      return;
    }
    updateGameplay();
  }

  /**
   * Tiles img into a w by h area one row at a time through a one-pixel clip, shifting odd rows
   * right by a pixel, then frames it with a two-pixel black border. The clip is left set to the
   * whole screen.
   */
  public static void renderMap(Graphics g, int x, int y, int w, int h, Image img) {
    for (int row = 0; row < h; row++) {
      g.setClip(x, y + row, w, 1);
      for (int col = 0; col < w; col += img.getWidth()) {
        g.drawImage(img, x + col + (row & 1), y + row, 0);
      }
    }
    g.setClip(0, 0, App.screenWidth, App.screenHeight);
    g.setColor(0);
    g.drawRect(x, y, w, h);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * Draws the world's background into bgImage, which renderGame must already have created; figure
   * mode always uses the first one.
   */
  public void loadBackground() {
    try {
      System.gc();
      Image image;
      if (mode == modeCampaign) {
        image = Image.createImage("/bg" + (levelCode >> 8 & 0xFF) + ".png");
      } else {
        image = Image.createImage("/bg1.png");
      }
      this.bgImage.getGraphics().drawImage(image, 0, 0, 0);
    } catch (IOException ignored) {
    }
  }

  /**
   * Bakes the dialogue scene into the overlay: the board background, a 17-pixel top bar and a
   * 25-pixel bottom bar with white rules, the script title and the world-level label.
   */
  public void drawHud() {
    Graphics g = this.overlayImage.getGraphics();
    g.drawImage(this.bgImage, boardX, boardY, 0);
    g.setColor(0);
    g.fillRect(0, 0, App.panelWidth, 17);
    g.fillRect(0, App.panelHeight - 25, App.panelWidth, 25);
    g.setColor(16777215);
    g.fillRect(0, 15, App.panelWidth, 2);
    g.fillRect(0, App.panelHeight - 25, App.panelWidth, 2);
    App.smallFont.drawText(g, this.lines[0], 5, 8, 16);
    App.smallFont.drawText(g, (levelCode >> 8 & 0xFF) + "-" + (levelCode & 0xFF), App.panelWidth - 5, 8, 18);
  }

  /**
   * Draws the board into bgImage: a shadow box 10 pixels larger than the outline's bounding box
   * and centred, the solution in grey on the first figure of each mode, then the outline. w and h
   * are fixed point; for boardWidth 176 and a 100-pixel box the left edge is (176 - 100) / 2 = 38.
   */
  public void renderBoard(int w, int h) {
    Graphics g = this.bgImage.getGraphics();
    try {
      Image image = Image.createImage("/shadow.png");
      w += 10 << 8;
      h += 10 << 8;
      renderMap(g, (boardWidth << 8) - w >> 1 >> 8, (boardHeight << 8) - h >> 1 >> 8, w >> 8, h >> 8, image);
      // the first figure shows its solution as a hint
      if (mode == modeCampaign && levelCode == 257 || mode == modeFigures && App.figureIndex == 0) {
        g.setColor(13290186);
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(mode == modeFigures ? "/fig.sol" : "/hist.sol"));
        // After the leading short, the solution file holds seven records: x and y ints, an angle
        // short and a flip byte.
        dataInputStream.readShort();
        int centerX = boardWidth >> 1 << 8;
        int centerY = boardHeight >> 1 << 8;
        for (int i = 0; i < 7; i++) {
          int px = dataInputStream.readInt() * 2048 >> 8;
          int py = dataInputStream.readInt() * 2048 >> 8;
          short angle = dataInputStream.readShort();
          boolean flipped = dataInputStream.readByte() != 0;
          pieces[i].setup(centerX + px, centerY + py, angle, flipped);
          pieces[i].draw(g);
        }
        dataInputStream.close();
      }
    } catch (IOException ignored) {
    }
    // outline drawn two pixels thick
    g.setColor(16777215);
    // boardPoints include boardX and boardY while bgImage is in board coordinates, so they are
    // subtracted; four passes at (0,0), (1,0), (1,1) and (0,1) make the line two pixels thick, and
    // the last translations undo the offsets.
    g.translate(-boardX, -boardY);
    drawPolyline(g, boardPoints, this.pointCount);
    g.translate(1, 0);
    drawPolyline(g, boardPoints, this.pointCount);
    g.translate(0, 1);
    drawPolyline(g, boardPoints, this.pointCount);
    g.translate(-1, 0);
    drawPolyline(g, boardPoints, this.pointCount);
    g.translate(0, -1);
    g.translate(boardX, boardY);
  }

  /**
   * Bakes the background, HUD frames and every piece except the selected one into the overlay;
   * renderGame draws the selected piece on top each frame, so this must be called again whenever
   * the selection changes.
   */
  public void drawPieces() {
    Graphics g = this.overlayImage.getGraphics();
    g.drawImage(this.bgImage, boardX, boardY, 0);
    this.menuSprite.drawPart(g, 1, App.panelWidth, 0, 0);
    if (mode == modeCampaign) {
      this.menuSprite.drawPart(g, 2, App.panelWidth, 0, 0);
    }
    this.menuSprite.drawPart(g, 3, App.panelWidth >> 1, App.panelHeight, 0);
    for (int n = 0; n < 7; n++) {
      if (n != this.minOffset) {
        g.setColor(pieceColors[n][3]);
        pieces[n].drawStrip(g);
        pieces[n].drawOutline(g, pieceColors[n]);
      }
    }
  }

  public final void renderGame(Graphics g) {
    if (!App.layoutReady) {
      App.layoutScreen();
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, App.screenWidth, App.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, App.screenWidth, App.screenHeight);
    }
    // The offscreen images are created lazily on the first render after loading.
    if (this.bgImage == null) {
      this.bgImage = Image.createImage(boardWidth, boardHeight);
      this.overlayImage = Image.createImage(App.panelWidth, App.panelHeight);
    }
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.translate(App.originX, App.originY);
    g.setClip(0, 0, App.panelWidth, App.panelHeight);
    switch (stage) {
      case 0:
      case 4:
        return;
      case 3: {
        g.drawImage(this.overlayImage, 0, 0, 0);
        this.effects.render(g);
        this.paintText(g);
        // the speaker marker alternates sides
        int x = 18;
        int transform = 0;
        // An odd firstIndex puts the speaker marker on the right, mirrored.
        if ((this.firstIndex & 1) != 0) {
          x = App.panelWidth - 18;
          transform = 1;
        }
        this.menuSprite.drawPart(g, 4, x, App.panelHeight - 25, transform);
        break;
      }
      case 5:
      case 6:
      case 7:
      case 100: {
        g.drawImage(this.overlayImage, 0, 0, 0);
        if (mode == modeCampaign) {
          Image scoreDigits = this.menuSprite.parts[5].image;
          App.drawDigits(g, score, 6, App.panelWidth - 90, 3, scoreDigits);
          Image smallDigits = this.menuSprite.parts[6].image;
          App.drawDigits(g, levelCode >> 8 & 0xFF, 1, App.panelWidth - 110, 5, smallDigits);
          App.drawDigits(g, levelCode & 0xFF, 1, App.panelWidth - 100, 5, smallDigits);
          // The timer shows minutes and seconds, so 1920 ticks are 120 seconds, drawn as 02 and
          // 00.
          int seconds = (int) (this.timeTicks / 16L);
          App.drawDigits(g, seconds / 60, 2, App.panelWidth - 38, 5, smallDigits);
          App.drawDigits(g, seconds % 60, 2, App.panelWidth - 24, 5, smallDigits);
        }
        // A lifted piece leaves a black shadow at its real spot and is drawn 1 pixel left and 2 up
        // in its highlight colour; the translation is undone below.
        if (this.pieceSelected) {
          g.setColor(0);
          pieces[this.minOffset].drawStrip(g);
          g.translate(-1, -2);
          g.setColor(pieceColors[this.minOffset][5]);
        } else {
          g.setColor(pieceColors[this.minOffset][3]);
        }
        pieces[this.minOffset].drawStrip(g);
        pieces[this.minOffset].drawOutline(g, pieceColors[this.minOffset]);
        if (stage == 6) {
          this.menuSprite.drawPart(g, 0, pieces[this.minOffset].posX >> 8, pieces[this.minOffset].posY >> 8, 0);
        }
        if (this.pieceSelected) {
          g.translate(1, 2);
        }
        this.effects.render(g);
        this.paintBanner(g);
        paintTutorial(g);
        break;
      }
      case 8:
        g.setColor(403712);
        g.fillRect(0, 0, App.panelWidth, App.panelHeight);
        g.setColor(16777215);
        drawPolyline(g, boardPoints, this.pointCount);
        // The hint blinks on the first figure, shown on 8 frames of every 16.
        if (App.figureIndex == 0 && (App.ticks & 0xF) > 7) {
          App.smallFont.drawText(g, App.texts[14], App.centerX, App.centerY, 17);
        }
        App.smallFont.drawText(g, App.texts[10], App.centerX, 2, 1);
        App.smallFont.drawText(g, (App.figureIndex + 1) + "/" + this.levelOffsets.length, App.centerX, App.panelHeight - 2, 33);
        break;
      default:
        break;
    }
    // A dialog or tutorial covers the bottom line with a black bar: the dialog shows three labels,
    // a tutorial a single prompt.
    if (this.dialogOpen || tutorialActive) {
      g.setColor(0);
      g.fillRect(0, App.panelHeight - App.largeFont.posX - 2, App.panelWidth, App.largeFont.posX + 2);
      if (this.dialogOpen) {
        App.largeFont.drawText(g, App.texts[4], 1, App.panelHeight - 1, 32);
        App.largeFont.drawText(g, App.texts[6], App.centerX, App.panelHeight - 1, 33);
        App.largeFont.drawText(g, App.texts[5], App.panelWidth - 1, App.panelHeight - 1, 34);
        return;
      }
      App.largeFont.drawText(g, App.texts[3], App.centerX, App.panelHeight - 1, 33);
    }
  }

  public void render(Graphics g) {
    if (this.kind != -1) {
      renderMenu(g);
      return;
    }
    renderGame(g);
  }

  /**
   * Shows tutorial n once: it returns false while another box is open or when bit n is set,
   * otherwise loads the text wrapped to the board width minus 25 and sets the bit. With a mask of
   * 0b011, tutorial 2 is shown and the mask becomes 0b111.
   */
  public static boolean showTutorial(int n) {
    if (!tutorialActive && (tutorialsShown & 1 << n) == 0) {
      System.gc();
      tutorialLines = App.loadTexts("/tut" + n, App.largeFont, boardWidth - 25);
      tutorialsShown |= 1 << n;
      tutorialActive = true;
      return true;
    }
    return false;
  }

  /**
   * The text stays loaded until the next paintTutorial releases it.
   */
  public static void hideTutorial() {
    tutorialActive = false;
  }

  public static void paintTutorial(Graphics g) {
    if (tutorialActive) {
      int height = tutorialLines.length * App.largeFont.posX + 10;
      int y = boardY + (boardHeight - height >> 1);
      g.setColor(0);
      g.fillRect(10, y, boardWidth - 20, height);
      g.setColor(16777215);
      g.drawRect(10, y, boardWidth - 20, height);
      y += 5;
      for (int i = 0; i < tutorialLines.length; i++) {
        App.largeFont.drawText(g, tutorialLines[i], boardWidth >> 1, y, 1);
        y += App.largeFont.posX;
      }
      return;
    }
    if (tutorialLines != null) {
      for (int i = 0; i < tutorialLines.length; i++) {
        tutorialLines[i] = null;
      }
      tutorialLines = null;
    }
  }
}
