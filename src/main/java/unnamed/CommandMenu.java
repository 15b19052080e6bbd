package unnamed;

import java.util.Vector;

/**
 * Menu whose labels and child actions depend on mode 0 to 3. The constructor and onAttached throw
 * IllegalStateException for any other mode.
 */
final class CommandMenu extends Branch {
	private int mode;
	private boolean prefixed = false;
	private boolean suffixed = false;
	
	private void loadCurrent() {
		setNext(getSession().mainMenuState());
	}
	
	protected final void onAttached() {
		switch(mode) {
			case 0: {
				setName(ResourceStrings.getInstance().getString(0));
				
				String[] items = getLabels();
				// Reuses the existing label array only when its length already fits, so the same
				// array instance is passed back to setLabels.
				if(items == null || items.length != 2)
					items = new String[2];
				
				items[0] = ResourceStrings.getInstance().getString(4);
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
				prefixed = false;
				suffixed = false;
				// A selected device replaces the connect entry, so prefixed is set only when
				// nothing is selected.
				if(getSession().hasSelected()) {
					count++;
				} else if(getSession().hasLastDevice()) {
					prefixed = true;
					count++;
				}
				if(getSession().hasServices()) {
					suffixed = true;
					count++;
				}
				
				String[] items = getLabels();
				if(items == null || items.length != count)
					items = new String[count];
				
				// Fill order is selected-or-connect, then entry 2, then entry 3, then the toggle.
				// This must fill exactly count slots; the toggle always lands in the last one.
				int idx = 0;
				if(getSession().hasSelected()) {
					items[idx++] = ResourceStrings.getInstance().getString(24);
				} else if(prefixed) {
					items[idx++] = ResourceStrings.getInstance().getString(1);
				}
				if(suffixed)
					items[idx++] = ResourceStrings.getInstance().getString(2);
				items[idx++] = ResourceStrings.getInstance().getString(3);
				// The toggle shows the action to take. String 20 is shown while enabled, and
				// choosing it disables.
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
				loadCurrent();
				break;
			default:
				throw new IllegalStateException();
		}
	}
		
	public final Entity childAt(int idx) {
		switch(mode) {
			case 0: {
				Entity next = null;
				
				String dst = null;
				
				String[] labels = getLabels();
				if(idx < 0 || idx > labels.length - 1)
					throw new IllegalArgumentException();
						
				dst = getLabels()[idx];
								
				// Children are chosen by comparing label text, not by index, so the position of an
				// entry does not matter. An unknown label throws.
				if(dst.equals(ResourceStrings.getInstance().getString(4))) {
					next = getSession().disconnectState();
				} else if(dst.equals(ResourceStrings.getInstance().getString(20))) {
					next = applyItem(false, getSession().connectedMenuState());
				} else if(dst.equals(ResourceStrings.getInstance().getString(19))) {
					next = applyItem(true, getSession().connectedMenuState());
				} else {
					throw new IllegalArgumentException();
				}
				return getSession().setState(this, next);
			}
			case 1: {
				Entity next = null;
				
				String dst = null;
				
				String[] labels = getLabels();
				if(idx < 0 || idx > labels.length - 1)
					throw new IllegalArgumentException();
						
				dst = getLabels()[idx];
								
				// The flag checks stop a matching label from acting when its entry was not
				// offered.
				if(dst.equals(ResourceStrings.getInstance().getString(1)) && prefixed) {
					next = getSession().buildConnectScreen();
				} else if(dst.equals(ResourceStrings.getInstance().getString(24)) && getSession().hasSelected()) {
					next = getSession().connectState(getSession().getSelected(), getSession().mainMenuState());
				} else if(dst.equals(ResourceStrings.getInstance().getString(2)) && suffixed) {
					next = getSession().knownControllersState();
				} else if(dst.equals(ResourceStrings.getInstance().getString(3))) {
					next = getSession().searchState();
				} else if(dst.equals(ResourceStrings.getInstance().getString(20))) {
					next = applyItem(false, getSession().mainMenuState());
				} else if(dst.equals(ResourceStrings.getInstance().getString(19))) {
					next = applyItem(true, getSession().mainMenuState());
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
	
	private Entity applyItem(boolean en, Entity next) {
		getSession().setAutoConnectEnabled(en);
		return getSession().buildToggleScreen(en, next);
	}

	/**
	 * Labels follow getItemList order, so an index from childAt selects the same element in
	 * getItemAt.
	 */
	private void buildAllItems() {
		setName(ResourceStrings.getInstance().getString(0));
		
		Vector stores = getItemList();
		
		String[] items = new String[stores.size()];
		for(int i = 0; i < items.length; i++) {
			Transport item = (Transport) stores.elementAt(i);
			items[i] = item.getName();
		}
		setLabels(items);
	}
	
	private Entity getItemAt(int idx) {
		Transport con = null;
		
		Vector stores = getItemList();
		
		if(idx < 0 || idx > stores.size() - 1)
			throw new IllegalArgumentException();
	
		con = (Transport) stores.elementAt(idx);
		
		if(con == null)
			throw new IllegalArgumentException();
					
		Entity next = getSession().connectState(con, this);
		return getSession().setState(this, next);
	}
	
	/**
	 * Mode 2 lists the controllers the search found and mode 3 lists session services. Any other
	 * mode throws.
	 */
	private Vector getItemList() {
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
