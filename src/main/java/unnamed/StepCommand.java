package unnamed;

/**
 * State of a {@link DeviceSession} that picks the next state when cancelled
 * or advanced.
 */
public final class StepCommand extends Entity {
    /**
     * @param owner the owning DeviceSession.
     */
    StepCommand(DeviceSession owner) {
        super(0, owner);
    }

    /**
     * Turns auto-connect off and switches the owner to the discovery state if
     * its hub is running, otherwise to the pairing state.
     *
     * @return the result of the owner's state change
     */
    public final Entity cancel() {
        // Auto-connect is turned off before setState runs, in both branches.
        getSession().setAutoConnect(false);
        Object dev = null;
        if ( getSession().getKey().isRunning())
        {
            return getSession().setState(this, getSession().discoveryState());
        }
        else
        {

            return getSession().setState(this, getSession().pairingState());
        }
    }

    public final Entity advance() {
        getSession().setAutoConnect(true);
        Object dev = null;
        DeviceSession owner = getSession();
        Entity incoming;
        // The checks run in priority order: a running hub wins even when the session is disabled.
        // The connect screen is only built when there are no services but there is a last device.
        if ( owner.getKey().isRunning()) {
            incoming = owner.discoveryState();
        } else if ( !getSession().isEnabled()) {
            incoming = owner.idleState();
        } else if ( owner.hasServices()) {
            incoming = owner.connectedState();
        } else if ( owner.hasLastDevice()) {
            incoming = owner.buildConnectScreen();
        } else {
            incoming = owner.connectingState();
        }
        return getSession().setState(this, incoming);
    }

}
