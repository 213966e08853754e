/*
 * Starts on the Swing event thread and shows a packed, centred window holding a Game panel;
 * closing it exits.
 */
import java.awt.EventQueue;

import javax.swing.JFrame;

// The game's window and the program's start.
class Main extends JFrame {
    Main() {
        add(new Game(this));
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(Main::new);
    }
}
