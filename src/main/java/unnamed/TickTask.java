package unnamed;

import com.hardwire.blob.Main;

/**
 * Performs a single update pass of the game.
 */
public class TickTask implements Runnable {
    private Main host;
    private final Display gameView;

    public TickTask(Display gameView, Main host) {
        this.gameView = gameView;
        this.host = host;
    }

    /**
     * One tick. Any exception ends the tick without reaching the caller; it is printed and the
     * engine flags are cleared.
     */
    public void run() {
        try {
            if (!this.host.running) {
                return;
            }

            this.host.prepareFrame();
            // paused covers physics and suspended covers rendering, network pumping and map
            // refresh. All engine flags are cleared before input is handled.
            this.host.paused = true;
            this.host.updatePhysics();
            this.host.suspended = true;

            // The renderer rebuilds and swaps only once the session has a level.
            if (this.host.session != null && this.host.session.triggers != null) {
                this.host.gameView.repaint();
                this.host.gameView.serviceRepaints();
            }

            if (this.host.screen == 0 && this.host.session.connection != null) {
                this.host.session.exchangeInput();
                this.host.session.exchangeState();
            }
            // Screen 0 always refreshes the map, and screen 1 does so only while the menu is in
            // phase 1.
            if (this.host.screen == 0
                || (this.host.screen == 1 && this.host.menu.phase == 1)) {
                this.host.session.mapView.refresh();
            }
            this.host.suspended = false;
            this.host.busy = false;
            this.host.paused = false;

            if (this.host.screen == 1) {
                if (this.host.menu.update()) {
                    this.host.gameView.repaint();
                }
            } else if (this.host.screen == 0 && this.host.session.phase == 6) {
                this.host.session.mapView.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.host.suspended = false;
            this.host.busy = false;
            this.host.paused = false;
        }
    }
}
