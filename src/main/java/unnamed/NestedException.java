/*
 * Exception whose message joins an optional text, a parser position and the cause; when a cause is
 * present, printing the trace prints a header and then the cause's trace.
 */
package unnamed;

/**
 * An exception that can carry a nested exception
 */
public final class NestedException 
extends Exception
{
public Throwable cause;
	
public NestedException(final String message, final BinaryXmlParser reader, final Throwable thr) {
    // Example: message "bad" with no reader and no cause yields "bad ".
    super((message == null ? "" : (message + " ")) +
          (reader == null ? "" : "(position:" + reader.getPosition() + ") ") +
          (thr == null ? "" : ("caused by: " + thr)));
	this.cause = thr;
}

public final void printStackTrace() {
    if (cause == null) {
    	super.printStackTrace();
    	return;
	}
	// Holding the System.err lock keeps the header and the nested trace together against writers
	// taking the same lock.
	synchronized(System.err) {
    	System.err.println(super.getMessage() + "; nested exception is:");
	    cause.printStackTrace();
	}
}

}
