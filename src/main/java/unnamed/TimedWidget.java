package unnamed;

/**
 * Entity resolved through its owner's setState, with a timeout that defaults to 2000 ms.
 */
public class TimedWidget extends Entity
{
	private int mode;
	
	private String label;
	
	/**
	 * The state the owner moves to when this TimedWidget is resolved.
	 */
	private Entity next;
	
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
	
	final void setNext(Entity next)
	{
		this.next = next;
	}
	/**
	 * Resolves this TimedWidget by letting its owner set the state
	 * from this TimedWidget to next.
	 */
	public Entity resolve()
	{
		// next is null here unless setNext was called first.
		return getSession().setState(this, next);
	}
	
	final void setTimeoutMillis(long millis)
	{
		timeoutMillis = millis;
	}
}
