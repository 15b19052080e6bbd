package unnamed;

/**
 * Four separate boolean flags, each with its own callback.
 */
public interface FlagListener {
    public abstract void onFirstFlag(boolean value);

    public abstract void onSecondFlag(boolean value);

    public abstract void onThirdFlag(boolean value);

    public abstract void onFourthFlag(boolean value);
}
