package unnamed;

/**
 * Carries a DataNode result together with the return code.
 */
public final class ResultException extends AlreadyRunningException {
	public DataNode data;

	public ResultException(int returnCode, DataNode data) {
		super(returnCode);
		this.data = data;
	}
}
