/*
 * Provides one shared ContentRegistry for the program, chosen lazily on first request. It is a
 * ContentHandlerRegistration when the device reports a CHAPI version and the
 * javax.microedition.content API loads, and a NullConnectionHandler otherwise. Callers then
 * register handlers, look them up, dispatch actions and open connections through the abstract
 * methods.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

public abstract class ContentRegistry {
    private static ContentRegistry instance = null;
    
    /**
     * Synchronized so that concurrent first calls create a single instance; later calls return
     * that same instance.
     */
    public static synchronized ContentRegistry getInstance() {
        if (instance == null) {
            String chapiVersion = System.getProperty("microedition.chapi.version");
            
            if (StringUtil.isNotEmpty(chapiVersion)) {
                try {
                    // Loads the CHAPI class only to prove the API exists, then loads the
                    // implementation by name. Any Throwable, such as a missing class or a failed
                    // cast, falls back to NullConnectionHandler.
                    Class.forName("javax.microedition.content.Registry");

                    Class clazz = Class.forName("unnamed.ContentHandlerRegistration");
                    instance = (ContentRegistry) clazz.newInstance();
                } catch (Throwable e) {
                    instance = new NullConnectionHandler();
                }
            }

            if (instance == null) {
                instance = new NullConnectionHandler();
            }
        }
        
        return instance;
    }
    
    public abstract boolean isAvailable(String event);
    
    public abstract void registerHandler(String classname, String action[], String suffixes[], String mimetypes[], String locales[], String orderedMimeVersions[][]);

    public abstract RingQueue findHandler(LocalLibActionHandler event);

    public abstract boolean dispatch(LocalLibActionHandler event, BrowserController eventListener);

    public abstract Connection openConnection(Object event) throws IOException;

    
}
