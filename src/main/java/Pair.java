public final class Pair {
	public Handler handler;
	public Object payload;
}
