package unnamed;

/**
 * Entity resolved through its owner's setState, with a timeout that defaults to 2000 ms.
 */
public class TimedWidget extends Entity
{
	private int mode;
	
	private String label;
	
	/**
	 * Entity passed to the owner together with this TimedWidget when resolving.
	 */
	private Entity parent;
	
	/**
	 * The timeout milliseconds for this TimedWidget.
	 */
	private long timeoutMillis;
	
	TimedWidget(DeviceSession session)
	{
		super(3, session);
		timeoutMillis = 2000;
	}

	/**
	 * Set the mode for this TimedWidget.
	 * @param mode designated mode for this TimedWidget
	 */
	final void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	final void setLabel(String label)
	{
		this.label = label;
	}
	
	final void setParent(Entity parent)
	{
		this.parent = parent;
	}
	/**
	 * Resolves this TimedWidget by letting its owner set the state
	 * from this TimedWidget and its parent.
	 */
	public Entity resolve()
	{
		// parent is null here unless setParent was called first.
		return getSession().setState(this, parent);
	}
	
	final void setTimeoutMillis(long millis)
	{
		timeoutMillis = millis;
	}
}
