/*
 * Stand-in for the phone's JSR-135 Manager, ahead of MicroEmulator's on the class path: MicroEmulator
 * has no capture, and these machines have no sound device. The microphone records the WAV file that
 * the system property capture.audio names, the camera's snapshot is the image file that
 * capture.video names, read when the snapshot is taken, and the speaker reads what it is given and
 * prints what it played.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    /**
     * Fixed list that ignores the protocol argument, whereas the real Manager reports the types
     * the device supports for that protocol, or all of them for null.
     */
    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {"audio/x-wav", "audio/mpeg"};
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://audio")) {
            return new Microphone(readFile(device("capture.audio")));
        }
        if (locator.equals("capture://video")) {
            return new Camera(device("capture.video"));
        }
        throw new MediaException("no device for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new Speaker(readAll(stream).length, type);
    }

    private static String device(String property) throws MediaException {
        String file = System.getProperty(property);
        if (file == null) {
            throw new MediaException("no device: " + property + " is not set");
        }
        return file;
    }

    private static byte[] readFile(String file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    // The MMAPI states: UNREALIZED, REALIZED, PREFETCHED, STARTED, and CLOSED at the end.
    private static class StubPlayer implements Player {

        int state = UNREALIZED;
        final String type;
        final Vector listeners = new Vector();

        StubPlayer(String type) {
            this.type = type;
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

        public void start() throws MediaException {
            prefetch();
            state = STARTED;
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        /**
         * Sends no CLOSED event and blocks no later calls, unlike a real Player, which notifies
         * listeners and then throws IllegalStateException.
         */
        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public Control getControl(String name) {
            return null;
        }
    }

    private static class Microphone extends StubPlayer implements RecordControl {

        private final byte[] recording;
        private OutputStream stream;

        Microphone(byte[] recording) {
            super("audio/x-wav");
            this.recording = recording;
        }

        public Control getControl(String name) {
            // Only the short name is matched, while the real MMAPI also accepts the fully
            // qualified control class name.
            return name.equals("RecordControl") ? this : null;
        }

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        public void startRecord() {
        }

        /**
         * Writes the whole file whatever the time recorded, and startRecord records nothing; a
         * real RecordControl writes what was captured between startRecord and commit.
         */
        public void commit() throws IOException {
            stream.write(recording);
        }
    }

    private static class Camera extends StubPlayer implements VideoControl {

        private final String file;

        Camera(String file) {
            super("image/png");
            this.file = file;
        }

        public Control getControl(String name) {
            return name.equals("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            try {
                return readFile(file);
            } catch (IOException e) {
                throw new MediaException("no snapshot: " + e.getMessage());
            }
        }
    }

    private static class Speaker extends StubPlayer {

        private final int size;

        Speaker(int size, String type) {
            super(type);
            this.size = size;
        }

        // As on a phone, the events come from the player's own thread once the sound is over.
        public void start() throws MediaException {
            super.start();
            System.out.println("played " + size + " bytes of " + type);
            new Thread() {
                public void run() {
                    update(PlayerListener.STARTED);
                    state = PREFETCHED;
                    update(PlayerListener.END_OF_MEDIA);
                }
            }.start();
        }

        private void update(String event) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
            }
        }
    }
}
