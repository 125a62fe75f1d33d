/*
 * Drives the player and cutter screens through Phone: the duration and keys of the playing canvas,
 * the byte range cut between a marked second and the play position, and the bitrate shown for
 * MPEG-1 and MPEG-2 files. The helpers read the canvas's public fields by reflection, and seek
 * sets the player's media time and waits for the canvas to show it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayerAndCutterTest {

    /**
     * Reads a public long field of the canvas, mediaSeconds or durationSeconds, by reflection.
     */
    static long seconds(Canvas canvas, String field) throws Exception {
        return canvas.getClass().getField(field).getLong(canvas);
    }

    static Player player(Canvas canvas) throws Exception {
        return (Player) canvas.getClass().getField("player").get(canvas);
    }

    /**
     * Counts live threads that have a PlayerCanvas frame on their stack.
     */
    static long pollingThreads() {
        return Thread.getAllStackTraces().values().stream()
            .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("PlayerCanvas")))
            .count();
    }

    /** Moves the player to a second and waits until the canvas shows it. */
    static void seek(Canvas canvas, long second) throws Exception {
        // Media time is in microseconds, so second 5 becomes 5000000.
        player(canvas).setMediaTime(second * 1000000);
        // Polls at most 100 times at 20 ms, about two seconds.
        for (int i = 0; i < 100 && seconds(canvas, "mediaSeconds") != second; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        assertEquals(second, seconds(canvas, "mediaSeconds"));
    }

    @Test
    public void playsWithTheFilesDuration() throws Exception {
        // 766 frames of 128 kbit/s at 44.1 kHz last 20 seconds, 30 frames less than one
        new File(Phone.CARD, "play").mkdirs();
        Files.write(new File(Phone.CARD, "play/short.mp3").toPath(), Phone.mp3(0, TagJobsTest.FRAME, 417, 30, null));
        Phone.startIn("play", "a.mp3", Phone.mp3(0, TagJobsTest.FRAME, 417, 766, null));
        long polling = pollingThreads();
        Phone.choose("short.mp3", "Открыть");
        Thread.sleep(200);
        // Opening short.mp3, about 0.78 s long, adds exactly one polling thread.
        assertEquals(polling + 1, pollingThreads());
        Phone.press("Отмена");

        Phone.choose("a.mp3", "Открыть");
        Canvas canvas = (Canvas) Phone.screen();
        // 766 × 1152 samples / 44100 Hz is 20.01 s, which in whole seconds is 20.
        assertEquals(20, seconds(canvas, "durationSeconds"));
        Thread.sleep(1200);
        assertTrue(seconds(canvas, "mediaSeconds") >= 1);
        // DOWN rewinds and stops, UP plays again
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.UP);
        assertEquals(Player.STARTED, player(canvas).getState());
        Phone.press("Отмена");
        assertEquals(Player.CLOSED, player(canvas).getState());
    }

    @Test
    public void cutsFromTheMarkToThePlayPosition() throws Exception {
        // A 300-byte ID3v2 tag, 766 frames of 417 bytes and a 128-byte ID3v1 block; untagged drops
        // the first 300 bytes.
        byte[] source = Phone.mp3(300, TagJobsTest.FRAME, 417, 766, Phone.id3v1("Song", "Band", "", ""));
        byte[] untagged = Arrays.copyOfRange(source, 300, source.length);
        new File(Phone.CARD, "cut").mkdirs();
        Files.write(new File(Phone.CARD, "cut/b.mp3").toPath(), untagged);
        Phone.startIn("cut", "a.mp3", untagged);
        // The file cut first is not the list's first entry, so a lost selection shows.
        String[] names = Phone.entries();
        File file = new File(Phone.CARD, "cut/" + names[1]);
        Files.write(file.toPath(), source);
        String cutName = names[1].replace(".mp3", "_cut.mp3");
        Phone.choose(names[1], "Нарезать");
        Canvas canvas = (Canvas) Phone.screen();
        Phone.key(Canvas.UP);
        seek(canvas, 5);
        Phone.key(Canvas.FIRE);
        seek(canvas, 10);
        Phone.press("Далее");
        assertEquals("128", Phone.field("Битрейт").getString());
        assertEquals("5", Phone.field("Время начала в сек.").getString());
        assertEquals("10", Phone.field("Время конца в сек.").getString());

        Phone.press("Резать");
        assertEquals("Файл /c/cut/" + cutName + " создан!", ((Alert) Phone.screen()).getString());
        // the tag and the first frame header, 5 seconds of 16000 bytes less the ID3v1 block, the block
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        cut.write(source, 0, 304);
        // 128 kbit/s is 16000 bytes a second, so second 5 starts at 304 + 80000 and the five
        // seconds up to 10 give 80000 − 128 = 79872 bytes, for 80304 in all.
        cut.write(source, 304 + 5 * 16000, 5 * 16000 - 128);
        cut.write(source, source.length - 128, 128);
        assertArrayEquals(cut.toByteArray(), Files.readAllBytes(new File(file.getParentFile(), cutName).toPath()));

        // Back from the alert, the form cuts the same file again.
        Phone.press("OK");
        Phone.press("Резать");
        assertEquals("Файл /c/cut/" + cutName + " создан!", ((Alert) Phone.screen()).getString());

        // With no ID3v2 tag the head is the first frame header alone.
        Phone.press("OK");
        Phone.press("Назад");
        Phone.press("Отмена");
        Phone.choose(names[0], "Нарезать");
        Phone.press("Далее");
        Phone.field("Время начала в сек.").setString("5");
        Phone.field("Время конца в сек.").setString("10");
        Phone.press("Резать");
        cut.reset();
        // With a 4-byte head the same range starts at 80004.
        cut.write(untagged, 0, 4);
        cut.write(untagged, 4 + 5 * 16000, 5 * 16000 - 128);
        cut.write(untagged, untagged.length - 128, 128);
        assertArrayEquals(cut.toByteArray(),
                          Files.readAllBytes(new File(file.getParentFile(), names[0].replace(".mp3", "_cut.mp3")).toPath()));
    }

    @Test
    public void readsTheMpeg2BitratePastTheTagAndCutsNothingWithoutAStart() throws Exception {
        // MPEG-2 Layer III, 64 kbit/s, 22.05 kHz; the tag holds a UTF-16 byte order mark, FF FE
        byte[] source = Phone.mp3(300, 0xFFF38000, 208, 200, null);
        // Offsets 20 and 21 lie inside the tag. A reader that did not skip it would meet FF FE
        // first: FE passes the sync test with version bits 11 and the zero byte after it gives
        // index 0, so the bitrate would be 0; 64 shows only because the tag is skipped.
        source[20] = (byte) 0xFF;
        source[21] = (byte) 0xFE;
        File file = Phone.startIn("mpeg2", "a.mp3", source);
        Phone.choose("a.mp3", "Нарезать");
        Phone.press("Далее");
        // F3 has version bits 10, so the MPEG-2 table is used, and 80 gives index 8, which holds
        // 64.
        assertEquals("64", Phone.field("Битрейт").getString());

        Phone.field("Время начала в сек.").setString("");
        // An empty start fails to parse as a number, and no a_cut.mp3 is written.
        assertThrows(NumberFormatException.class, () -> Phone.press("Резать"));
        assertFalse(new File(file.getParentFile(), "a_cut.mp3").exists());
    }
}
