/**
 * Couples an Actionable handler with an untyped payload object.
 */
public final class Pair {
	public Actionable handler;
	public Object payload;
}
