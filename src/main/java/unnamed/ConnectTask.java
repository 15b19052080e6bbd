/*
 * Runs one of four background jobs chosen by mode: 0 cancels a running search and waits for it to
 * stop, 1 connects to a target through the session hub, 2 stops the hub, and 3 runs a search.
 * onAttached sets the name and label, stores a default next state and marks the task not ready,
 * then starts a thread on run. Each job replaces the next state when it succeeds or fails in a
 * particular way, and always marks the task ready in a finally block. For mode 1, setTarget and
 * setFallback must be called before attach, since the label reads the target's name.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;

final class ConnectTask extends PendingValue implements LabelListener, Runnable {
	private int mode;
	
	private Transport target;
	private Entity fallback;
	
	/**
	 * In modes 1 to 3 the stored next state is the failure outcome, so a job that ends without
	 * setting another leads there.
	 */
	protected final void onAttached() {
		switch(mode) {
			case 0: {
				Entity next;
				if(getSession().isAutomatic())
					next = getSession().idleState();
				else
					next = getSession().mainMenuState();
				
				// Auto-connect decides whether completion leads to idle or the main menu.
				setNextState(next);
			
				setName(ResourceStrings.getInstance().getString(0));
		
				super.labelChanged(ResourceStrings.getInstance().getString(8));
				setReady(false);
			
				new Thread(this).start();
				break;
			}
			case 1:
				setReady(false);
				setName(ResourceStrings.getInstance().getString(0));
				labelChanged(ResourceStrings.getInstance().format(10, new String[]{target.getName()}));
				setNextState(getSession().buildConnectErrorScreen(null, fallback));
				new Thread(this).start();
				break;
			case 2: {
				setReady(false);
				setName(ResourceStrings.getInstance().getString(0));
				// Requires the session to hold a last device, whose name goes into the label.
				Transport device = getSession().getLastDevice();
				labelChanged(ResourceStrings.getInstance().format(13, new String[]{device.getName()}));
				setNextState(getSession().buildDisconnectFailedScreen());
				new Thread(this).start();
				break;
			}
			case 3:
				setReady(false);
				setName(ResourceStrings.getInstance().getString(0));
				labelChanged(ResourceStrings.getInstance().getString(5));
				setNextState(getSession().buildNoControllersScreen());
				new Thread(this).start();
				break;
			default:
				throw new IllegalStateException();
		}
	}
	
	public ConnectTask(DeviceSession sample, int mode) {
		super(sample);
		
		this.mode = mode;
		
		switch(mode) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				// Only the search mode gets a cancel destination, which leads to stopping the
				// search.
				setCancelState(getSession().stopSearchState());
				return;
			default:
				throw new IllegalStateException();
		}
	}
	
	public final void run() {
		switch(mode) {
			case 0:
				try {
					Cache cache = getSession().getCache();
					cache.cancel();
					// Polls every 250 ms until the search stops. Interrupts are ignored.
					while(cache.isRunning()) {
						try {
							Thread.sleep(250L);
						} catch(InterruptedException _ex) {
						}
					}
				} catch(IOException _ex) {
				} catch(Throwable _ex) {
				} finally {
					// Ready is set even after an exception, so the task never stays pending.
					setReady(true);
				}
				break;
			case 1:
				try {
					ChannelHub hub = getSession().getHub();
					
					try {
						// The target is recorded as selected before the hub starts, so it stays
						// selected even if starting fails.
						getSession().setSelected(target);
						hub.start(target);
					} catch(SecurityException ex) {
						setNextState(getSession().buildConnectErrorScreen(ex, fallback));
					} catch(BluetoothStateException ex) {
						setNextState(getSession().buildConnectErrorScreen(ex, fallback));
					} catch(IOException ex) {
						setNextState(getSession().buildConnectErrorScreen(ex, fallback));
					}
					
					// Success is judged by the hub running, not by the absence of exceptions.
					// It is checked even after a caught failure.
					if(hub.isRunning()) {
						getSession().setLastDevice(target);
						
						setNextState(getSession().buildConnectedScreen());
					}
				} catch(Throwable th) {
					setNextState(getSession().buildConnectErrorScreen(null, fallback));
				} finally {
					setReady(true);
				}
				break;
			case 2:
				try {
					ChannelHub hub = getSession().getHub();
					try {
						hub.stop();
					} catch(IOException _ex) {
					}
					
					// The next state changes only if teardown really stopped the hub.
					// Otherwise it stays on the disconnect-failed state.
					if(!hub.isRunning())
						setNextState(getSession().buildDisconnectedScreen());
				} catch(Throwable _ex) {
				} finally {
					setReady(true);
				}
				break;
			case 3:
				try {
					Cache cache = getSession().getCache();
					try {
						// Passes this task as the LabelListener, so labels reported through it
						// reach labelChanged.
						cache.search(this);
						Vector services = cache.getFound();
						// A null or empty result keeps the no-controllers screen set in
						// onAttached.
						if(services != null && services.size() > 0)
							setNextState(getSession().searchResultsState());
					} catch(SecurityException security_ex) {
						setNextState(getSession().buildSearchErrorScreen(security_ex));
					} catch(BluetoothStateException bt_state_ex) {
						setNextState(getSession().buildSearchErrorScreen(bt_state_ex));
					} catch(IOException io_ex) {
						setNextState(getSession().buildSearchErrorScreen(io_ex));
					}
				} catch(Throwable ex) {
					setNextState(getSession().buildSearchErrorScreen(ex));
				} finally {
					setReady(true);
				}
				break;
			default:
				throw new IllegalStateException();
		}
	}

	final void setTarget(Transport target_) {
		target = target_;
	}
	
	final void setFallback(Entity fallback_) {
		fallback = fallback_;
	}
	
	public final void labelChanged(String l) {
		super.labelChanged(l);
	}
}
