package listener;

/**
 * The skip button's click listener.
 */
public abstract class SkipClickListener extends ViewClickListener {
}
