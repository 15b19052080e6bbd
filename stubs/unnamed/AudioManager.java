/*
 * Stand-in for AudioManager, an outside portal screen ("more games") that no package registry
 * serves. Only what the game calls: init, available, the constructor, start and stop, plus the
 * paint and keyPressed the game's canvas hands its screen (Main.screen 6) to. It shows a page
 * with the portal's address, the JAD property "portal-url": select opens that link through
 * GameMenu.openUrl, back returns to the menu through GameMenu.stopAudio.
 */
package unnamed;

import com.hardwire.blob.Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AudioManager {

    /** The portal is always offered. */
    public static boolean available = true;

    private static Main main;

    private String url;

    public static void init(Main m) {
        main = m;
    }

    public AudioManager() {
    }

    /** Shows the portal screen. */
    public void start() {
        url = main.getAppProperty("portal-url");
        GameMenu.showMenuScreen();
        main.gameView.repaint();
    }

    /** Leaves the portal screen. */
    public void stop() {
        url = null;
        main.gameView.repaint();
    }

    public void paint(Graphics g) {
        int w = Display.width;
        int h = Display.height;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0x10203A);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("More games", w >> 1, 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString(url == null ? "No address set" : url, w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Open", 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("Back", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void keyPressed(int key) {
        if (Display.isSelectKey(key) || Display.isFireKey(key)) {
            if (url != null) {
                GameMenu.openUrl(url, false);
            }
        } else if (Display.isBackKey(key)) {
            GameMenu.stopAudio();
        }
    }
}
