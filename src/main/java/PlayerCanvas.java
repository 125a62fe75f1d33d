/*
 * Plays one audio file on a canvas with a progress bar, lets the user seek with the arrow keys,
 * and sets a cut mark with the fire key. load starts the player and a thread that polls every 20
 * ms: it repaints, converts the media time to whole seconds and a cursor position, and steps the
 * time while a seek key is held. The key handlers only set flags or call play, pause and rewind.
 * The cutter form reads getMarkSeconds and mediaSeconds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class PlayerCanvas
    extends Canvas
    implements Runnable {

  public Player player;
  public boolean seekingForward = false;
  public boolean seekingBackward = false;
  public boolean paused = false;
  public boolean running = true;
  /**
   * Captured once at construction; the bar spans from x = 10 to canvasWidth - 10.
   */
  public int canvasWidth = getWidth();
  public int canvasHeight = getHeight();
  public long mediaSeconds = 0;
  /**
   * Stays 0 when the duration is unknown, since TIME_UNKNOWN (-1) divided by 1000000 truncates to
   * 0.
   */
  public long durationSeconds = 0;
  public int cursorX = 10;
  /**
   * Set from cursorX by the fire key; paint and getMarkSeconds both read it.
   */
  public int markX = 10;
  public String fileName = "";

  public PlayerCanvas() {

  }

  public final void load(String fileName) {
    this.fileName = fileName;
    try {
      // The path is prefixed with "file://" to form a file URL; any failure leaves player null, and
      // the polling thread then fails on its first getMediaTime call.
      player = Manager.createPlayer("file://" + fileName);
      play();
      durationSeconds = player.getDuration() / 1000000;
    } catch (Exception e) {
    }
    Thread thread = new Thread(this);
    thread.start();
  }

  public final void run() {
    while (running) {
      repaint();
      try {
        Thread.sleep(20);
      } catch (Exception e) {}
      mediaSeconds = player.getMediaTime() / 1000000;
      // position of the playback cursor on the progress bar; it stays at the start while the
      // duration is unknown or under a second
      if (durationSeconds > 0) {
        // Example: on a 240-wide canvas at 100 of 200 seconds, 220 * 100 / 200 + 10 = 120.
        // Multiplying before dividing keeps the pixel precision.
        cursorX = (canvasWidth - 20) * (int) mediaSeconds / (int) durationSeconds + 10;
      }
      if (seekingForward) {
        this.pause();
        try {
          player.setMediaTime((mediaSeconds + 1) * 1000000);
        } catch (Exception e) {}
        // Skipping the backward check means holding both keys seeks forward.
        continue;
      }

      if (seekingBackward) {
        this.pause();
        try {
          player.setMediaTime((mediaSeconds - 1) * 1000000);
        } catch (Exception e) {}
      }
    }
  }

  public final void close() {
    running = false;

    if (player != null &&
        (player.getState() == Player.STARTED ||
         player.getState() == Player.PREFETCHED ||
         player.getState() == Player.REALIZED
        )
    ) {
      player.deallocate();
      player.close();
    }
  }

  private void rewind() {
    try {
      player.setMediaTime(0L);
    } catch (MediaException e) {}
    pause();
  }

  private void play() {
    paused = false;

    if (player != null) {
      if (
          player.getState() == Player.PREFETCHED
          ) {
        try {
          player.start();
        } catch (MediaException e) {}
      } else if (
          player.getState() == Player.REALIZED
          ) {
        try {
          player.prefetch();
          player.start();
        } catch (MediaException e) {}
      } else if (
          player.getState() == Player.UNREALIZED
          ) {
        try {
          player.realize();
          player.prefetch();
          player.start();
        } catch (MediaException e) {}
      }
    }
  }

  public final void pause() {
    if (player != null &&
        player.getState() == Player.STARTED
        ) {
      try {
        paused = true;
        player.stop();
      } catch (MediaException e) {}
    }
  }

  public final void paint(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(0, 0, 225);
    g.drawRect(10, canvasHeight - 20, canvasWidth - 20, 10);
    g.drawLine(cursorX, canvasHeight - 19, cursorX, canvasHeight - 11);
    g.setColor(0, 0, 10);
    g.drawString(mediaSeconds + " сек", 10, canvasHeight - 40,
                 Graphics.LEFT | Graphics.TOP);
    g.drawString(fileName, 10, canvasHeight - 60,
                 Graphics.LEFT | Graphics.TOP);
    g.setColor(225, 0, 0);
    // When the cursor is left of the mark, the width is negative and nothing is filled.
    g.fillRect(markX, canvasHeight - 19, cursorX - markX, 9);
  }

  public final long getMarkSeconds() {
    // Inverts the cursor mapping: markX 120 on a 240-wide canvas with 200 seconds gives 110 * 200
    // / 220 = 100.
    return (markX - 10) * durationSeconds / (canvasWidth - 20);
  }

  public final void keyPressed(int keyCode) {
    int gameKeyCode = getGameAction(keyCode);
    if (gameKeyCode == Canvas.RIGHT) {
      seekingForward = true;
    }
    if (gameKeyCode == Canvas.LEFT) {
      seekingBackward = true;
    }
    if (gameKeyCode == Canvas.DOWN) {
      rewind();
    }
    if (gameKeyCode == Canvas.UP) {
      if (paused) {
        play();
      } else {
        pause();
      }
    }
    if (gameKeyCode == Canvas.FIRE) {
      markX = cursorX;
    }
  }

  /**
   * Releasing a seek key clears its flag and resumes playback from the position reached.
   */
  public final void keyReleased(int keyCode) {
    int gameKeyCode = getGameAction(keyCode);
    if (gameKeyCode == Canvas.RIGHT) {
      seekingForward = false;
      play();
    }
    if (gameKeyCode == Canvas.LEFT) {
      seekingBackward = false;
      play();
    }
  }

}
