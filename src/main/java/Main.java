import java.awt.EventQueue;

import javax.swing.JFrame;

// The game's window and the program's start.
class Main extends JFrame {
    Main() {
        Game game = new Game(this);
        add(game);
        pack();
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
        // Keys reach Game.keyPressed only while the panel has the focus.
        game.requestFocusInWindow();
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(Main::new);
    }
}
