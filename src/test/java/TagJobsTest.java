/*
 * Runs the three ID3 commands of the file list on files built by Phone.mp3 and compares the bytes
 * on the card with the expected result: editing the ID3v1 fields in cp1251, and deleting the ID3v1
 * block or the ID3v2 tag. Each deletion is also tried on a file without that tag and on one
 * removed after the list was shown, which must leave content unchanged and bring the same failure
 * alert.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class TagJobsTest {
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: frames of 417 bytes
    static final int FRAME = 0xFFFB9000;

    /**
     * Concatenates two arrays, a then b; used to append an ID3v1 block to audio frames.
     */
    static byte[] join(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * Checks an alert's title and text, then presses OK to dismiss it so the next choose finds the
     * list again.
     */
    static void assertAlert(String title, String text) {
        Alert alert = (Alert) Phone.screen();
        assertEquals(title, alert.getTitle());
        assertEquals(text, alert.getString());
        Phone.press("OK");
    }

    @Test
    public void editsTheId3v1TagInCp1251() throws Exception {
        byte[] audio = Phone.mp3(0, FRAME, 417, 60, null);
        // The 128-byte block goes after 60 frames of 417 bytes, that is at offset 25020.
        File file = Phone.startIn("edit", "a.mp3", join(audio, Phone.id3v1("Привет", "", "", "")));
        Phone.choose("a.mp3", "Редактировать теги ID3v1");
        assertEquals("Привет", Phone.field("Имя песни").getString());

        Phone.field("Исполнитель").setString("Кино");
        Phone.field("Имя песни").setString("Группа крови");
        Phone.field("Альбом").setString("Ёлка");
        Phone.field("Год").setString("1988");
        Phone.press("Сохранить");
        assertAlert("Выполнено", "Теги ID3v1 отредактированы!");
        // Only a.mp3 remains in the folder, so saving leaves no extra file beside it.
        assertArrayEquals(new String[] {"a.mp3"}, file.getParentFile().list());
        assertArrayEquals(join(audio, Phone.id3v1("Группа крови", "Кино", "Ёлка", "1988")),
                          Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deletesTheId3v1Block() throws Exception {
        byte[] audio = Phone.mp3(0, FRAME, 417, 60, null);
        File plain = new File(Phone.CARD, "v1/plain.mp3");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), audio);
        File file = Phone.startIn("v1", "a.mp3", join(audio, Phone.id3v1("Song", "", "", "")));

        Phone.choose("a.mp3", "Удалить теги ID3v1");
        assertAlert("Выполнено", "Теги ID3v1 удалены!");
        // Removing the block restores exactly the 25020 bytes of frames.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        Phone.choose("plain.mp3", "Удалить теги ID3v1");
        assertAlert("Не выполнено", "Нет тегов ID3v1");
        assertArrayEquals(audio, Files.readAllBytes(plain.toPath()));

        // a file that went away while listed
        Files.delete(plain.toPath());
        Phone.choose("plain.mp3", "Удалить теги ID3v1");
        assertAlert("Не выполнено", "Нет тегов ID3v1");
    }

    @Test
    public void deletesTheId3v2Tag() throws Exception {
        byte[] plainContent = Phone.mp3(0, FRAME, 417, 60, Phone.id3v1("Song", "", "", ""));
        File plain = new File(Phone.CARD, "v2/plain.mp3");
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), plainContent);
        // a tag with padding that fills more than two 10000-byte chunks
        byte[] tagged = Phone.mp3(25000, FRAME, 417, 60, Phone.id3v1("Song", "", "", ""));
        File file = Phone.startIn("v2", "a.mp3", tagged);

        Phone.choose("a.mp3", "Удалить теги ID3v2");
        assertAlert("Выполнено", "Теги ID3v2 удалены!");
        // The 25000 bytes of tag, 10 of header and 24990 of padding, are cut off, and everything
        // after, frames and ID3v1 block, stays byte for byte.
        assertArrayEquals(Arrays.copyOfRange(tagged, 25000, tagged.length), Files.readAllBytes(file.toPath()));

        Phone.choose("plain.mp3", "Удалить теги ID3v2");
        assertAlert("Не выполнено", "Нет тегов ID3v2");
        assertArrayEquals(plainContent, Files.readAllBytes(plain.toPath()));

        Files.delete(plain.toPath());
        Phone.choose("plain.mp3", "Удалить теги ID3v2");
        assertAlert("Не выполнено", "Нет тегов ID3v2");
    }
}
