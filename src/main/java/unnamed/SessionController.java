package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

/**
 * Reacts to the application's online and terminate events: rating sync,
 * license checks, session reports and an optional keep-alive socket.
 */
public final class SessionController extends BaseScreen {
    /** When set, the next online event skips the rating sync. */
    private boolean ratingSkipped = false;
    /** Whether to resume an active download. */
    private boolean resumePending = false;
    /** The controller for all rating operations. */
    private SyncManager ratingController;
    /** The controller for all reporting operations. */
    private SessionLogger reportController;
    /** The server socket of the keep-alive option. */
    private ServerSocketConnection serverSocket;
    /** The accepted socket of the keep-alive option. */
    private SocketConnection socket;
    /** Set once the keep-alive sockets have been closed; guarded by this. */
    private boolean connectionsClosed = false;

    /**
     * Constructor.
     */
    public SessionController() {
        // Initialize the controller for all rating operations.
        ratingController = (SyncManager)ObjectCache.get(8);
        
        // Initialize the controller for log reporting operations.
        if (AppConfig.getInstance().getBoolean("report.enabled", true)) {
            // reportController stays null when reporting is disabled, and every later use checks
            // for null.
            reportController = new SessionLogger();
            reportController.markSessionStart();
        }
        
        // Apply any temporary promos.
        PromoLoader promoLoader = PromoLoader.getInstance();
        if (promoLoader.hasTempPromos()) {
            promoLoader.applyTempPromos();
        }
            
        // flush the rating store
        if (AppConfig.getInstance().getBoolean("rating.support", true)) {
            // ratingController is fetched unconditionally above but only used when rating support
            // is on.
            ratingController.flushStore();
        }
    }
    
    /**
     * Called by the application message bus.
     * @param eventName the string identifier of the event delivered
     * @param msgI an optional parameter
     * @param msgO an optional parameter
     */
    public final void onMessage(String eventName, Object msgI, Object msgO) {
        // Any other event name is ignored.
        if ("com.altarel.mozart.online".equals(eventName)) {
            handleOnline();
        } else if ("com.altarel.mobile.ui.willTerminate".equals(eventName)) {
            handleWillTerminate();
        }
    }
    
    /**
     * Handle {@code com.altarel.mozart.online} notification.
     */
    private void handleOnline() {
        // spin off a background socket listener for the keep-alive option
        startKeepAliveServer();
        
        // flush any pending license check events and start a new license check
        LicenseChecker licenseChecker;
        // Pending events are flushed first, then a new check is posted.
        licenseChecker = (LicenseChecker)ObjectCache.get(9);
        licenseChecker.flushPendingEvents();        
        licenseChecker.postLicenseCheck();
        
        // start a background sync
        AppConfig config;
        SyncManager syncMgr;
        config = AppConfig.getInstance();
        if (config.getBoolean("rating.support", true)) {
            // ratingSkipped suppresses exactly one sync: it is cleared instead of syncing, so the
            // following online event syncs again.
            if (!ratingSkipped) {
                syncMgr = (SyncManager)ObjectCache.get(8);
                syncMgr.startSync(null);
            } else {
                ratingSkipped = false;
            }
        }

        // resume any active download
        if (resumePending) {
            DownloadManager2 downloadMgr;
            downloadMgr = (DownloadManager2) ObjectCache.get(0);
            if (downloadMgr != null) {
                downloadMgr.resume();
            }
        }

        // upgrade our catalogs
        PromoLoader.getInstance().startUpdate();

        // send the session log
        if (reportController != null) {
            // The log is sent last, after the sync and the catalog update have been started.
            reportController.sendLog();
        }
    }
    
    /**
     * Handle {@code com.altarel.mobile.ui.willTerminate} notification.
     */
    private void handleWillTerminate() {
        // sync to persist data
        if (AppConfig.getInstance().getBoolean("rating.support", true)) {
            // The rating store is persisted before the session is saved and the sockets are
            // closed.
            ratingController.persistStore();
        }
        // save the log before the application exits
        if (reportController != null) {
            // The end mark comes first so that saveSession stores it.
            reportController.markSessionEnd();
            reportController.saveSession();
        }
        
        // Also runs when keep-alive never opened a socket; null fields are skipped.
        closeConnections();
    }
    
    /**
     * When keep-alive is configured, opens a server socket on port 8888 in
     * the background and accepts one connection on it.
     */
    private void startKeepAliveServer() {
        boolean keepAlive = AppConfig.getInstance().getBoolean("connection.keep.alive", false);
        if (keepAlive) {
            // A separate thread is needed because acceptAndOpen blocks until a client connects.
            // Any failure is swallowed, leaving both fields null or only the server socket set,
            // and closeConnections handles either case.
            new Thread("SessionController") {
                public final void run() {
                    try {
                        setServerSocket(SessionController.this, (ServerSocketConnection)Connector.open("socket://:8888"));
                        setSocket(SessionController.this, (SocketConnection)getServerSocket(SessionController.this).acceptAndOpen());
                    } catch (Exception e) {}
                }
            }.start();
        }
    }
    
    /**
     * Closes the sockets opened by {@link #startKeepAliveServer()}.
     */
    private void closeConnections() {
        // Each close is attempted on its own, so a failure closing the client socket still lets
        // the server socket close.
        synchronized (this) {
            connectionsClosed = true;
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {}
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Static accessors used by the listener thread's anonymous class. The setters return the value
     * they assign.
     */
    public static ServerSocketConnection setServerSocket(SessionController controller, ServerSocketConnection connection) {
        synchronized (controller) {
            closeIfLate(controller, connection);
            return controller.serverSocket = connection;
        }
    }

    public static SocketConnection setSocket(SessionController controller, SocketConnection connection) {
        synchronized (controller) {
            closeIfLate(controller, connection);
            return controller.socket = connection;
        }
    }

    /** A connection assigned after closeConnections has run is closed at once; call under the lock. */
    private static void closeIfLate(SessionController controller, Connection connection) {
        if (controller.connectionsClosed && connection != null) {
            try {
                connection.close();
            } catch (Exception e) {}
        }
    }

    public static ServerSocketConnection getServerSocket(SessionController controller) {
        synchronized (controller) {
            return controller.serverSocket;
        }
    }
}
