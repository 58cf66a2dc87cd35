/*
 * Tests of voice, photo and notification sound, with the stub Manager acting as the phone's
 * devices. devices runs once: it writes a silent WAV and a blank 40 by 30 PNG, points
 * capture.audio and capture.video at them, and copies System.out into speaker so that played can
 * check what the stub speaker prints. Each test starts from a chat with Bob whose name frame has
 * already been read, and closes Bob's socket at the end. Tests that clear or change a capture
 * property restore it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MediaTest {

    /**
     * The exact bytes the stub devices hand out, so sent frames can be compared byte for byte.
     */
    static byte[] wav;
    static byte[] png;
    /**
     * Written by any thread that prints and read by the tests, so both sides lock on it.
     */
    static ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private Socket bob;

    @BeforeClass
    public static void devices() throws Exception {
        File voice = File.createTempFile("voice", ".wav");
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // 8000 Hz 16-bit mono is 2 bytes a frame, so 3200 zero bytes are 1600 frames, which is 0.2
        // s of silence.
        AudioInputStream samples = new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600);
        AudioSystem.write(samples, AudioFileFormat.Type.WAVE, voice);
        wav = Files.readAllBytes(voice.toPath());
        System.setProperty("capture.audio", voice.getPath());
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        png = Files.readAllBytes(photo.toPath());
        System.setProperty("capture.video", photo.getPath());
        // The speaker prints what it plays
        final PrintStream out = System.out;
        // Each byte still reaches the real output as well as speaker.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (speaker) {
                    speaker.write(b);
                }
            }
        }, true));
        Phone.start();
    }

    @Before
    public void connect() throws Exception {
        synchronized (speaker) {
            // Emptied so that played sees only this test's output.
            speaker.reset();
        }
        Phone.waitFor("the first form", () -> Phone.current() instanceof Form);
        bob = Phone.chat();
        Phone.read(bob, "NAME");
    }

    @After
    public void hangUp() throws Exception {
        bob.close();
    }

    static boolean played(String line) {
        synchronized (speaker) {
            return speaker.toString().contains(line);
        }
    }

    private static byte[] withMarker(byte[] data, String marker) {
        // Adds four bytes for the ASCII marker: a 100-byte payload gives 104 bytes, with the
        // marker at 100 to 103.
        byte[] bytes = new byte[data.length + 4];
        System.arraycopy(data, 0, bytes, 0, data.length);
        System.arraycopy(marker.getBytes(), 0, bytes, data.length, 4);
        return bytes;
    }

    private void textArrives(Canvasl canvas, String text) throws Exception {
        // No length bytes are written because the server stub adds them to TEXT frames; endsWith
        // is used because TextAll keeps earlier lines.
        bob.getOutputStream().write((text + "TEXT").getBytes());
        Phone.waitFor(text, () -> canvas.TextAll.toString().endsWith(">" + text));
    }

    @Test
    public void recordingAndSendingVoice() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        // clearProperty returns the old path, which is put back in finally; with the property
        // unset the stub throws MediaException, which the phone shows as an error.
        String microphone = System.clearProperty("capture.audio");
        try {
            Phone.press("Голосовое сообщение");
            Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
            Phone.access().commandAction(Alert.DISMISS_COMMAND, Phone.current());
            Phone.waitFor("the chat screen", () -> Phone.current() == canvas);
            // Nothing was recorded, so nothing is sent
            Phone.press("Отправить");
        } finally {
            System.setProperty("capture.audio", microphone);
        }
        Phone.press("Голосовое сообщение");
        Phone.waitFor("recording", () -> ((Canvasl) Phone.current()).TopLine.startsWith("Запись: "));
        Phone.press("Отправить");
        // A voice frame is the raw WAV bytes followed by PLAY, with no length bytes, and the
        // server stub passes it on unchanged.
        assertArrayEquals(withMarker(wav, "PLAY"), Phone.read(bob, "PLAY"));
        Phone.waitFor("the chat commands", () -> Phone.command("Фото") != null);
    }

    @Test
    public void textPartlyReceivedWhileRecordingIsKept() throws Exception {
        bob.close();
        // Through relay, the split text frame reaches the phone exactly as written.
        bob = Phone.relay();
        Canvasl canvas = (Canvasl) Phone.current();
        int recived = Phone.midlet.Recived;
        // The phone idles a while, its socket thread waiting in a read
        Thread.sleep(200);
        Phone.press("Голосовое сообщение");
        Phone.waitFor("recording", () -> canvas.TopLine.startsWith("Запись: "));
        // \0\5 and hel make 5 bytes, so the phone has read them while still recording; loTEXT
        // later completes hello.
        bob.getOutputStream().write("\0\5hel".getBytes());
        Phone.waitFor("the text's first bytes", () -> Phone.midlet.Recived == recived + 5);
        Phone.press("Отправить");
        Phone.read(bob, "PLAY");
        bob.getOutputStream().write("loTEXT".getBytes());
        Phone.waitFor("the text", () -> canvas.TextAll.toString().endsWith(">hello"));
    }

    @Test
    public void recordingEndsAfterFiveSeconds() throws Exception {
        Phone.press("Голосовое сообщение");
        // Without Send, the recording stops by itself and is sent, and the status then reads 5.0
        // seconds.
        assertArrayEquals(withMarker(wav, "PLAY"), Phone.read(bob, "PLAY"));
        Canvasl canvas = (Canvasl) Phone.current();
        assertEquals("Запись: 5.0 секунд", canvas.TopLine);
        Phone.waitFor("the chat commands", () -> Phone.command("Фото") != null);
        // The Send command is gone once the recording has ended.
        assertTrue(Phone.command("Отправить") == null);
    }

    @Test
    public void receivingVoice() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        bob.getOutputStream().write(withMarker(wav, "PLAY"));
        // The stub speaker prints played N bytes of TYPE each time it starts.
        Phone.waitFor("the voice", () -> played("bytes of audio/x-wav"));
        // The player is released after END_OF_MEDIA, so the socket thread reads again
        textArrives(canvas, "after the voice");
    }

    @Test
    public void takingAndSendingPhoto() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        Phone.press("Фото");
        assertArrayEquals(withMarker(png, "FOTO"), Phone.read(bob, "FOTO"));
        Phone.waitFor("the photo", () -> canvas.image != null);
        assertEquals(40, canvas.image.getWidth());
        // The count in the status is the PNG alone, without the four marker bytes.
        assertEquals("Отправлено фото " + png.length + " байт", canvas.TopLine);
        // The key -12 takes one too: pressed, then released
        Phone.access().keyPressed(-12);
        Phone.waitFor("the status", () -> canvas.image == null);
        Phone.access().keyReleased(-12);
        assertArrayEquals(withMarker(png, "FOTO"), Phone.read(bob, "FOTO"));
    }

    @Test
    public void failedPhotoShowsErrorAndChatGoesOn() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        String camera = System.getProperty("capture.video");
        // A camera that takes no picture
        System.setProperty("capture.video", camera + ".missing");
        try {
            Phone.press("Фото");
            Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
            Phone.access().commandAction(Alert.DISMISS_COMMAND, Phone.current());
            Phone.waitFor("the chat screen", () -> Phone.current() == canvas);
            // The first may come through a read begun before the photo
            textArrives(canvas, "still here");
            textArrives(canvas, "and here");
        } finally {
            System.setProperty("capture.video", camera);
        }
    }

    @Test
    public void receivingPhoto() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        bob.getOutputStream().write(withMarker(png, "FOTO"));
        // The photo from Bob decodes to the 30-pixel height of the PNG.
        Phone.waitFor("the photo", () -> canvas.image != null && canvas.image.getHeight() == 30);
    }

    @Test
    public void receivedTextPlaysSound() throws Exception {
        Canvasl canvas = (Canvasl) Phone.current();
        textArrives(canvas, "ding");
        // The stub lists audio/mpeg, so mpegOK is true and a received text plays the mpeg sound;
        // dong checks that reading goes on after it.
        Phone.waitFor("the message sound", () -> played("bytes of audio/mpeg"));
        textArrives(canvas, "dong");
    }
}
