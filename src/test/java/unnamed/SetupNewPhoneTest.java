package unnamed;

import org.junit.Test;

/**
 * Settings, Set up new phone: the store's wizard ends on the program's set-up link, which fetches
 * the purchased tracks, imports the music on the card and loads the page the link names. The
 * stand-in store server answers as the JVM's HTTP proxy.
 */
public class SetupNewPhoneTest {

    @Test(timeout = 60000)
    public void theWizardsLastLinkImportsTheCardAndLoadsTheNextPage() throws Exception {
        Phone.startStore();
        Phone.start();
        Phone.select("Store");
        Phone.goOnline();
        Phone.waitFor("Promotions");
        Phone.putFile("Music/new/1.mp3", Phone.mp3("Fresh Start", "New Artist", "New Album", 1, 1000));

        Phone.open("rn1://localLib/settings");
        Phone.select("Set up new phone");
        Phone.select("Finish");
        Phone.waitForPage("http://music.example/rcsa/MusicStore.rcsa");
        Phone.open("rn1://localLib/myLibrary");
        Phone.waitFor("Tracks (1)");
    }
}
