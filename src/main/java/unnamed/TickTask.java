package unnamed;

import com.hardwire.blob.Main;

/**
 * Performs a single update pass of the game.
 */
class TickTask implements Runnable {
    private Main host;
    private final Display controller;

    private TickTask(Display controller, Main host) {
        this.controller = controller;
        this.host = host;
    }

    /**
     * One tick. Any exception ends the tick without reaching the caller.
     */
    public void run() {
        try {
            if (!this.host.running) {
                return;
            }

            this.host.engine.prepareFrame();
            // paused covers physics and suspended covers rendering, network pumping and map
            // refresh. All engine flags are cleared before input is handled.
            this.host.engine.paused = true;
            this.host.engine.updatePhysics();
            this.host.engine.suspended = true;

            // The renderer rebuilds and swaps only once the session has heights.
            if (this.host.session != null && this.host.session.heights != null) {
                this.host.renderer.rebuild();
                this.host.renderer.swap();
            }

            if (this.host.network != null) {
                this.host.network.pump();
            }
            // Mode 0 always refreshes the map, and mode 1 does so only while input mode is 1.
            if (this.host.mode == 0
                || (this.host.mode == 1 && this.host.input.inputMode == 1)) {
                this.host.session.mapView.refresh();
            }
            this.host.engine.suspended = false;
            this.host.engine.busy = false;
            this.host.engine.paused = false;

            if (this.host.mode == 1) {
                this.host.input.handleInput(this.host.input.inputMode);
            } else if (this.host.mode == 0 && this.host.session.phase == 6) {
                this.host.session.mapView.show();
            }
        } catch (Exception ex) {
        }
    }
}
