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
     * Leaves the automatic start and switches the owner to the connected menu if
     * its hub is running, otherwise to the main menu.
     *
     * @return the result of the owner's state change
     */
    public final Entity cancel() {
        // The automatic flag is cleared before setState runs, in both branches.
        getSession().setAutomatic(false);
        if ( getSession().getHub().isRunning())
        {
            return getSession().setState(this, getSession().connectedMenuState());
        }
        else
        {

            return getSession().setState(this, getSession().mainMenuState());
        }
    }

    public final Entity advance() {
        getSession().setAutomatic(true);
        DeviceSession owner = getSession();
        Entity incoming;
        // The checks run in priority order: a running hub wins even when auto-connect is off.
        // The connect screen is only built when there are no services but there is a last device.
        if ( owner.getHub().isRunning()) {
            incoming = owner.connectedMenuState();
        } else if ( !getSession().isAutoConnectEnabled()) {
            incoming = owner.idleState();
        } else if ( owner.hasServices()) {
            incoming = owner.knownControllersState();
        } else if ( owner.hasLastDevice()) {
            incoming = owner.buildConnectScreen();
        } else {
            incoming = owner.searchState();
        }
        return getSession().setState(this, incoming);
    }

}
