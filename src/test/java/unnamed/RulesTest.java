/*
 * Tests the puzzle rules by calling GameScreen and Sprite directly: point-in-polygon, whether
 * pieces lie inside a figure and off each other, snapping, neighbour search, turning and flipping,
 * filling, animations and reading campaign figures. The @Before method brings the game scene to
 * the figure browser if needed and pauses its frame loop before each test sets pieces by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    /** Solutions of the figures of fig.ndx: per piece x, y (geometry units around the board's centre), angle, flipped. */
    private static final int[][] SOLUTIONS = {
        { 0, -427, 0, 0, -427, 0, 90, 0, 427, 427, 180, 1, 533, -320, 270, 0, 0, 213, 180, 0, 320, 0, 0, 0, -160, 480, 0, 1 },
        { -640, 427, 180, 0, 640, 427, 180, 0, -213, 213, 0, 0, -320, -107, 180, 0, 427, 0, 90, 0, 0, -320, 0, 0, 160, 160, 90, 0 },
        { -320, 427, 180, 0, -747, 0, 90, 0, 533, 427, 90, 1, 213, 320, 270, 0, -320, -213, 0, 0, 0, 0, 0, 0, -480, -480, 0, 0 },
        { -533, -320, 270, 0, -107, -320, 90, 0, 107, 533, 0, 0, 0, 213, 180, 0, 747, 320, 90, 0, 320, 0, 0, 0, 480, 480, 90, 0 } };

    private GameScreen game;

    /** The figure browser, its frames held, showing the given figure. */
    private GameScreen figure(int n) {
        App.figureIndex = n;
        GameScreen.mode = GameScreen.modeFigures;
        game.loadLevel(false);
        return game;
    }

    private static void lay(int[] solution) {
        int centerX = GameScreen.boardX + (GameScreen.boardWidth >> 1) << 8;
        int centerY = GameScreen.boardY + (GameScreen.boardHeight >> 1) << 8;
        for (int i = 0; i < 7; i++) {
            int[] s = solution;
            // Each piece takes four ints: x, y, angle and flipped. Geometry units times 8 give
            // fixed-point pixels; for example, 427 becomes 3416, about 13.3 pixels.
            GameScreen.pieces[i].setup(centerX + s[i * 4] * 8, centerY + s[i * 4 + 1] * 8, s[i * 4 + 2], s[i * 4 + 3] != 0);
        }
    }

    @Before
    public void browser() {
        if (GameCanvas.instance == null || GameCanvas.instance.currentScene != App.gameScene) {
            Phone.menu();
            Phone.open(0);
            Phone.open(1);
        }
        Phone.waitFor("the browser", () -> GameCanvas.instance.currentScene == App.gameScene && GameScreen.stage == 8);
        GameCanvas.instance.paused = true;
        game = App.gameScene;
    }

    @Test
    public void pointInPolygonCountsEdgesOnlyWhenAsked() {
        // A 10-pixel square in 8.8 fixed point. After the point count, the arguments are an x and
        // y offset and whether points on an edge count.
        int[] square = { 0, 0, 10 << 8, 0, 10 << 8, 10 << 8, 0, 10 << 8 };
        assertTrue(GameScreen.pointInPolygon(5 << 8, 5 << 8, square, 4, 0, 0, false));
        assertFalse(GameScreen.pointInPolygon(15 << 8, 5 << 8, square, 4, 0, 0, true));
        // x = 10 pixels lies on the right edge, so it is inside only with the flag set.
        assertTrue(GameScreen.pointInPolygon(10 << 8, 5 << 8, square, 4, 0, 0, true));
        assertFalse(GameScreen.pointInPolygon(10 << 8, 5 << 8, square, 4, 0, 0, false));
        assertTrue(GameScreen.pointInPolygon(5 << 8, 0, square, 4, 0, 0, true));
        assertTrue(GameScreen.pointInPolygon(25 << 8, 5 << 8, square, 4, 20 << 8, 0, false));
    }

    @Test
    public void everyFigureIsSolvedByItsSolution() {
        // There is one solution per figure, and the test expects allPiecesFree to be true for each
        // laid solution.
        assertEquals(SOLUTIONS.length, game.levelOffsets.length);
        for (int f = 0; f < SOLUTIONS.length; f++) {
            figure(f);
            lay(SOLUTIONS[f]);
            assertTrue("figure " + f, game.allPiecesFree());
        }
    }

    @Test
    public void pieceIsFreeOnlyInsideTheFigureAndOffTheOthers() {
        figure(0);
        lay(SOLUTIONS[0]);
        Sprite square = GameScreen.pieces[5];
        // Pushing the square 30 pixels out makes only it not free. Putting piece 3 on piece 0
        // makes it not free even inside the figure.
        square.posX += 30 << 8;
        assertFalse(game.isPieceFree(5));
        assertTrue(game.isPieceFree(0));
        assertFalse(game.allPiecesFree());
        square.posX -= 30 << 8;
        GameScreen.pieces[3].posX = GameScreen.pieces[0].posX;
        GameScreen.pieces[3].posY = GameScreen.pieces[0].posY;
        assertFalse(game.isPieceFree(3));
        assertFalse(game.allPiecesFree());
    }

    @Test
    public void droppedPieceSnapsOntoACornerWithinFourPixels() {
        figure(0);
        lay(SOLUTIONS[0]);
        Sprite piece = GameScreen.pieces[6];
        int x = piece.posX;
        int y = piece.posY;
        // Off by (3, -2) pixels, within four, the piece snaps back to the corner it came from; 6
        // pixels off, it stays put.
        piece.posX += 3 << 8;
        piece.posY -= 2 << 8;
        game.nudgePiece(6);
        assertEquals(x, piece.posX);
        assertEquals(y, piece.posY);
        piece.posX += 6 << 8;
        game.nudgePiece(6);
        assertEquals(x + (6 << 8), piece.posX);
    }

    @Test
    public void arrowsFindTheNearestPieceInTheirDirection() {
        // Piece 0 sits at (50, 50) with pieces above, below, left and right of it, plus farther
        // ones at (90, 50) and (50, 10). minOffset names the selected piece.
        int[][] at = { { 50, 50 }, { 50, 30 }, { 70, 52 }, { 30, 48 }, { 52, 80 }, { 90, 50 }, { 50, 10 } };
        for (int i = 0; i < 7; i++) {
            GameScreen.pieces[i].setup(at[i][0] << 8, at[i][1] << 8, 0, false);
        }
        game.minOffset = 0;
        // By these results, directions 1 to 4 are up, down, left and right, and the nearest piece
        // that way wins. For example, up finds piece 1 at (50, 30) before piece 6 at (50, 10).
        assertEquals(1, game.findNeighbor(1));
        assertEquals(4, game.findNeighbor(2));
        assertEquals(3, game.findNeighbor(3));
        assertEquals(2, game.findNeighbor(4));
        game.minOffset = 6;
        assertEquals(-1, game.findNeighbor(1));
        assertEquals(1, game.findNeighbor(2));
    }

    @Test
    public void piecesTurnStepByStepAndFlipMirrorsThem() {
        // A two-point shape. transformed holds the points times 8, turned by the cursor angle and
        // mirrored in x when flipped.
        Sprite piece = new Sprite(new int[] { 64, 0, 0, 32 });
        piece.setup(0, 0, 0, false);
        piece.rotateBy(90);
        assertEquals(90, piece.angle);
        assertEquals(0, piece.cursor);
        // rotateBy only sets the target angle. Each stepRotation moves the cursor 15 degrees, so
        // six steps reach 90.
        piece.stepRotation();
        assertEquals(15, piece.cursor);
        for (int i = 0; i < 5; i++) {
            piece.stepRotation();
        }
        assertEquals(90, piece.cursor);
        assertArrayEquals(new int[] { 0, -512, 256, 0 }, piece.transformed);
        // Flipping mirrors x and turns the angle 90 into 270, and a further 90 wraps it to 0.
        piece.flip();
        assertTrue(piece.flipped);
        assertEquals(270, piece.angle);
        assertArrayEquals(new int[] { 0, -512, -256, 0 }, piece.transformed);
        piece.rotateBy(90);
        assertEquals(0, piece.angle);
        for (int i = 0; i < 6; i++) {
            piece.stepRotation();
        }
        assertEquals(0, piece.cursor);
        assertArrayEquals(new int[] { -512, 0, 0, 256 }, piece.transformed);
    }

    @Test
    public void piecesAreFilledWhicheverSideTheirMiddleCornerLies() {
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        // Three triangles, each with its middle corner on a different side or order relative to
        // the other two. Each must be painted red at its centroid's x and y = 10.
        int[][] triangles = { { 20, 0, 4, 10, 0, 20 }, { 0, 0, 4, 10, 20, 20 }, { 0, 0, 16, 10, 4, 20 } };
        for (int t = 0; t < triangles.length; t++) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 24, 24);
            g.setColor(0xFF0000);
            int[] points = new int[6];
            for (int i = 0; i < 6; i++) {
                points[i] = triangles[t][i] << 5;
            }
            Sprite piece = new Sprite(points);
            piece.setup(0, 0, 0, false);
            piece.drawStrip(g);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, (triangles[t][0] + triangles[t][2] + triangles[t][4]) / 3, 10, 1, 1);
            assertEquals("triangle " + t, 0xFF0000, pixel[0] & 0xFFFFFF);
        }
    }

    /**
     * Builds a one-entry animation set over the given sheet, whose single keyframe sprite takes
     * loop as its state.
     */
    private static Sprite animation(Sprite sheet, int loop) {
        Sprite animations = new Sprite();
        animations.parent = sheet;
        Sprite keyframes = new Sprite();
        keyframes.width = 7;
        keyframes.state = (byte) loop;
        keyframes.data = new byte[] { 1, 0, 0, 2, 0, 2, 3, 4, 1, 0 };
        animations.frames = new Sprite[] { keyframes };
        return animations;
    }

    @Test
    public void animationsLoopHoldStopOrFreeTheirSlotAtTheEnd() {
        Sprite player = new Sprite(4, 0, 0, 0, 0);
        Sprite sheet = game.menuSprite;
        // Four slots get the same keyframes with different sixth arguments, 0, 32, 16 and 1, and
        // only slot 0 has loop 0. Slot 3 starts with width 1 and flags 1, and later its offsetX
        // mirrors slot 0's.
        player.emit(animation(sheet, 0), 0, 7, 10, 20, 0, 0, 1);
        player.emit(animation(sheet, -1), 1, 7, 10, 20, 32, 0, 1);
        player.emit(animation(sheet, -1), 2, 7, 10, 20, 16, 0, 1);
        player.emit(animation(sheet, -1), 3, 7, 10, 20, 1, 0, 1);
        assertEquals(1, player.frames[3].width);
        assertEquals(1, player.frames[3].flags);
        player.update();
        player.update();
        assertEquals(1, player.frames[0].frame);
        assertEquals(2, player.frames[0].width);
        assertEquals(3, player.frames[0].offsetX);
        assertEquals(-3, player.frames[3].offsetX);
        player.update();
        // By the third update the endings differ: slot 0 is back at frame 0, slot 1 holds frame 1,
        // slot 2 has state 1, and slot 3 is freed with state 0.
        assertEquals(0, player.frames[0].frame);
        assertEquals(2, player.frames[0].state);
        assertEquals(1, player.frames[1].frame);
        assertEquals(2, player.frames[1].state);
        assertEquals(1, player.frames[2].state);
        assertEquals(0, player.frames[3].state);
        player.update();
        assertEquals(1, player.frames[1].frame);
    }

    @Test
    public void campaignReadsTheFigureOfItsChapterAndLevel() {
        GameScreen.mode = GameScreen.modeCampaign;
        GameScreen.levelCode = 0x0302;
        game.loadLevel(false);
        // 0x0302 is chapter 3, level 2: a three-point figure whose first point's y is 640 geometry
        // units above the board centre.
        assertEquals(3, game.pointCount);
        assertEquals((GameScreen.boardY + (GameScreen.boardHeight >> 1) << 8) - 640 * 8, GameScreen.boardPoints[1]);
        GameScreen.levelCode = 0x0105;
        game.loadLevel(false);
        assertEquals(4, game.pointCount);
    }
}
