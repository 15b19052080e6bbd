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
        getOwner().setAutoConnect(false);
        Object dev = null;
        if ( getOwner().getKey().isRunning())
        {
            return getOwner().setState(this, getOwner().discoveryState());
        }
        else
        {

            return getOwner().setState(this, getOwner().pairingState());
        }
    }

    public final Entity advance() {
        getOwner().setAutoConnect(true);
        Object dev = null;
        DeviceSession owner = getOwner();
        Entity incoming;
        // The checks run in priority order: a running hub wins even when the session is disabled.
        // The connect screen is only built when there are no services but there is a last device.
        if ( owner.getKey().isRunning()) {
            incoming = owner.discoveryState();
        } else if ( !getOwner().isEnabled()) {
            incoming = owner.idleState();
        } else if ( owner.hasServices()) {
            incoming = owner.connectedState();
        } else if ( owner.hasLastDevice()) {
            incoming = owner.buildConnectScreen();
        } else {
            incoming = owner.connectingState();
        }
        return getOwner().setState(this, incoming);
    }

}
