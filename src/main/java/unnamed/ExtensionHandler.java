/*
 * Declares a Holder subtype that adds no members.
 */
package unnamed;

public interface ExtensionHandler extends Holder
	{
	
	}
