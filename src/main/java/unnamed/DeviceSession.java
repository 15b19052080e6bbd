package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

/**
 * One session per ChannelHub, holding a set of state objects that are built on first use and then
 * reused. Lookup and creation go through forHub.
 */
public final class DeviceSession {
    private ChannelHub hub;

    private ItemStore settings;

    /** The cache associated with this session. */
    private Cache cache;

    /** The current state of this session. */
    private Entity state;

    private StepCommand idleState;
    private CommandMenu mainMenuState;
    private CommandMenu connectedMenuState;
    private CommandMenu knownControllersState;
    private ConnectTask searchState;
    private ConnectTask stopSearchState;
    private CommandMenu searchResultsState;
    private ConnectTask disconnectState;
    private ConnectTask connectState;

    /** All sessions created so far, by hub. */
    private static Hashtable sessions = new Hashtable(1);

    private boolean automatic = true;
    final boolean isAutomatic() {
        return automatic;
    }

    /**
     * Changing between the automatic start and the menu drops any selected transport, so a choice
     * made under the previous mode does not carry over.
     */
    final void setAutomatic(boolean automatic) {
        this.automatic = automatic;
        selected = null;
    }

    private Transport selected = null;
    final boolean hasSelected() {
        if(selected != null) {
            return true;
        } else {
            return false;
        }
    }

    final void setSelected(Transport selected) {
        this.selected = selected;
    }

    final Transport getSelected() {
        return selected;
    }


    private boolean autoConnectEnabled = true;

    private Transport lastDevice = null;

    private boolean reconnecting = false;

    /**
     * <p>Obtains the <code>DeviceSession</code> associated with the
     * given hub, creating it on first use. This method always returns
     * the same <code>DeviceSession</code> for a given hub.</p>
     *
     * @param hub the hub whose session is desired.
     * @return the associated session.
     */
    public static DeviceSession forHub(ChannelHub hub, ItemStore settings) {
        DeviceSession session;

        // Not synchronized. The settings argument is used only when the session is first created;
        // later calls for the same hub ignore it.
        session = (DeviceSession) sessions.get(hub);
        if(session == null) {
            session = new DeviceSession(hub, settings);
            sessions.put(hub, session);
        }

        return session;
    }

    private DeviceSession(ChannelHub hub, ItemStore settings) {
        this.hub = hub;
        this.settings = settings;
        // The state field is still null here, so passing null as the previous state satisfies the
        // check in setState.
        setState(null, idleState());
    }

    final ChannelHub getHub() {
        return hub;
    }

    final Cache getCache() {
        if(cache == null) {
            cache = CacheFactory.create();
        }
        return cache;
    }



    /**
     * <p>Obtains the state of this session.</p>
     *
     * @return the state of this session.
     */
    public final Entity current() {
        return state;
    }



    /**
     * When a settings store exists it holds the flag and the local field is ignored. Without one,
     * the flag lives only in this object.
     */
    public final boolean isAutoConnectEnabled() {
        if(settings != null) {
            return settings.isAutoConnectEnabled();
        } else {
            return autoConnectEnabled;
        }
    }

    public final void setAutoConnectEnabled(boolean enabled) {
        if(settings != null) {
            settings.setAutoConnectEnabled(enabled);
            return;
        }
        this.autoConnectEnabled = enabled;
    }

    /**
     * The stored device is kept per hub mode, so sessions with different modes keep separate last
     * devices.
     */
    final Transport getLastDevice() {
        if(settings != null) {
            return settings.getItem(hub.getMode());
        } else {
            return lastDevice;
        }
    }

    final void setLastDevice(Transport lastDevice) {
        Transport prevLast;
        if(settings != null) {
            prevLast = settings.getItem(hub.getMode());
            settings.setItem(hub.getMode(), lastDevice);
        } else {
            prevLast = this.lastDevice;
            this.lastDevice = lastDevice;
        }
        // reconnecting is cleared on every call. It becomes true only when auto-connect was off
        // and the device is new or differs by address.
        reconnecting = false;
        if (isAutoConnectEnabled()) {
            return;
        } else if (prevLast == null ||
                    !prevLast.getAddress().equalsIgnoreCase(lastDevice.getAddress()))
        {
            // Choosing a different device turns auto-connect back on, and the next connecting
            // screen then shows an extra alert.
            setAutoConnectEnabled(true);
            reconnecting = true;
        }
    }

    final boolean hasLastDevice() {
        if(getLastDevice() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null without a settings store. hasServices treats null and an empty vector alike.
     */
    final Vector getServices() {
        if(settings != null) {
            return settings.getItems();
        } else {
            return null;
        }
    }

    final boolean hasServices() {
        Vector items;

        items = getServices();
        if(items != null && items.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each state getter builds its object once and then always returns that same instance. The
     * number passed to the constructor picks the variant.
     */
    final Entity idleState() {
        if (idleState == null) {
            idleState = new StepCommand(this);
        }

        return idleState;
    }

    final Entity mainMenuState() {
        if (mainMenuState == null) {
            mainMenuState = new CommandMenu(this, 1);
        }

        return mainMenuState;
    }

    final Entity connectedMenuState() {
        if (connectedMenuState == null) {
            connectedMenuState = new CommandMenu(this, 0);
        }

        return connectedMenuState;
    }

    final Entity knownControllersState() {
        if (knownControllersState == null) {
            knownControllersState = new CommandMenu(this, 3);
        }

        return knownControllersState;
    }


    final Entity searchState() {
        if (searchState == null) {
            searchState = new ConnectTask(this, 3);
        }

        return searchState;
    }

    final Entity stopSearchState() {
        if (stopSearchState == null) {
            stopSearchState = new ConnectTask(this, 0);
        }

        return stopSearchState;
    }

    final Entity searchResultsState() {
        if (searchResultsState == null) {
            searchResultsState = new CommandMenu(this, 2);
        }
        return searchResultsState;
    }

    final Entity disconnectState() {
        if (disconnectState == null) {
            disconnectState = new ConnectTask(this, 2);
        }

        return disconnectState;
    }

    /**
     * This is a compare-and-set on identity. The caller must pass the current state, or
     * IllegalStateException is thrown and nothing changes.
     */
    final Entity setState(Entity prevState, Entity newState) {
        if (prevState != state) {
            throw new IllegalStateException();
        }

        // onAttached runs before the field is updated, so during that call getState still returns
        // the previous state.
        newState.onAttached();
        state = newState;
        return newState;
    }

    /**
     * Only one device state object exists. Every call overwrites its fallback and target, so any
     * reference returned earlier sees the new values.
     */
    final Entity connectState(Transport device, Entity prevState) {
        if (connectState == null) {
            connectState = new ConnectTask(this, 1);
        }

        connectState.setFallback(prevState);
        connectState.setTarget(device);
        return connectState;
    }


    /**
     * <p>Creates a virtual screen that will attempt to connect to the
     * last connected device, if any, defaulting to the connect menu
     * in the absence of a valid last connected device.</p>
     *
     * @return a view used to initiate a connection to the last
     * connected device, or the connect menu if no such device exists.
     */
    final Entity buildConnectScreen() {
        // If connecting to the last device does not go ahead, the connect state falls back to the
        // main menu.
        return connectState(getLastDevice(), mainMenuState());
    }

    /**
     * Requires a last device, because its name goes into the label.
     */
    final Entity buildConnectedScreen() {
        TimedWidget window;
        Transport lastDevice;
        window = new TimedWidget(this);

        window.setTimeoutMillis(2000);

        window.setMode(0);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        lastDevice = getLastDevice();

        window.setLabel(ResourceStrings.getInstance().format(
                11,
                new String[] { lastDevice.getName() }));
        // After a device change the chain runs window, then alert, then idle. The alert has
        // timeout -1 instead of the window's 2000.
        if(reconnecting) {
            final TimedWidget alert;

            alert = new TimedWidget(this);
            alert.setTimeoutMillis(-1);
            alert.setMode(0);
            alert.setName(ResourceStrings.getInstance().getString(0));
            alert.setLabel(ResourceStrings.getInstance().getString(31));


            alert.setNext(idleState());
            window.setNext(alert);
        } else {
            window.setNext(idleState());
        }

        return window;
    }

    /**
     * The check order matters only for subclasses. Any throwable that is neither kind gets the
     * generic message.
     */
    final Entity buildConnectErrorScreen(Throwable t, Entity next) {
        TimedWidget window;
        window = new TimedWidget(this);

        window.setTimeoutMillis(-1);
        window.setMode(1);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        String error;
        if (t instanceof SecurityException) {
            error = ResourceStrings.getInstance().getString(27);
        } else if (t instanceof BluetoothStateException) {
            error = ResourceStrings.getInstance().getString(29);
        } else {
            error = ResourceStrings.getInstance().getString(12);
        }

        window.setLabel(error);

        window.setNext(next);
        return window;
    }

    /**
     * <p>Creates a timed message naming the last connected device,
     * which then leads to the main menu.</p>
     *
     * @return the message view.
     */
    final Entity buildDisconnectedScreen() {
        // Requires a last device, because its name is formatted into the label.
        TimedWidget window;
        Transport lastDevice;

        window = new TimedWidget(this);

        window.setTimeoutMillis(2000);
        window.setMode(0);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        lastDevice = getLastDevice();

        window.setLabel(ResourceStrings.getInstance().format(
                14,
                new String[] { lastDevice.getName() }));

        window.setNext(mainMenuState());
        return window;
    }

    /**
     * <p>Creates a message screen that leads to the connected menu.</p>
     *
     * @return the message view.
     */
    final Entity buildDisconnectFailedScreen() {
        TimedWidget window;

        window = new TimedWidget(this);

        window.setTimeoutMillis(-1);
        window.setMode(1);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        window.setLabel(
                ResourceStrings.getInstance().getString(15));

        window.setNext(connectedMenuState());
        return window;
    }

    final Entity buildNoControllersScreen() {
        TimedWidget window;

        window = new TimedWidget(this);

        window.setTimeoutMillis(-1);
        window.setMode(1);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        window.setLabel(
                ResourceStrings.getInstance().getString(9));

        window.setNext(mainMenuState());

        return window;
    }

    /**
     * Uses different string ids from buildConnectErrorScreen for the same exception kinds, and
     * always leads back to the main menu.
     */
    final Entity buildSearchErrorScreen(Throwable t) {
        TimedWidget window;

        window = new TimedWidget(this);

        window.setTimeoutMillis(-1);
        window.setMode(1);
        window.setName(
                ResourceStrings.getInstance().getString(0));

        window.setNext(mainMenuState());

        String error;
        if (t instanceof SecurityException) {
            error = ResourceStrings.getInstance().getString(26);
        } else if (t instanceof BluetoothStateException) {
            error = ResourceStrings.getInstance().getString(28);
        } else {
            error = ResourceStrings.getInstance().getString(25);
        }

        window.setLabel(error);

        return window;
    }

    private Entity buildMessage(String messageStr, Entity next) {
        TimedWidget window;
        window = new TimedWidget(this);

        window.setTimeoutMillis(-1);
        window.setMode(0);
        window.setName(
                ResourceStrings.getInstance().getString(0));
        window.setLabel(messageStr);

        window.setNext(next);
        return window;
    }


    final Entity buildToggleScreen(boolean enabled, Entity next) {
        return buildMessage(enabled ?
                ResourceStrings.getInstance().getString(21) :
                ResourceStrings.getInstance().getString(22),
                next);
    }
}
