/**
 * Exception for bitstream errors with an integer code; the code constructor builds a hex message,
 * so 0x102 gives "Bitstream errorcode 102".
 */
public final class FrameException extends WrappedException {

	/**
	 * Kept when the message constructor is used.
	 */
	private int errorCode	= 0x0100;

	public FrameException(String msg, Throwable _cause) {
		super(msg, _cause);
	}

	public FrameException(int errorcode, Throwable _cause) {
		this(describeErrorCode(errorcode), _cause);
		errorCode = errorcode;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	private static String describeErrorCode(int errorcode) {
		return new StringBuffer().append("Bitstream errorcode ").append(Integer.toHexString(errorcode)).toString();
	}

}
