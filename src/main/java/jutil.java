import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.ThreadLocalRandom;

// Helpers the game plays and draws with.
class jutil {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 64);

    // min and max are both included.
    static int rand(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    static int rand(int max) {
        return rand(0, max);
    }

    static int pow(int base, int exp) {
        int p = 1;
        for (int i = 0; i < exp; i++) p *= base;
        return p;
    }

    static int[][] copy(int[][] a) {
        int[][] c = new int[a.length][];
        for (int i = 0; i < a.length; i++) c[i] = a[i].clone();
        return c;
    }

    static void fill(BufferedImage img, Color color) {
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    /**
     * Draws str on an image of its own size, filled with bg. The text is dark on light colours and
     * light on dark ones. An empty string gives a blank image one pixel wide.
     */
    static BufferedImage string(String str, Color bg) {
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        FontMetrics m = g.getFontMetrics(FONT);
        g.dispose();
        BufferedImage img = new BufferedImage(Math.max(1, m.stringWidth(str)), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        fill(img, bg);
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        boolean light = 299 * bg.getRed() + 587 * bg.getGreen() + 114 * bg.getBlue() > 128000;
        g2.setColor(light ? Color.BLACK : Color.WHITE);
        g2.setFont(FONT);
        g2.drawString(str, 0, m.getAscent());
        g2.dispose();
        return img;
    }

    // Scales img as large as fits into w x h, keeping its aspect ratio.
    static BufferedImage scaleratio(BufferedImage img, int w, int h) {
        double f = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
        int sw = Math.max(1, (int) Math.round(img.getWidth() * f));
        int sh = Math.max(1, (int) Math.round(img.getHeight() * f));
        BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics g = scaled.getGraphics();
        g.drawImage(img, 0, 0, sw, sh, null);
        g.dispose();
        return scaled;
    }

    static void blit(BufferedImage src, BufferedImage dst, int x, int y) {
        Graphics g = dst.getGraphics();
        g.drawImage(src, x, y, null);
        g.dispose();
    }

    static void center(BufferedImage src, BufferedImage dst) {
        blit(src, dst, (dst.getWidth() - src.getWidth()) / 2, (dst.getHeight() - src.getHeight()) / 2);
    }

    // Draws src onto dst as large as fits, centred; the rest of dst stays as it was.
    static void maxfit(BufferedImage src, BufferedImage dst) {
        center(scaleratio(src, dst.getWidth(), dst.getHeight()), dst);
    }
}
