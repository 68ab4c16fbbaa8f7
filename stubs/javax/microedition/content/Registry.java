/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 * A plain in-memory registry: the handlers registered while the application runs, found for an
 * invocation by its type, or by the suffix or the scheme (a type such as "vfmusic:") of its URL, and
 * their queues of pending requests.
 * Only the members the application calls.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {
    private static final Hashtable registries = new Hashtable();
    /** The registered handlers, as Server. */
    private static final Vector handlers = new Vector();

    private Registry() {
    }

    /** The registry for the application or handler of the named class. */
    public static Registry getRegistry(String classname) {
        if (classname == null) {
            throw new NullPointerException();
        }
        synchronized (registries) {
            Registry registry = (Registry) registries.get(classname);
            if (registry == null) {
                registry = new Registry();
                registries.put(classname, registry);
            }
            return registry;
        }
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                Server server = (Server) handlers.elementAt(i);
                if (server.classname.equals(classname)) {
                    return server;
                }
            }
        }
        throw new ContentHandlerException("no handler registered for " + classname, ContentHandlerException.NO_REGISTERED_HANDLER);
    }

    /** Registers, or registers again, the handler of the named class; the ID must be its own. */
    public ContentHandlerServer register(String classname, String[] types, String[] suffixes, String[] actions, ActionNameMap[] actionnames, String ID, String[] accessAllowed) throws ContentHandlerException {
        if (classname == null) {
            throw new NullPointerException();
        }
        synchronized (handlers) {
            Server server = null;
            for (int i = 0; i < handlers.size(); i++) {
                Server s = (Server) handlers.elementAt(i);
                if (s.classname.equals(classname)) {
                    server = s;
                } else if (ID != null && ID.equals(s.id)) {
                    throw new ContentHandlerException("ID already registered: " + ID, ContentHandlerException.AMBIGUOUS);
                }
            }
            if (server == null) {
                server = new Server(classname);
                handlers.addElement(server);
            }
            server.types = types == null ? new String[0] : types;
            server.suffixes = suffixes == null ? new String[0] : suffixes;
            server.actions = actions == null ? new String[0] : actions;
            server.id = ID == null ? classname : ID;
            return server;
        }
    }

    /**
     * Queues the invocation for the first handler of its type, or of its URL's suffix or scheme, that
     * has its action. Always false: the caller need not exit for the handler to run.
     */
    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        String type = invocation.getType();
        String url = invocation.getURL();
        String action = invocation.getAction();
        Server found = null;
        synchronized (handlers) {
            for (int i = 0; i < handlers.size() && found == null; i++) {
                Server server = (Server) handlers.elementAt(i);
                if (action != null && server.actions.length > 0 && indexOf(server.actions, action) < 0) {
                    continue;
                }
                if (type != null ? indexOf(server.types, type) >= 0 : url != null && (hasSuffix(url, server.suffixes) || hasScheme(url, server.types))) {
                    found = server;
                }
            }
        }
        if (found == null) {
            throw new ContentHandlerException("no handler for " + url, ContentHandlerException.NO_REGISTERED_HANDLER);
        }
        if (type == null && found.types.length > 0) {
            invocation.setType(found.types[0]);
        }
        found.enqueue(invocation);
        return false;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasSuffix(String url, String[] suffixes) {
        String name = url.toLowerCase();
        for (int i = 0; i < suffixes.length; i++) {
            if (suffixes[i] != null && name.endsWith(suffixes[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** True when the URL starts with one of the types that name a scheme ("vfmusic:"). */
    private static boolean hasScheme(String url, String[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] != null && types[i].endsWith(":") && url.regionMatches(true, 0, types[i], 0, types[i].length())) {
                return true;
            }
        }
        return false;
    }

    /** A registered handler with its pending requests. */
    private static final class Server implements ContentHandlerServer, Runnable {
        final String classname;
        String[] types;
        String[] suffixes;
        String[] actions;
        String id;
        private final Vector requests = new Vector();
        private RequestListener listener;

        Server(String classname) {
            this.classname = classname;
        }

        public Invocation getRequest(boolean wait) {
            synchronized (requests) {
                while (wait && requests.isEmpty()) {
                    try {
                        requests.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                if (requests.isEmpty()) {
                    return null;
                }
                Invocation request = (Invocation) requests.elementAt(0);
                requests.removeElementAt(0);
                return request;
            }
        }

        public boolean finish(Invocation invocation, int status) {
            if (status != Invocation.OK && status != Invocation.CANCELLED && status != 8) {
                throw new IllegalArgumentException();
            }
            return false;
        }

        public void setListener(RequestListener listener) {
            synchronized (requests) {
                this.listener = listener;
                if (listener == null || requests.isEmpty()) {
                    return;
                }
            }
            new Thread(this).start();
        }

        void enqueue(Invocation invocation) {
            synchronized (requests) {
                requests.addElement(invocation);
                requests.notifyAll();
                if (listener == null) {
                    return;
                }
            }
            new Thread(this).start();
        }

        /** Notifies the listener on its own thread, not on the invoking one. */
        public void run() {
            RequestListener l;
            synchronized (requests) {
                l = listener;
            }
            if (l != null) {
                l.invocationRequestNotify(this);
            }
        }
    }
}
