/*
 * Drives the MIDlet through Phone in two tests: one walks from the list of storage roots into a
 * folder on card c and back with Назад, the other saves the chunk size in the settings form and
 * reads it again after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class BrowseAndSettingsTest {

    @Test
    public void browsesTheCardAndGoesBack() throws Exception {
        new File(Phone.CARD, "browse/inner").mkdirs();
        new File(Phone.CARD, "browse/a.mp3").createNewFile();
        new File(Phone.CARD.getParentFile(), "e").mkdirs();
        Phone.start();
        assertEquals("MP3 Tools", Phone.screen().getTitle());
        // containsAll rather than equality, as other roots may be present; the folder "e" made
        // beside "c" shows up as a second root.
        assertTrue(Arrays.asList(Phone.entries()).containsAll(Arrays.asList("/c/", "/e/")));

        Phone.choose("/c/", "Открыть");
        Phone.choose("browse/", "Открыть");
        assertEquals("/c/browse/", Phone.screen().getTitle());
        String[] entries = Phone.entries();
        // Sorted first so the check does not rely on listing order; the folder keeps its trailing
        // slash, the file does not.
        Arrays.sort(entries);
        assertArrayEquals(new String[] {"a.mp3", "inner/"}, entries);

        Phone.press("Назад");
        assertEquals("/c/", Phone.screen().getTitle());
        Phone.press("Назад");
        assertEquals("MP3 Tools", Phone.screen().getTitle());
    }

    @Test
    public void keepsTheChunkSizeAcrossStarts() {
        Phone.start();
        Phone.press("Настройки");
        Phone.field("Резать кусками по, байт").setString("4096");
        Phone.press("Сохранить");
        assertEquals("Выполнено", Phone.screen().getTitle());

        // A fresh start still shows 4096 because Phone.start keeps record stores in files.
        Phone.start();
        Phone.press("Настройки");
        assertEquals("4096", Phone.field("Резать кусками по, байт").getString());

        // An empty size is refused before the stored record is touched.
        Phone.field("Резать кусками по, байт").setString("");
        assertThrows(NumberFormatException.class, () -> Phone.press("Сохранить"));
        Phone.start();
        Phone.press("Настройки");
        assertEquals("4096", Phone.field("Резать кусками по, байт").getString());
    }
}
