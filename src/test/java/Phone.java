import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts MP3Tools in MicroEmulator's Headless host, with its file system in a temporary folder, and
 * uses it as the phone's soft buttons and keys do.
 */
final class Phone {
    /**
     * The folder behind the root "/c/".
     */
    static final File CARD;

    static {
        try {
            File home = Files.createTempDirectory("mp3tools").toFile();
            // This is set in the static initializer, before the first start, so the emulator's
            // file system and record stores go into a new temporary folder for each test run.
            System.setProperty("user.home", home.getPath());
            CARD = new File(home, ".microemulator/filesystem/c");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the MIDlet anew, on the list of roots; record stores are kept in files. */
    static void start() {
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "MP3Tools"});
        settle();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the host has handled every screen change and key that is queued. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued. If the 5-second wait runs out, the
        // result of await is ignored and the test goes on.
        display().getDisplay().callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    /** Presses the soft button of the current screen that has this label. */
    static void press(String label) {
        Displayable current = screen();
        // Commands are matched by label on the current screen; the first match wins.
        Vector<?> commands = display().getCurrentUI().getCommandsUI();
        for (Object ui : commands) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current.getTitle());
    }

    /** Selects an entry of the current list and presses the given command. */
    static void choose(String entry, String label) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The entry is selected before the press, so the command acts on it.
                list.setSelectedIndex(i, true);
                press(label);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    static void key(int gameAction) {
        // The key code comes from the canvas's game-action mapping, so the test does not depend on
        // the emulated keypad.
        int code = ((javax.microedition.lcdui.Canvas) screen()).getKeyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    static TextField field(String label) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            // label.equals is used so that items with no label are skipped.
            if (label.equals(form.get(i).getLabel())) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no field " + label + " in " + form.getTitle());
    }

    static String[] entries() {
        List list = (List) screen();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /** Writes a file at /c/folder/name and starts the MIDlet with that folder open. */
    static File startIn(String folder, String name, byte[] content) throws IOException {
        // folder is relative to CARD. The MIDlet is restarted so that the list shows the new file.
        File file = new File(CARD, folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        start();
        choose("/c/", "Открыть");
        choose(folder + "/", "Открыть");
        return file;
    }

    /**
     * An MP3 file: an ID3v2 tag of tagSize bytes (none when 0), then frames of the given 4-byte
     * header and length filled with zeros, then the ID3v1 block (none when null).
     */
    static byte[] mp3(int tagSize, int header, int frameLength, int frames, byte[] id3v1) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tagSize > 0) {
            // The stored size leaves out the 10-byte header, so tagSize must be at least 10. For
            // example, 300 stores 290 as 0, 0, 2, 34.
            int size = tagSize - 10;
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
            out.write(new byte[size], 0, size);
        }
        for (int i = 0; i < frames; i++) {
            // The header is written high byte first, e.g. FRAME gives FF FB 90 00. frameLength
            // must be at least 4.
            out.write(new byte[] {(byte) (header >> 24), (byte) (header >> 16), (byte) (header >> 8), (byte) header}, 0, 4);
            out.write(new byte[frameLength - 4], 0, frameLength - 4);
        }
        if (id3v1 != null) {
            out.write(id3v1, 0, id3v1.length);
        }
        return out.toByteArray();
    }

    /** A 128-byte ID3v1 block with this title, artist, album and year in cp1251. */
    static byte[] id3v1(String title, String artist, String album, String year) {
        // Unset fields and the genre byte stay zero.
        byte[] block = new byte[128];
        put(block, 0, "TAG");
        put(block, 3, title);
        put(block, 33, artist);
        put(block, 63, album);
        put(block, 93, year);
        return block;
    }

    /**
     * The text must fit its field: the bytes are copied whole, so a longer text runs into the next
     * field.
     */
    private static void put(byte[] block, int at, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.Charset.forName("windows-1251"));
        System.arraycopy(bytes, 0, block, at, bytes.length);
    }

    private Phone() {
    }
}
