/*
 * Builds a menu whose labels and actions depend on mode: 0 offers disconnect and an auto-connect
 * toggle, 1 offers connect, known controllers, search and the toggle, 2 lists controllers found by
 * a search, and 3 lists session services. onAttached fills the labels from ResourceStrings, and
 * childAt maps a chosen index back to an action by comparing its label text with the same strings.
 * It then hands the resulting state to the session's setState. The constructor picks where the
 * menu leads when left: idle for modes 0 and 1, the main menu for the two lists.
 */
package unnamed;

import java.util.Vector;

final class CommandMenu extends Branch {
	private int mode;
	private boolean offersLastDevice = false;
	private boolean offersKnownControllers = false;
	
	private void backToMainMenu() {
		setNext(getSession().mainMenuState());
	}
	
	protected final void onAttached() {
		// Labels are rebuilt on every attach, so the toggle entry reflects the flag's current
		// value.
		switch(mode) {
			case 0: {
				setName(ResourceStrings.getInstance().getString(0));
				
				String[] items = getLabels();
				// The existing label array is reused only when it already has the needed length.
				if(items == null || items.length != 2)
					items = new String[2];
				
				items[0] = ResourceStrings.getInstance().getString(4);
				// String 20 is shown while auto-connect is on and 19 while it is off; childAt
				// treats 20 as "turn off" and 19 as "turn on".
				if(getSession().isAutoConnectEnabled())
					items[1] = ResourceStrings.getInstance().getString(20);
				else
					items[1] = ResourceStrings.getInstance().getString(19);
				setLabels(items);
				break;
			}
			case 1: {
				setName(ResourceStrings.getInstance().getString(0));
				
				// The search and enable/disable entries are always present.
				int count = 2;
				offersLastDevice = false;
				offersKnownControllers = false;
				// A selected device replaces the connect entry, so offersLastDevice is set only when
				// nothing is selected.
				if(getSession().hasSelected()) {
					count++;
				} else if(getSession().hasLastDevice()) {
					offersLastDevice = true;
					count++;
				}
				if(getSession().hasServices()) {
					offersKnownControllers = true;
					count++;
				}
				
				// Example: nothing selected, a last device known and services present gives count
				// 4, with labels 1, 2, 3 and then the toggle, in that order.
				String[] items = getLabels();
				if(items == null || items.length != count)
					items = new String[count];
				
				int idx = 0;
				if(getSession().hasSelected()) {
					items[idx++] = ResourceStrings.getInstance().getString(24);
				} else if(offersLastDevice) {
					items[idx++] = ResourceStrings.getInstance().getString(1);
				}
				if(offersKnownControllers)
					items[idx++] = ResourceStrings.getInstance().getString(2);
				items[idx++] = ResourceStrings.getInstance().getString(3);
				if(getSession().isAutoConnectEnabled())
					items[idx] = ResourceStrings.getInstance().getString(20);
				else
					items[idx] = ResourceStrings.getInstance().getString(19);
				setLabels(items);
				break;
			}
			case 2:
			case 3:
				buildAllItems();
				break;
			default:
				throw new IllegalStateException();
		}
	}
	
	protected CommandMenu(DeviceSession session, int mode) {
		super(session);
		
		this.mode = mode;
		
		switch(mode) {
			case 0:
				setNext(getSession().idleState());
				break;
			case 1:
				setNext(getSession().idleState());
				break;
			case 2:
			case 3:
				backToMainMenu();
				break;
			default:
				throw new IllegalStateException();
		}
	}
		
	public final Entity childAt(int idx) {
		switch(mode) {
			case 0: {
				Entity next = null;
				
				String label = null;
				
				String[] labels = getLabels();
				// Valid indexes run from 0 to labels.length - 1.
				if(idx < 0 || idx > labels.length - 1)
					throw new IllegalArgumentException();
						
				label = labels[idx];
								
				// Actions are found by label text, so two entries with equal text would both
				// trigger the first matching branch.
				if(label.equals(ResourceStrings.getInstance().getString(4))) {
					next = getSession().disconnectState();
				} else if(label.equals(ResourceStrings.getInstance().getString(20))) {
					next = setAutoConnect(false, getSession().connectedMenuState());
				} else if(label.equals(ResourceStrings.getInstance().getString(19))) {
					next = setAutoConnect(true, getSession().connectedMenuState());
				} else {
					throw new IllegalArgumentException();
				}
				return getSession().setState(this, next);
			}
			case 1: {
				Entity next = null;
				
				String label = null;
				
				String[] labels = getLabels();
				if(idx < 0 || idx > labels.length - 1)
					throw new IllegalArgumentException();
						
				label = labels[idx];
								
				// Each flag or check is tested again here, so a label acts only if the current
				// menu state still offers it.
				if(label.equals(ResourceStrings.getInstance().getString(1)) && offersLastDevice) {
					next = getSession().buildConnectScreen();
				} else if(label.equals(ResourceStrings.getInstance().getString(24)) && getSession().hasSelected()) {
					// Connects to the selected device, passing the main menu state as the second
					// argument.
					next = getSession().connectState(getSession().getSelected(), getSession().mainMenuState());
				} else if(label.equals(ResourceStrings.getInstance().getString(2)) && offersKnownControllers) {
					next = getSession().knownControllersState();
				} else if(label.equals(ResourceStrings.getInstance().getString(3))) {
					next = getSession().searchState();
				} else if(label.equals(ResourceStrings.getInstance().getString(20))) {
					next = setAutoConnect(false, getSession().mainMenuState());
				} else if(label.equals(ResourceStrings.getInstance().getString(19))) {
					next = setAutoConnect(true, getSession().mainMenuState());
				} else {
					throw new IllegalArgumentException();
				}
				return getSession().setState(this, next);
			}
			case 2:
				return getItemAt(idx);
			case 3:
				return getItemAt(idx);
			default:
				throw new IllegalStateException();
		}
	}
	
	/**
	 * Stores the new flag through the session first, then returns the screen that reports the
	 * change and leads on to next.
	 */
	private Entity setAutoConnect(boolean enabled, Entity next) {
		getSession().setAutoConnectEnabled(enabled);
		return getSession().buildToggleScreen(enabled, next);
	}

	/**
	 * Labels follow getControllers order, so an index from childAt selects the same element in
	 * getItemAt.
	 */
	private void buildAllItems() {
		setName(ResourceStrings.getInstance().getString(0));
		
		Vector controllers = getControllers();
		
		String[] items = new String[controllers.size()];
		for(int i = 0; i < items.length; i++) {
			Transport item = (Transport) controllers.elementAt(i);
			items[i] = item.getName();
		}
		setLabels(items);
	}
	
	/**
	 * Reads the controller list again at selection time and checks the index against its current
	 * size before connecting; this menu is passed along with the chosen controller.
	 */
	private Entity getItemAt(int idx) {
		Transport controller = null;
		
		Vector controllers = getControllers();
		
		if(idx < 0 || idx > controllers.size() - 1)
			throw new IllegalArgumentException();
	
		controller = (Transport) controllers.elementAt(idx);
		
		if(controller == null)
			throw new IllegalArgumentException();
					
		Entity next = getSession().connectState(controller, this);
		return getSession().setState(this, next);
	}
	
	/**
	 * Mode 2 lists the controllers the search found and mode 3 lists session services. Any other
	 * mode throws.
	 */
	private Vector getControllers() {
		switch(mode) {
			case 2: {
				Cache cache = getSession().getCache();
				return cache.getFound();
			}
			case 3:
				return getSession().getServices();
			default:
				throw new IllegalStateException();
		}
	}
}
