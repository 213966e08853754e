/*
 * Drives the real window built by Main with Robot key presses, and reads and writes Game's private
 * fields through reflection to set up boards and check results. Each test builds a fresh Main,
 * waits until the Game panel owns focus, since key presses reach only the focused component, and
 * disposes the frame afterwards. Every field access runs on the event thread through onedt, so it
 * never races with key handling or painting. Boards are deep-copied in both directions, so a
 * test's local array and the game's array never alias.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the game through Main, as the program starts it, with real key presses (needs an X display).
public class GameTest {
    private Main frame;
    private Game game;

    @Before
    public void start() throws Exception {
        frame = onedt(Main::new);
        // Main adds only the Game panel, so it is the content pane's first component.
        game = (Game) frame.getContentPane().getComponent(0);
        until(game::isFocusOwner);
    }

    @After
    public void stop() throws Exception {
        onedt(() -> { frame.dispose(); return null; });
    }

    @Test
    public void startShowsTheBoardWithTwoTiles() throws Exception {
        assertEquals(new Dimension(1080, 720), frame.getSize());
        int[][] f = field();
        assertEquals(2, tiles(f));
        for (int[] column : f) {
            // A new game holds exactly two tiles, each of value 1 or 2.
            for (int v : column) assertTrue(v <= 2);
        }
    }

    @Test
    public void moveMergesEachTileOnceScoresAndSpawnsOneTile() throws Exception {
        int[][] f = new int[4][4];
        // Row 0 reads 1 1 1 1, and LEFT must give 2 2 _ _ rather than chaining into a 3; two
        // merges of 4 points each make the score 8, and the spawn adds a third tile.
        for (int x = 0; x < 4; x++) f[x][0] = 1;
        set("field", f);
        press(KeyEvent.VK_LEFT);
        f = field();
        assertEquals(2, f[0][0]);
        assertEquals(2, f[1][0]);
        assertEquals(8, get("score"));
        assertEquals(3, tiles(f));

        f = new int[4][4];
        // A lone tile already at the left edge cannot move, so LEFT must leave the board unchanged
        // with no spawn and the score still at 8.
        f[0][0] = 3;
        set("field", f);
        press(KeyEvent.VK_LEFT);
        assertArrayEquals(f, field());
        assertEquals(8, get("score"));
    }

    @Test
    public void eachDirectionSlidesAndMergesNearestTheEdgeFirst() throws Exception {
        int[] keys = {KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN};
        for (int d = 0; d < 4; d++) {
            // The line 2 2 _ 2 moved toward its end becomes _ _ 2 4 (the new tile may take a gap).
            int[][] f = new int[4][4];
            int[][] line = new int[4][];
            for (int i = 0; i < 4; i++) {
                // k runs from the far side toward the edge the key moves to, so line[3] is the
                // edge cell: (0,1) for LEFT (d = 0) and (1,3) for DOWN (d = 3).
                int k = d % 2 == 0 ? 3 - i : i;
                // The first two directions use row 1; the last two use column 1.
                line[i] = d < 2 ? new int[] {k, 1} : new int[] {1, k};
                // Leaves line[2] empty, which gives 1 1 _ 1 in field values.
                if (i != 2) f[line[i][0]][line[i][1]] = 1;
            }
            set("field", f);
            set("score", 0);
            press(keys[d]);
            f = field();
            assertEquals(2, f[line[3][0]][line[3][1]]);
            assertEquals(1, f[line[2][0]][line[2][1]]);
            assertEquals(4, get("score"));
            assertEquals(3, tiles(f));
        }
    }

    @Test
    public void gameOverOnlyWhenNoMergeIsLeftAndSavesOnce() throws Exception {
        File scores = new File("score.txt");
        int lines = scores.exists() ? Files.readAllLines(scores.toPath()).size() : 0;
        int[][] f = new int[4][4];
        for (int x = 0; x < 4; x++) {
            // Values 1 to 16 are all distinct, so no neighbours can merge.
            for (int y = 0; y < 4; y++) f[x][y] = 1 + x + 4 * y;
        }
        // (2,3) and (3,3) now both hold 15, so one merge remains; UP moves nothing, yet the game
        // must go on.
        f[3][3] = f[2][3];
        set("field", f);
        press(KeyEvent.VK_UP);
        assertFalse((boolean) get("gameover"));
        assertArrayEquals(f, field());

        // 16 restores the distinct board, so UP finds no move and no merge.
        f[3][3] = 16;
        set("field", f);
        set("score", 100);
        press(KeyEvent.VK_UP);
        assertTrue((boolean) get("gameover"));
        // A further key after game over must not write a second score line.
        press(KeyEvent.VK_LEFT);
        List<String> all = Files.readAllLines(scores.toPath());
        assertEquals(lines + 1, all.size());
        assertTrue(all.get(lines), all.get(lines).matches("<\\d{1,2}\\.\\d{1,2}\\.\\d{4} \\d{1,2}:\\d\\d> 100 points"));
        // At 1080x720 the board spans x = 180..899, so (182, 2) lies 2 px inside the top-left
        // cell.
        assertEquals(new Color(50, 50, 50).getRGB(), paint().getRGB(182, 2));
    }

    @Test
    public void escStartsANewGameOnlyAfterGameOver() throws Exception {
        int[][] f = new int[4][4];
        f[1][1] = 5;
        set("field", f);
        set("score", 64);
        // ESC during play must leave the board and score alone.
        press(KeyEvent.VK_ESCAPE);
        assertArrayEquals(f, field());
        assertEquals(64, get("score"));

        set("gameover", true);
        press(KeyEvent.VK_ESCAPE);
        assertFalse((boolean) get("gameover"));
        assertEquals(0, get("score"));
        assertEquals(2, tiles(field()));
    }

    @Test
    public void f11TogglesFullscreenAlsoAfterGameOver() throws Exception {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        press(KeyEvent.VK_F11);
        assertTrue(frame.isUndecorated());
        assertEquals(screen, frame.getSize());
        press(KeyEvent.VK_F11);
        assertFalse(frame.isUndecorated());
        assertEquals(new Dimension(1080, 720), frame.getSize());
        set("gameover", true);
        press(KeyEvent.VK_F11);
        assertTrue(frame.isUndecorated());
    }

    @Test
    public void boardIsDrawnSquareCentredAndAsLargeAsFits() throws Exception {
        onedt(() -> { frame.setSize(900, 500); return null; });
        // Also waits for Game's own WIDTH and HEIGHT fields, since the checks below assume a
        // 900x500 area.
        until(() -> game.getWidth() == 900 && (int) get("WIDTH") == 900 && (int) get("HEIGHT") == 500);
        int[][] f = new int[4][4];
        for (int x = 0; x < 4; x++) {
            // Values 0 to 11 give every colour fieldcolor is asked for here.
            for (int y = 0; y < 4; y++) f[x][y] = (x + 4 * y) % 12;
        }
        set("field", f);
        BufferedImage img = paint();
        Method fieldcolor = Game.class.getDeclaredMethod("fieldcolor", int.class);
        fieldcolor.setAccessible(true);
        // The board is 500x500 at x = 200..699, each cell 125 px.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                int rgb = ((Color) fieldcolor.invoke(game, f[x][y])).getRGB();
                // The board is (900 - 500) / 2 = 200 px from the left; sampling 2 px inside two
                // opposite corners of each cell keeps off its edges.
                assertEquals(rgb, img.getRGB(200 + 125 * x + 2, 125 * y + 2));
                assertEquals(rgb, img.getRGB(200 + 125 * x + 122, 125 * y + 122));
            }
        }
        // 3 px outside the board on either side must be black.
        assertEquals(Color.BLACK.getRGB(), img.getRGB(197, 250));
        assertEquals(Color.BLACK.getRGB(), img.getRGB(702, 250));
    }

    private BufferedImage paint() throws Exception {
        return onedt(() -> {
            BufferedImage img = new BufferedImage(game.getWidth(), game.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Paints into an offscreen image on the event thread, so pixels can be read without
            // screen capture.
            game.paintComponent(img.getGraphics());
            return img;
        });
    }

    private void press(int key) throws Exception {
        Robot robot = new Robot();
        robot.keyPress(key);
        robot.keyRelease(key);
        // Waits until the queued key events are processed before the test reads state.
        robot.waitForIdle();
        until(game::isFocusOwner);
    }

    private static int tiles(int[][] f) {
        int n = 0;
        for (int[] column : f) {
            // Zero marks an empty cell.
            for (int v : column) if (v != 0) n++;
        }
        return n;
    }

    private int[][] field() throws Exception {
        return jutil.copy((int[][]) get("field"));
    }

    private Object get(String name) throws Exception {
        return onedt(() -> member(name).get(game));
    }

    private void set(String name, Object value) throws Exception {
        // Without the copy, a later change to the test's array, such as f[3][3] = 16, would also
        // change the live board.
        onedt(() -> { member(name).set(game, value instanceof int[][] ? jutil.copy((int[][]) value) : value); return null; });
    }

    private static Field member(String name) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static <T> T onedt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        EventQueue.invokeLater(task);
        // Blocks until the task has run on the event thread, and rethrows its exception wrapped.
        return task.get();
    }

    private static void until(Callable<Boolean> c) throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 s); the final assert turns a timeout into
        // a failure.
        for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(50);
        assertTrue(c.call());
    }
}
