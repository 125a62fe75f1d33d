/*
 * Stand-in for the phone's media player, not part of MP3Tools. MicroEmulator 2.0.4's own
 * Manager.createPlayer(String) is unfinished and returns null; this class comes ahead of it on the
 * start and test classpath. It makes no sound: its Player keeps the JSR-135 states and a media time
 * that runs with the clock while started, within the duration that JLayer reads from the MP3.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
		InputStream is = file.openInputStream();
		try {
			Header header = new Bitstream(is).readFrame();
			if (header == null) {
				throw new MediaException("No MPEG audio frame in " + locator);
			}
			return new SilentPlayer((long) header.total_ms((int) file.fileSize()) * 1000);
		} catch (BitstreamException e) {
			throw new MediaException(e.toString());
		} finally {
			is.close();
			file.close();
		}
	}

	private static final class SilentPlayer implements Player {

		private final long duration;

		private int state = UNREALIZED;

		// the media time when the clock last started or was set, in microseconds
		private long mediaTime = 0;

		private long startedAt;

		SilentPlayer(long duration) {
			this.duration = duration;
		}

		public void realize() {
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public void prefetch() {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public void start() {
			prefetch();
			if (state == PREFETCHED) {
				startedAt = System.currentTimeMillis();
				state = STARTED;
			}
		}

		public void stop() {
			if (state == STARTED) {
				mediaTime = getMediaTime();
				state = PREFETCHED;
			}
		}

		public void deallocate() {
			if (state == CLOSED) {
				throw new IllegalStateException("closed");
			}
			stop();
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) {
			mediaTime = Math.max(0, Math.min(now, duration));
			startedAt = System.currentTimeMillis();
			return mediaTime;
		}

		public long getMediaTime() {
			if (state != STARTED) {
				return mediaTime;
			}
			return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return duration;
		}

		public String getContentType() {
			return "audio/mpeg";
		}

		public void setLoopCount(int count) {
		}

		/**
		 * Listeners are ignored here, so no events such as END_OF_MEDIA are sent, unlike a JSR-135
		 * player.
		 */
		public void addPlayerListener(PlayerListener playerListener) {
		}

		public void removePlayerListener(PlayerListener playerListener) {
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public Control getControl(String controlType) {
			return null;
		}
	}
}
