/*
 * Runs a phone file browser where the user can open folders, play or cut MP3 files, edit or remove
 * their ID3 tags, and set the chunk size used when copying. Every screen sends its commands to
 * commandAction, which matches the command object and acts on the entry selected in fileList,
 * joined to currentPath. Because of this, showFileList must have built entries and fileList for
 * the same folder before any file command runs. Tag edits and removals write a copy with an "x"
 * suffix, delete the original and rename the copy into its place. The chunk size is loaded from
 * the record store at start and rewritten by the settings screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MP3Tools extends MIDlet
implements CommandListener {

  private Display display;
  private List fileList;
  private Form form;
  private Alert alert;
  private PlayerCanvas playerCanvas;
  /**
   * Opened and closed around each read or write, so no store stays open between commands. The save
   * path writes it with a single record: the chunk size as ten ASCII digits.
   */
  public RecordStore settingsStore = null;
  
  private Command exitCommand = new Command("Выход", Command.SCREEN, 2);
  private Command backCommand = new Command("Назад", Command.BACK, 1);
  /**
   * Has the same label as closePlayerCommand but is a separate object. commandAction tells the two
   * apart by identity, so this one only returns to the list, while closePlayerCommand also shuts
   * the player.
   */
  private Command cancelCommand = new Command("Отмена", Command.BACK, 1);
  private Command closePlayerCommand = new Command("Отмена", Command.BACK, 1);
  private Command cutCommand = new Command("Нарезать", Command.SCREEN, 2);
  private Command backToPlayerCommand = new Command("Назад", Command.BACK, 1);
  private Command openCommand = new Command("Открыть", Command.SCREEN, 2);
  private Command nextCommand = new Command("Далее", Command.SCREEN, 2);
  private Command confirmCutCommand = new Command("Резать", Command.SCREEN, 2);
  private Command editId3v1Command = new Command("Редактировать теги ID3v1", Command.SCREEN, 2);
  private Command saveTagsCommand = new Command("Сохранить", Command.SCREEN, 2);
  private Command deleteId3v1Command = new Command("Удалить теги ID3v1", Command.SCREEN, 2);
  private Command deleteId3v2Command = new Command("Удалить теги ID3v2", Command.SCREEN, 2); 
  private Command settingsCommand = new Command("Настройки", Command.SCREEN, 2);
  private Command saveSettingsCommand = new Command("Сохранить", Command.SCREEN, 2);
  
  private Image anyFileIcon;
  private Image audioIcon;
  private Image diskIcon;
  private Image folderIcon;
  /**
   * Parallel to entries: icons[i] is the image shown beside entries[i].
   */
  public Image[] icons = null;
  
  private TextField bitrateField;
  private TextField startTimeField;
  private TextField endTimeField;
  private TextField fileNameField;
  private TextField artistField;
  private TextField albumField;
  private TextField titleField;
  private TextField yearField;
  private TextField bufferSizeField;
  
  /**
   * Names as shown in the list, relative to currentPath; folder names end in "/". Indexes match
   * fileList, so entries[fileList.getSelectedIndex()] is the selected name.
   */
  public String[] entries;
  /**
   * Empty means the list of storage roots. Otherwise it is a path ending in "/", and entry names
   * are appended to it to form full paths.
   */
  public String currentPath = "";
  /**
   * Bytes per copy step, passed to the audio copier and the tag rewriter; it is 50000 unless
   * startApp loads a saved value.
   */
  public int chunkSize = 50000;

  /**
   * A missing icon only prints the exception and leaves that field null. List accepts null images,
   * so entries of that kind show without an icon.
   */
  public MP3Tools() {
    try {
      anyFileIcon = Image.createImage("/fbrowser/anyfile.png");
      audioIcon =Image.createImage("/fbrowser/audio.png");
      diskIcon = Image.createImage("/fbrowser/disk.png");
      folderIcon = Image.createImage("/fbrowser/folder.png");
    } catch (IOException ex) {
      System.out.println("ex = " + ex);
    }
    display = Display.getDisplay(this);
  }

  public void pauseApp() {
  }
  public void destroyApp(boolean unconditional) {
  }
  


  /**
   * Reads record 1 into a ten-byte buffer and parses it, so a saved "0000050000" becomes 50000. If
   * the store does not exist, opening with createIfNecessary false throws and the default
   * chunkSize stays; any other failure is also printed and ignored.
   */
  public void startApp() {
    System.out.println("startApp");
    try {
      byte[] byteSize = new byte[10];
      settingsStore = RecordStore.openRecordStore("mp3tools", false);
      settingsStore.getRecord(1, byteSize, 0);
      settingsStore.closeRecordStore();
      chunkSize = Integer.parseInt(new String(byteSize));
    } catch (Exception ex) {
      System.out.println("" + ex);
    }
    showFileList();
    display.setCurrent(fileList);
  }

  /**
   * Rebuilds entries, icons and a new fileList for currentPath but does not show the list, so each
   * caller decides whether to call display.setCurrent.
   */
  public final void showFileList() {
    FileHelper f = new FileHelper(currentPath);
    String title = currentPath;
    if (currentPath.equals("")) {
      title = "MP3 Tools";
      entries = f.listRoots();
      icons = new Image[entries.length];
      for (int i = 0; i < entries.length; i++) {
        icons[i] = diskIcon;
      }
    } else {
      entries = f.listFiles();
      icons = new Image[entries.length];
      for (int i = 0; i < entries.length; i++) {
        // Drops the first currentPath.length() characters, leaving the name relative to the open
        // folder.
        entries[i] = entries[i].substring(currentPath.length());
        icons[i] = anyFileIcon;
        // A trailing "/" marks a folder. Otherwise, a name longer than four characters ending in
        // ".mp3" (any case) gets the audio icon, and anything else keeps the generic icon.
        if (entries[i].substring(entries[i].length() - 1, entries[i].length()).equals("/")) {
          icons[i] = folderIcon;
        } else if (entries[i].length() > 4 &&
                   entries[i].substring(entries[i].length() - 4, entries[i].length()).toLowerCase().equals(".mp3")
                   ) {
          icons[i] = audioIcon;
        }
      }
    }

    fileList = new List(title, List.IMPLICIT, entries, icons);

    // File commands are added only inside a folder. exitCommand is added again below, and adding a
    // command that is already present has no effect.
    if (currentPath.equals("")) {
      fileList.addCommand(exitCommand);
      fileList.addCommand(openCommand);
    } else {
      fileList.addCommand(backCommand);
      fileList.addCommand(openCommand);
      fileList.addCommand(cutCommand);
      fileList.addCommand(editId3v1Command);
      fileList.addCommand(deleteId3v1Command);
      fileList.addCommand(deleteId3v2Command);
    }

    fileList.addCommand(settingsCommand);
    fileList.addCommand(exitCommand);

    // Pressing select on an item fires openCommand, so it behaves like Open.
    fileList.setSelectCommand(openCommand);
    fileList.setCommandListener(this);
  }

  /**
   * Setting an Alert as current shows it over the present screen; once it is dismissed or times
   * out, the display returns to the screen that was current before.
   */
  public final void showAlert(String title, String alertText, AlertType type) {
    alert = new Alert(title, alertText, null, type);
    display.setCurrent(alert);
  }

  /**
   * The branches are separate ifs, but only one can match, because each command field is its own
   * object and is compared by identity.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }

    if (c == openCommand) {
      String temp = entries[fileList.getSelectedIndex()];
      // The last character decides the action: "/" opens the folder, and a name ending in "3",
      // such as ".mp3", opens the player. Any other entry does nothing.
      String end = temp.substring(temp.length() - 1,
                                  temp.length()
          );
      if (end.equals("/")) {
        currentPath += entries[fileList.getSelectedIndex()];
        System.out.println("OK: nameT = " + currentPath);
        showFileList();
        display.setCurrent(fileList);
      }
      if (end.equals("3")) { //плеер
        try {
          playerCanvas = new PlayerCanvas();
          playerCanvas.load(currentPath + entries[fileList.getSelectedIndex()]);
          playerCanvas.addCommand(closePlayerCommand);
          playerCanvas.addCommand(nextCommand);
          playerCanvas.setCommandListener(this);
          display.setCurrent(playerCanvas);
        } catch (Exception ex) {
        }

      }
    }

    // Counts every "/" in currentPath. With exactly two, as in "a/b/", the path returns to the
    // root list. Otherwise the scan below finds the previous "/" and cuts after it, so "a/b/c/"
    // becomes "a/b/".
    if (c == backCommand) {
      int count = 0;
      for (int i = 1; i <= currentPath.length(); i++) {
        String sym = currentPath.substring(
            currentPath.length() - i,
            currentPath.length() - i + 1);
        if (sym.equals("/")) {
          count++;
        }
      }
      if (count != 2) {
        // Starting at i = 2 skips the trailing "/" of the current folder, so the match is the one
        // before it.
        for (int i = 2; i < currentPath.length(); i++) {
          String sym = currentPath.substring(
              currentPath.length() - i,
              currentPath.length() - i + 1);
          if (sym.equals("/")) {
            currentPath = currentPath.substring(0,
                                                currentPath.length() - i + 1);
            break;
          }
        }
      } else {
        currentPath = "";
      }

      System.out.println("BACK: nameT = " + currentPath);
      showFileList();
      display.setCurrent(fileList);
    }

    if (c == cancelCommand) {
      display.setCurrent(fileList);
    }

    // The list is shown first; close also ends the canvas polling loop.
    if (c == closePlayerCommand) {
      display.setCurrent(fileList);
      playerCanvas.close();
      playerCanvas = null;
    }

    // Cutting starts by playing the file so the user can set a mark with the fire key; Next then
    // opens the cut form.
    if (c == cutCommand) {
      playerCanvas = new PlayerCanvas();
      playerCanvas.load(currentPath + entries[fileList.getSelectedIndex()]);
      playerCanvas.addCommand(closePlayerCommand);
      playerCanvas.addCommand(nextCommand);
      playerCanvas.setCommandListener(this);
      display.setCurrent(playerCanvas);
    }
    
    if (c == backToPlayerCommand) {
      display.setCurrent(playerCanvas);
    }
    
    // Pauses playback so the end time read below stays fixed. The start comes from the user's mark
    // and the end from the current playback position, both in whole seconds. The bitrate is
    // prefilled from the file and can be edited, up to three digits.
    if (c == nextCommand) {
      playerCanvas.pause();
      form = new Form("Cutter");
      form.deleteAll();
      fileNameField = new TextField("Имя файла",
                                    currentPath + entries[fileList.getSelectedIndex()],
                                    255, TextField.ANY);
      Mp3Info mp3Info = new Mp3Info();
      mp3Info.readInfo(currentPath + entries[fileList.getSelectedIndex()]);
      bitrateField = new TextField("Битрейт", Integer.toString(mp3Info.bitrate), 3,
                                   TextField.NUMERIC);
      startTimeField = new TextField("Время начала в сек.", "" +
                                     playerCanvas.getMarkSeconds(), 255,
                                     TextField.NUMERIC);
      endTimeField = new TextField("Время конца в сек.", "" +
                                   playerCanvas.mediaSeconds, 255,
                                   TextField.NUMERIC);
      form.append(fileNameField);
      form.append(bitrateField);
      form.append(startTimeField);
      form.append(endTimeField);
      form.addCommand(backToPlayerCommand);
      form.addCommand(confirmCutCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }
    
    if (c == confirmCutCommand) {
      String inputFileName = currentPath + entries[fileList.getSelectedIndex()];
      // The last four characters, expected to be ".mp3", are replaced, so "a/song.mp3" gives
      // "a/song_cut.mp3".
      String outputFileName = inputFileName.substring(0, inputFileName.length() - 4) + "_cut.mp3";
      System.out.println(outputFileName);
      // An empty or non-numeric field makes parseInt throw here, before anything is copied.
      int bitrate = Integer.parseInt(bitrateField.getString());
      // bytes per second of audio at the given bitrate
      int oneSecond = bitrate * 1000 / 8;
      // Seconds become byte offsets at a constant rate. For example, 128 kbps gives 16000 bytes
      // per second, so cutting from 10 to 30 seconds copies 320000 bytes starting at offset
      // 160000.
      int startPosition = oneSecond *
          Integer.parseInt(startTimeField.getString());
      int endPosition = oneSecond *
          Integer.parseInt(endTimeField.getString());
      TagFileCopier.copyAudio(inputFileName,
                              outputFileName, startPosition, endPosition - startPosition, chunkSize);
      showAlert("Выполнено", "Файл " + outputFileName + " создан!",
                AlertType.INFO);
      // The list is rebuilt so the new file shows up, but the alert stays on screen, since the
      // rebuilt list is not set as current; the cut file stays selected for the next action.
      showFileList();
      for (int i = 0; i < entries.length; i++) {
        if ((currentPath + entries[i]).equals(inputFileName)) {
          fileList.setSelectedIndex(i, true);
        }
      }
    }
    
    if (c == editId3v1Command) {
      form = new Form("Tag Editor");
      form.deleteAll();
      ID3Tags id3mp3 = new ID3Tags();
      id3mp3.readTags(currentPath + entries[fileList.getSelectedIndex()]);

      // Each field is built in its own try, so a tag value the TextField rejects (one longer than
      // its maximum size, or a year that is not numeric) falls back to an empty field instead of
      // aborting the form.
      try {
        artistField = new TextField("Исполнитель", id3mp3.artist, 30,
                                    TextField.ANY);
      } catch (Exception e) {
        artistField = new TextField("Исполнитель", "", 30,
                                    TextField.ANY);
      }

      try {
        titleField = new TextField("Имя песни", id3mp3.title, 30,
                                   TextField.ANY);
      } catch (Exception e) {
        titleField = new TextField("Имя песни", "", 30, TextField.ANY);
      }

      try {
        albumField = new TextField("Альбом", id3mp3.album, 30,
                                   TextField.ANY);
      } catch (Exception e) {
        albumField = new TextField("Альбом", "", 30, TextField.ANY);
      }

      try {
        yearField = new TextField("Год", id3mp3.year, 4,
                                  TextField.NUMERIC);
      } catch (Exception e) {
        yearField = new TextField("Год", "", 4, TextField.NUMERIC);
      }

      form.append(artistField);
      form.append(titleField);
      form.append(albumField);
      form.append(yearField);

      form.addCommand(cancelCommand);
      form.addCommand(saveTagsCommand);
      form.setCommandListener(this);

      display.setCurrent(form);
    }

    // A fresh ID3Tags is filled only from the four form fields and written out using the chunk
    // size from settings.
    if (c == saveTagsCommand) {
      ID3Tags id3mp3 = new ID3Tags();
      id3mp3.artist = artistField.getString();
      id3mp3.title = titleField.getString();
      id3mp3.album = albumField.getString();
      id3mp3.year = yearField.getString();
      id3mp3.rewriteWithTags(currentPath + entries[fileList.getSelectedIndex()], chunkSize);
      // replace the original with the rewritten copy ("x" suffix)
      FileHelper fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()]);
      // The original is deleted before the rename so that its name is free for the rewritten copy.
      fileHelper.deleteFile();
      fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()] + "x");
      fileHelper.renameTo(currentPath + entries[fileList.getSelectedIndex()]);
      showAlert("Выполнено", "Теги ID3v1 отредактированы!", AlertType.INFO);
    }
    
    // Acts only when a version 1 tag is found. The 128 passed to copySegment matches the fixed
    // size of an ID3v1 tag, which sits at the end of the file.
    if (c == deleteId3v1Command) {
      ID3Tags id3mp3 = new ID3Tags();
      if (id3mp3.hasV1Tag(currentPath + entries[fileList.getSelectedIndex()])) {
        id3mp3.copySegment(currentPath + entries[fileList.getSelectedIndex()], 0, 128, chunkSize);
        FileHelper fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()]);
        fileHelper.deleteFile();
        fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()] + "x");
        fileHelper.renameTo(currentPath + entries[fileList.getSelectedIndex()]);
        showAlert("Выполнено", "Теги ID3v1 удалены!", AlertType.INFO);
      } else {
        showAlert("Не выполнено", "Нет тегов ID3v1", AlertType.INFO);
      }
    }
    
    if (c == deleteId3v2Command) {
      ID3Tags id3mp3 = new ID3Tags();
      // The audio offset is looked up before the version 2 check. It is passed as the first offset
      // to copySegment with 0 as the second, the reverse of the 0 and 128 used for version 1.
      int p = id3mp3.findAudioOffset(currentPath + entries[fileList.getSelectedIndex()]);
      if (id3mp3.hasV2Tag(currentPath + entries[fileList.getSelectedIndex()])) {
        id3mp3.copySegment(currentPath + entries[fileList.getSelectedIndex()], p, 0, chunkSize);
        FileHelper fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()]);
        fileHelper.deleteFile();
        fileHelper = new FileHelper(currentPath + entries[fileList.getSelectedIndex()] + "x");
        fileHelper.renameTo(currentPath + entries[fileList.getSelectedIndex()]);
        showAlert("Выполнено", "Теги ID3v2 удалены!", AlertType.INFO);
      } else {
        showAlert("Не выполнено", "Нет тегов ID3v2", AlertType.INFO);
      }
    }
    
    // The chunk-size field holds at most ten digits, which is also the width of the saved record.
    if (c == settingsCommand) {
      form = new Form("Setting");
      form.deleteAll();
      bufferSizeField = new TextField("Резать кусками по, байт",
                                    "" + chunkSize,
                                    10, TextField.NUMERIC);
      form.append(bufferSizeField);
      form.addCommand(cancelCommand);
      form.addCommand(saveSettingsCommand);
      form.setCommandListener(this);
      display.setCurrent(form);
    }
    
    if (c == saveSettingsCommand) {
      // An empty field makes parseInt throw here, before chunkSize or the store changes.
      chunkSize = Integer.parseInt(bufferSizeField.getString());
      
      // stored as a zero-padded 10-character record
      String chunkSizeStr = bufferSizeField.getString();
      while (chunkSizeStr.length() < 10) {
        chunkSizeStr = "0" + chunkSizeStr;
      }
      // For example, "50000" becomes "0000050000", which startApp reads back through its ten-byte
      // buffer.
      byte[] byteSize = chunkSizeStr.getBytes();

      // Deleting the whole store first leaves the new store empty, so addRecord assigns record ID
      // 1, the ID that startApp reads. A missing store only prints the exception.
      try {
        RecordStore.deleteRecordStore("mp3tools");
      } catch (Exception ex) {
        System.out.println("" + ex);
      }

      try {
        // If writing fails, the exception is only printed and no alert appears, but chunkSize
        // already holds the new value for this session.
        settingsStore = RecordStore.openRecordStore("mp3tools", true);
        settingsStore.addRecord(byteSize, 0, byteSize.length);
        settingsStore.closeRecordStore();
        showAlert("Выполнено", "Настройки сохранены", AlertType.INFO);
      } catch (Exception ex) {
        System.out.println("" + ex);
      }
      
    }
  }



}
