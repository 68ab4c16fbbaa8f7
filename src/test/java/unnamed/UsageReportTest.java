package unnamed;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The usage report (report.enabled): the sessions the program logged when it exited go to the
 * store's report address when it next goes online, and once the store has taken them the log is
 * dropped. The stand-in store server answers as the JVM's HTTP proxy.
 */
public class UsageReportTest {

    private static HttpServer store;

    @BeforeClass
    public static void startStore() throws Exception {
        store = Phone.startStore();
    }

    private static boolean logged() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("SessionLog");
    }

    @Test(timeout = 60000)
    public void theLoggedSessionsGoToTheStoreWhenOnline() throws Exception {
        // the report as the store receives it; the store answers 200 as the stand-in does
        final String[] report = new String[1];
        store.createContext("/rcsa/UsageReport.rcsa", exchange -> {
            report[0] = new String(Phone.readAll(exchange.getRequestBody()), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        Phone.start("report.enabled=true");
        // the session of an earlier run, as SessionController logs it when the program exits
        long before = System.currentTimeMillis();
        SessionLogger earlier = new SessionLogger();
        earlier.markSessionStart();
        earlier.markSessionEnd();
        earlier.saveSession();
        long after = System.currentTimeMillis();
        org.junit.Assert.assertTrue(logged());

        Phone.select("Store");
        Phone.goOnline();
        Phone.waitUntil(new Phone.Condition() {
            public boolean holds() throws Exception {
                return !logged();
            }
        }, 10000, "the store to take the usage report");
        // a "version,start,end" line for the session, with the times it was saved with
        boolean found = false;
        for (String line : report[0].split("\n")) {
            String[] fields = line.split(",");
            found |= fields.length == 3 && fields[0].equals(UiTheme.getVersion())
                    && Long.parseLong(fields[1]) >= before && Long.parseLong(fields[2]) <= after;
        }
        org.junit.Assert.assertTrue(report[0], found);
    }

    /** The log keeps the ten newest sessions: the twelfth one saved is there, the two oldest are gone. */
    @Test(timeout = 60000)
    public void theLogKeepsTheTenNewestSessions() throws Exception {
        Phone.start("report.enabled=true");
        if (logged()) {
            RecordStore.deleteRecordStore("SessionLog");
        }
        for (int i = 0; i < 12; i++) {
            SessionLogger session = new SessionLogger();
            session.markSessionStart();
            session.markSessionEnd();
            session.saveSession();
        }
        RecordStore log = RecordStore.openRecordStore("SessionLog", false);
        org.junit.Assert.assertEquals(10, log.getNumRecords());
        org.junit.Assert.assertTrue(log.getRecordSize(12) > 0);
        log.closeRecordStore();
    }
}
