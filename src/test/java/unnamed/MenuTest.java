/*
 * Drives the real MIDlet through Phone with menu keys and checks the menu mode, cursor and screen
 * after each step. launched() answers the first-launch prompts; select() walks down to a row and
 * opens it. Settings go to the phone's record stores, which Phone.restart() keeps, so a restart
 * shows whether they were stored. Help scrolling is checked by comparing painted pixels. Exit is
 * checked by waking Main's own frame loop and seeing that it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Start-up and the menus, driven by keys on the real MIDlet (see Phone).
 */
public class MenuTest {
    private final Phone phone = new Phone();

    /**
     * Restores the audio flag that mainMenuEntriesOpenTheirScreens clears to hide the sound row.
     */
    @After
    public void portalBack() {
        AudioManager.available = true;
    }

    /** Starts a phone that skipped page 39 and answered the prompts: sound on (5), music on (3). */
    private Phone launched() {
        phone.start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        assertEquals(0, phone.main.menu.mode);
        return phone;
    }

    /**
     * Steps with DOWN only, each key also running a frame, so the cursor must reach row by moving
     * down; then one SELECT must leave the menu in the given mode.
     */
    private void select(int row, int mode) {
        while (phone.main.menu.cursor != row) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
        assertEquals(mode, phone.main.menu.mode);
    }

    @Test
    public void firstLaunchPromptsThenLaterLaunchGoesToTheMainMenu() {
        phone.start();
        assertTrue(Main.firstLaunch);
        assertEquals(39, phone.main.menu.mode);
        phone.key(Phone.SELECT); // the controller script's menu; leaving it lands on the sound prompt
        assertEquals(37, phone.main.menu.mode);
        phone.key(Phone.BACK);
        assertEquals(40, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        assertEquals(50, phone.main.menu.mode);
        assertTrue(Main.soundEnabled);
        assertEquals(5, Main.soundVolume);
        phone.key(Phone.BACK);
        assertEquals(0, phone.main.menu.mode);
        assertFalse(Main.musicEnabled);
        assertTrue(phone.main.hasRecord("settings"));

        phone.restart();
        assertFalse(Main.firstLaunch);
        assertEquals(0, phone.main.menu.mode);
        assertEquals(5, Main.soundVolume);
        assertEquals(0, Main.musicVolume);
    }

    @Test
    public void mainMenuEntriesOpenTheirScreens() {
        launched();
        assertEquals(8, phone.main.menu.itemCount());
        // One page mode per main-menu row; -1 marks the row that keeps menu mode 0 and switches to
        // screen 6, from which BACK on the canvas returns to screen 1.
        int[] modes = {5, 6, -1, 32, 3, 2, 12, 49};
        for (int row = 0; row < modes.length; row++) {
            if (modes[row] == -1) {
                select(row, 0);
                assertEquals(6, phone.main.screen);
                phone.shot();
                phone.main.gameView.keyPressed(Phone.BACK);
                assertEquals(1, phone.main.screen);
            } else {
                select(row, modes[row]);
                phone.shot();
                phone.key(Phone.BACK);
            }
            assertEquals(0, phone.main.menu.mode);
            // BACK leaves the cursor on the row just used, so the next select() only has to step
            // down from it.
            assertEquals(row, phone.main.menu.cursor);
        }
        // Without audio the main menu has 7 rows instead of 8, and row 5 still opens help (mode
        // 2).
        AudioManager.available = false;
        select(5, 2);
        phone.key(Phone.BACK);
        assertEquals(7, phone.main.menu.itemCount());
    }

    @Test
    public void settingsChangeWithArrowsAndAreStoredOnBack() {
        launched();
        select(4, 3);
        // LEFT lowers sound from 5 to 4, then each DOWN and RIGHT raises music from 3 to 4 and
        // flips vibration, hints and effects detail in turn.
        phone.key(Phone.LEFT).key(Phone.DOWN).key(Phone.RIGHT).key(Phone.DOWN).key(Phone.RIGHT);
        phone.key(Phone.DOWN).key(Phone.RIGHT).key(Phone.DOWN).key(Phone.RIGHT);
        assertEquals(4, Main.soundVolume);
        assertEquals(4, Main.musicVolume);
        assertFalse(phone.main.vibrationEnabled);
        assertTrue(phone.main.session.mapView.hintsEnabled);
        phone.key(Phone.BACK);
        assertEquals(0, phone.main.menu.mode);
        // Hints were still on before BACK, so the page applies its values to mapView only when it
        // is left.
        assertFalse(phone.main.session.mapView.hintsEnabled);
        assertEquals(1, phone.main.session.mapView.effectsDetail);

        phone.restart();
        assertEquals(4, Main.soundVolume);
        assertEquals(4, Main.musicVolume);
        assertFalse(phone.main.vibrationEnabled);
        assertFalse(phone.main.session.mapView.hintsEnabled);
        assertEquals(1, phone.main.session.mapView.effectsDetail);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Scan length equals the width, so the array holds the image row by row.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void helpScrollsAndPauseMenuPagesReturnToIt() {
        launched();
        select(5, 2);
        int[] top = pixels(phone.shot());
        // DOWN is held across 20 frames before release, so the help text scrolls and the shot must
        // differ from the top one.
        phone.main.gameView.keyPressed(Phone.DOWN);
        phone.frame(20);
        phone.main.gameView.keyReleased(Phone.DOWN);
        assertFalse(Arrays.equals(top, pixels(phone.shot())));
        phone.key(Phone.BACK);
        assertEquals(0, phone.main.menu.mode);

        phone.main.menu.setMode((byte) 1); // what the soft key does in a level
        select(2, 18); // menu 14 outside a level's game mode: resume, settings, help, about, quit
        phone.key(Phone.BACK);
        assertEquals(1, phone.main.menu.mode);
        select(3, 19);
        phone.shot();
        phone.key(Phone.BACK);
        select(1, 15);
        // The LEFT lowers sound from 5 to 4 on the settings page reached from the pause menu; the
        // volume check after BACK shows the change was kept.
        phone.key(Phone.LEFT).key(Phone.BACK);
        assertEquals(1, phone.main.menu.mode);
        assertEquals(4, Main.soundVolume);
    }

    @Test
    public void exitConfirmEndsTheMidlet() {
        launched();
        select(7, 49);
        // The first BACK only dismisses the exit confirmation; the second visit confirms with
        // SELECT.
        phone.key(Phone.BACK);
        assertEquals(0, phone.main.menu.mode);
        select(7, 49);
        phone.key(Phone.SELECT);
        // The frame thread sleeps between frames, so it must be woken to see the exit request and
        // end.
        phone.wakeLoop();
        assertTrue(phone.loopEnded());
        assertTrue(phone.destroyed);
    }
}
