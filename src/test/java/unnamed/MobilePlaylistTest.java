package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * My playlist (the mobile playlist) edited from its page: Add tracks and Remove tracks list the
 * library's tracks, the user picks some and chooses Done.
 */
public class MobilePlaylistTest {

    private static void add(String title) throws Exception {
        String url = Phone.putFile("Music/Wood/" + title + ".mp3", new byte[64]);
        ((MediaStore) ObjectCache.get(2)).createTrack(title, "Wood", "Trees", "Pop", url, null, 0, -1, -1, -1, 1, 64L);
    }

    @Test(timeout = 60000)
    public void addTwoTracksThenRemoveOne() throws Exception {
        Phone.start();
        add("Alder");
        add("Birch");
        add("Cedar");
        Phone.open("rn1://localLib/playlist&builtin=mobile");
        Phone.waitFor("My playlist", "This playlist is empty.");

        Phone.select("Add tracks");
        Phone.waitFor("Choose tracks to add.", "Birch - Wood");
        Phone.select("Alder - Wood");
        Phone.select("Cedar - Wood");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("1. Alder - Wood", "2. Cedar - Wood", "Remove tracks");

        Phone.select("Remove tracks");
        Phone.waitFor("Choose tracks to remove.", "Remove all tracks");
        Phone.select("Alder - Wood");
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.contains(Phone.waitFor("1. Cedar - Wood"), "2. "));

        ItemList playlist = ((MediaStore) ObjectCache.get(2)).loadPlaylistItems(BrowserMenuScreen.getPlaylist(false));
        assertEquals(1, playlist.getSize());
        assertEquals("Cedar", playlist.getTrack(0).name);
    }

    /**
     * A playlist export that can't be written (its folder is gone) neither holds up the flush
     * that comes before the playlists are read nor drops the other exports of its batch.
     */
    @Test(timeout = 30000)
    public void aFailedExportDoesNotHoldUpTheOthers() throws Exception {
        Phone.start();
        WriteBehindQueue exports = new WriteBehindQueue();
        exports.enqueue("file:///card/No folder/a.m3u", new byte[] { 1 });
        exports.enqueue("file:///card/b.m3u", new byte[] { 2 });
        exports.flush();
        assertArrayEquals(new byte[] { 2 }, Files.readAllBytes(new File(Phone.card(), "b.m3u").toPath()));
    }
}
