/*
 * Exception carrying a numeric return code, with the message "return Code :" plus the code and no
 * details.
 */
package unnamed;

public final class ReturnCodeError extends AbortException{

	public int code;
	
	public ReturnCodeError(int retcode){
		super("return Code :"+retcode);
		code = retcode;
	}
	 
	public final int getCode() {
		return code;
	}
	
	 
	public final String[] getDetails() {
		return null;
	}
}
