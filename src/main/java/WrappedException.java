/**
 * Exception holding a separate cause; printStackTrace prints only that cause's trace, or nothing
 * when it is null.
 */
public class WrappedException extends Exception {
	
	private Throwable cause;

	public WrappedException() {
	}

	public WrappedException(String s, Throwable _cause) {
		super(s);
		cause = _cause;
	}

	public void printStackTrace() {
		printCause();
	}

	public final void printCause() {
		if (cause == null)
			return;

		cause.printStackTrace();
	}

}
