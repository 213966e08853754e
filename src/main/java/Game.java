/*
 * Runs a sliding-tile merge game on a 4 by 4 board inside a Swing panel, keeping each tile as a
 * power-of-two exponent in field and drawing it as 2 raised to that exponent. Arrow keys go
 * through fieldinput, which runs shift, merge and shift again, adds the merge points to score,
 * spawns a tile only if the board changed, and then tests for game over. A Timer and every key
 * press trigger repaint, and paintComponent renders the board into an off-screen image scaled to
 * WIDTH by HEIGHT. At game over the score is appended to a text file, and Escape then starts a new
 * game.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.Timer;

class Game extends JPanel implements ActionListener, KeyListener, ComponentListener {
    private final int DEFAULTWIDTH;
    private final int DEFAULTHEIGHT;
    /**
     * Current drawing size, kept in step with the panel by componentResized and setsize;
     * paintComponent sizes its off-screen image from these.
     */
    private int WIDTH;
    private int HEIGHT;
    private boolean fullscreen;
    private Main parent;
    /**
     * Board width and height in cells; every loop, the flat cell index in spawntile and the image
     * size in paintComponent depend on them.
     */
    private int w = 4;
    private int h = 4;
    /**
     * Indexed [x][y]; 0 means empty and any other value v is a tile showing 2^v, so a stored 3 is
     * drawn as 8.
     */
    private int[][] field;
    private boolean gameover;
    private int score = 0;

    Game(Main parent) {
        this.parent = parent;
        this.DEFAULTWIDTH = 1080;
        this.DEFAULTHEIGHT = 720;
        this.WIDTH = DEFAULTWIDTH;
        this.HEIGHT = DEFAULTHEIGHT;
        // Fires actionPerformed every 100 ms, which only repaints.
        Timer timer = new Timer(100, this);
        timer.start();
        addKeyListener(this);
        addComponentListener(this);
        setFocusable(true);
        setBackground(Color.BLACK);
        newgame();
        repaint();
    }

    private void newgame() {
        gameover = false;
        score = 0;
        field = new int[w][h];
        boolean debug = false;
        if (debug) {
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    field[x][y] = 1 + x + h * y;
                }
            }
            field[w - 1][h - 1] = 0;
        } else {
            spawntile();
            spawntile();
        }
    }

    /**
     * Appends one line per finished game to score.txt in the working directory, e.g. "<5.3.2024
     * 9:07> 36 points"; the month gets 1 added because Calendar months count from 0, and the
     * minute is padded to two digits. On IOException the stack trace is printed and the game goes
     * on.
     */
    private void savescore() {
        try {
            Calendar calendar = Calendar.getInstance(); // Ort und Zeitzone
            FileWriter writer = new FileWriter("score.txt", true);
            writer.write("<"
                    + calendar.get(Calendar.DAY_OF_MONTH) + "."
                    + (calendar.get(Calendar.MONTH) + 1) + "."
                    + calendar.get(Calendar.YEAR) + " "
                    + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + String.format("%02d", calendar.get(Calendar.MINUTE)) + "> "
                    + score + " point" + (score == 1 ? "" : "s") + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the flat index i = x + y*w of every empty cell and fills one picked through
     * jutil.rand; on a full board nothing is placed. When jutil.rand(9) returns 0 the new tile
     * gets exponent 2 (shown as 4), otherwise exponent 1 (shown as 2).
     */
    private void spawntile() {
        var emptyCells = new ArrayList<Integer>();
        for (int i = 0; i < w * h; i++) {
            if (field[i % w][i / w] == 0) emptyCells.add(i); // x = i % w; y = i / w
        }
        if (emptyCells.size() > 0) {
            int p = emptyCells.get(jutil.rand(0, emptyCells.size() - 1));
            if (jutil.rand(9) == 0) {
                field[p % w][p / w] = 2;
            } else {
                field[p % w][p / w] = 1;
            }
        }
    }

    /**
     * Colours are chosen by exponent, so case 11 is the 2048 tile; exponents above 11 fall to
     * black, and once gameover is set every cell is drawn grey.
     */
    private Color fieldcolor(int value) {
        if (gameover) return new Color(50, 50, 50);
        switch (value) {
            case 0:
                return new Color(50, 50, 50);
            case 1:
                return new Color(255, 228, 196);
            case 2:
                return new Color(205, 178, 146);
            case 3:
                return new Color(205, 128, 96);
            case 4:
                return new Color(205, 78, 46);
            case 5:
                return new Color(205, 28, 20);
            case 6:
                return new Color(255, 28, 20);
            case 7:
                return new Color(180, 150, 60);
            case 8:
                return new Color(230, 200, 60);
            case 9:
                return new Color(50, 70, 100);
            case 10:
                return new Color(40, 40, 100);
            case 11:
                return new Color(10, 100, 50);
            default:
                return Color.BLACK;
        }
    }

    /**
     * Moves each tile step by step toward the given edge while the next cell is empty, visiting
     * cells from the side nearest that edge so the cells ahead are already packed; no values
     * change, so no score comes from here.
     */
    private void fieldshift(char dir, int[][] field) { // '^' 'v' '<' '>'
        if (dir == '<') {
            for (int y = 0; y < h; y++) {
                for (int x = 1; x < w; x++) {
                        for (int i = x; i > 0 && field[i - 1][y] == 0; i--) {
                            field[i - 1][y] = field[i][y];
                            field[i][y] = 0;
                        }
                }
            }
        } else if (dir == '>') {
            for (int y = 0; y < h; y++) {
                for (int x = w - 2; x > -1; x--) {
                        for (int i = x; i < w - 1 && field[i + 1][y] == 0; i++) {
                            field[i + 1][y] = field[i][y];
                            field[i][y] = 0;
                        }
                }
            }
        } else if (dir == '^') {
            for (int x = 0; x < w; x++) {
                for (int y = 1; y < h; y++) {
                        for (int i = y; i > 0 && field[x][i - 1] == 0; i--) {
                            field[x][i - 1] = field[x][i];
                            field[x][i] = 0;
                        }
                }
            }
        } else if (dir == 'v') {
            for (int x = 0; x < w; x++) {
                for (int y = h - 2; y > -1; y--) {
                        for (int i = y; i < h - 1 && field[x][i + 1] == 0; i++) {
                            field[x][i + 1] = field[x][i];
                            field[x][i] = 0;
                        }
                }
            }
        }
    }

    /**
     * Merges equal neighbours by raising the cell nearer the edge by one and clearing the other,
     * scanning from that edge so a cleared cell stops a chain. Left on row [1,1,1,1]: x=1 gives
     * [2,0,1,1] and +4, x=2 sees 1 against 0, x=3 gives [2,0,2,0] and +4, for a total of 8.
     */
    private int fieldadd(char dir, int[][] field) {
        int score = 0;
        if (dir == '<') {
            for (int y = 0; y < h; y++) {
                for (int x = 1; x < w; x++) {
                    if (field[x][y] != 0 && field[x][y] == field[x - 1][y]) {
                        field[x - 1][y]++;
                        score += jutil.pow(2, field[x - 1][y]);
                        field[x][y] = 0;
                    }
                }
            }
        } else if (dir == '>') {
            for (int y = 0; y < h; y++) {
                for (int x = w - 2; x > -1; x--) {
                    if (field[x][y] != 0 && field[x][y] == field[x + 1][y]) {
                        field[x + 1][y]++;
                        score += jutil.pow(2, field[x + 1][y]);
                        field[x][y] = 0;
                    }
                }
            }
        } else if (dir == '^') {
            for (int x = 0; x < w; x++) {
                for (int y = 1; y < h; y++) {
                    if (field[x][y] != 0 && field[x][y] == field[x][y - 1]) {
                        field[x][y - 1]++;
                        score += jutil.pow(2, field[x][y - 1]);
                        field[x][y] = 0;
                    }
                }
            }
        } else if (dir == 'v') {
            for (int x = 0; x < w; x++) {
                for (int y = h - 2; y > -1; y--) {
                    if (field[x][y] != 0 && field[x][y] == field[x][y + 1]) {
                        field[x][y + 1]++;
                        score += jutil.pow(2, field[x][y + 1]);
                        field[x][y] = 0;
                    }
                }
            }
        }
        return score;
    }

    /**
     * The first shift closes gaps so that equal tiles become neighbours, and the second closes the
     * gaps the merges leave; row [1,0,1,0] moved left becomes [1,1,0,0], then [2,0,0,0] with 4
     * points.
     */
    private int fieldaction(char dir, int[][] field) { // returns score
        int score = 0;
        fieldshift(dir, field);
        score += fieldadd(dir, field);
        fieldshift(dir, field);
        return score;
    }

    /**
     * The copy taken before the move is compared with the result, so a key that moves nothing
     * spawns no tile, though the game-over test still runs.
     */
    private void fieldinput(char dir) {
        int[][] f = jutil.copy(field);
        score += fieldaction(dir, field);
        if (!Arrays.deepEquals(f, field)) spawntile();
        checkgameover();
    }

    /**
     * A board with any empty cell is not over. On a full board, all four moves are applied one
     * after another to a copy; merging is the only step that empties a cell and shifting never
     * fills one back, so an empty cell at the end means some adjacent pair matched.
     */
    private void checkgameover() {
        if (gameover) return;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (field[x][y] == 0) return;
            }
        }
        int[][] f = jutil.copy(field);
        fieldaction('<', f);
        fieldaction('>', f);
        fieldaction('^', f);
        fieldaction('v', f);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (f[x][y] == 0) return;
            }
        }
        // Set before savescore so this check returns at once from then on and the score is written
        // a single time per game.
        gameover = true;
        savescore();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Everything is first drawn at 100 pixels per cell on board, then fitted into an image of
        // the current panel size by jutil.maxfit, so the board follows window resizes and
        // fullscreen.
        BufferedImage screen = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        final int cellSize = 100;
        final BufferedImage board = new BufferedImage(w * cellSize, h * cellSize, BufferedImage.TYPE_INT_RGB);
        Color color;
        // One tile image is reused for every cell; it is refilled with the cell colour before the
        // number is drawn on it and then copied into board at the cell's pixel position.
        BufferedImage tile = new BufferedImage(cellSize, cellSize, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                color = fieldcolor(field[x][y]);
                jutil.fill(tile, color);
                String str;
                if (field[x][y] == 0) {
                    str = "";
                } else {
                    str = Integer.toString(jutil.pow(2, field[x][y]));
                }
                jutil.center(jutil.scaleratio(jutil.string(str, color), cellSize, cellSize), tile);
                jutil.blit(tile, board, x * cellSize, y * cellSize);
            }
        }
        // At game over the final score is drawn across the whole board, over the tiles that
        // fieldcolor has turned grey.
        if (gameover) jutil.center(jutil.scaleratio(jutil.string("> " + score + " <", Color.BLACK), w * cellSize, h * cellSize), board);
        jutil.maxfit(board, screen);
        g.drawImage(screen, 0, 0, WIDTH, HEIGHT, null);
        g.dispose();
    }

    private void setsize(int w, int h) {
        WIDTH = w;
        HEIGHT = h;
        repaint();
    }

    private void setsize(Dimension d) {
        setsize(d.width, d.height);
    }

    /**
     * The parent is disposed first so its decoration can be changed, then resized to the screen or
     * back to 1080 by 720; setsize keeps this panel's drawing size in step with the window.
     */
    private void setfullscreen(boolean f) {
        parent.dispose();
        Dimension d;
        if (f) {
            d = Toolkit.getDefaultToolkit().getScreenSize();
            parent.setSize(d);
            setsize(d);
            parent.setUndecorated(true);
            parent.setLocation(0, 0);
            fullscreen = true;
        } else {
            d = new Dimension(DEFAULTWIDTH, DEFAULTHEIGHT);
            parent.setSize(d);
            setsize(d);
            parent.setUndecorated(false);
            parent.setLocationRelativeTo(null);
            fullscreen = false;
        }
        parent.setVisible(true);
        // dispose() took the keyboard focus from the panel; without it no key arrives.
        requestFocusInWindow();
    }

    private void togglefullscreen() {
        setfullscreen(!fullscreen);
    }

    @Override
    public Dimension getPreferredSize() {
        // Reports the current drawing size, so a layout pass keeps the panel at the size set by
        // setsize.
        return new Dimension(WIDTH, HEIGHT);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        repaint();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // F11 is handled before the game-over test, so fullscreen can be toggled at any time.
        if (e.getKeyCode() == KeyEvent.VK_F11) togglefullscreen();
        if (!gameover) {
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                fieldinput('<');
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                fieldinput('>');
            } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                fieldinput('^');
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                fieldinput('v');
            }
        } else {
            // Escape starts a new game only after the game is over; during play it is ignored.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                newgame();
            }
        }
        repaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // currently not used by the program
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // currently not used by the program
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // currently not used by the program
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // currently not used by the program
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // currently not used by the program
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Follows the panel's actual size so the next paint fills the resized area.
        setsize(e.getComponent().getWidth(), e.getComponent().getHeight());
    }
}
