/*
 * JUnit tests of the chat through the Phone helper: the MIDlet runs in MicroEmulator and connects
 * to the PhoneServer stub, while a plain socket plays Bob, the other phone. Each test starts from
 * the first form, and Bob's socket is closed after it. The tests cover the name exchange, text in
 * both directions, a text frame arriving in pieces, disconnecting, an unreachable server,
 * full-screen mode and scrolling. They check the canvas's fields, the MIDlet's counters and the
 * pixels it paints.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChatTest {

    private Socket bob;

    @After
    public void hangUp() throws Exception {
        // bob stays null in the tests that never connect Bob, such as the unreachable-server one.
        if (bob != null) {
            bob.close();
        }
    }

    @Before
    public void startPhone() throws Exception {
        Phone.start();
        Phone.waitFor("the first form", () -> Phone.current() instanceof Form);
    }

    @Test
    public void connectingExchangesNames() throws Exception {
        bob = Phone.chat();
        Canvasl canvas = (Canvasl) Phone.current();
        assertEquals("Bob", canvas.RemouteName);
        assertEquals("Подключение установлено", canvas.TopLine);
        for (String label : new String[] {"Отключить", "Текстовое сообщение", "Голосовое сообщение", "Фото"}) {
            assertTrue(label, Phone.command(label) != null);
        }
        byte[] name = Phone.read(bob, "NAME");
        // Two length bytes come first, 0 and 4 for the four bytes of the name the phone sent, then
        // the marker; the server stub adds the length.
        assertArrayEquals(new byte[] {0, 4, (byte) 0xCC, (byte) 0xE8, (byte) 0xF8, (byte) 0xE0, 'N', 'A', 'M', 'E'}, name);
    }

    @Test
    public void sendingText() throws Exception {
        bob = Phone.chat();
        Canvasl canvas = (Canvasl) Phone.current();
        Phone.read(bob, "NAME");
        int sended = Phone.midlet.sended;
        Phone.press("Текстовое сообщение");
        Phone.waitFor("the text box", () -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("Привет, Bob");
        Phone.press("Отправить");
        // \13 is octal for 11, the byte count of Привет, Bob in windows-1251 at one byte per
        // letter.
        assertEquals("\0\13Привет, BobTEXT", new String(Phone.read(bob, "TEXT"), "windows-1251"));
        Phone.waitFor("the chat screen", () -> Phone.current() == canvas);
        // < marks the phone's own line, as > marks a received one below.
        assertEquals("<Привет, Bob", canvas.TextAll.toString());
        // 15 is the 11 text bytes plus the four-byte marker; the length bytes come from the server
        // stub, not from the phone.
        assertEquals(sended + 15, Phone.midlet.sended);
    }

    @Test
    public void receivingText() throws Exception {
        bob = Phone.chat();
        Canvasl canvas = (Canvasl) Phone.current();
        int recived = Phone.midlet.Recived;
        bob.getOutputStream().write("Здравствуй, МишаTEXT".getBytes("windows-1251"));
        Phone.waitFor("the text", () -> canvas.TextAll.toString().equals(">Здравствуй, Миша"));
        // 22 is the two length bytes the server stub adds, plus 16 text bytes and the marker.
        assertEquals(recived + 22, Phone.midlet.Recived);
    }

    @Test
    public void markerComingAloneEndsTheText() throws Exception {
        // relay passes bytes on as written, so the test decides where the frame splits.
        bob = Phone.relay();
        Canvasl canvas = (Canvasl) Phone.current();
        int recived = Phone.midlet.Recived;
        bob.getOutputStream().write("\0\2hi".getBytes());
        // Waiting until all four bytes are counted makes the marker arrive in a read of its own.
        Phone.waitFor("the text's first bytes", () -> Phone.midlet.Recived == recived + 4);
        bob.getOutputStream().write("TEXT".getBytes());
        Phone.waitFor("the text", () -> canvas.TextAll.toString().equals(">hi"));
    }

    @Test
    public void disconnectReturnsToFirstForm() throws Exception {
        bob = Phone.chat();
        Phone.read(bob, "NAME");
        Phone.press("Отключить");
        Phone.waitFor("the first form", () -> Phone.current() instanceof Form);
        // -1 shows that Bob's socket was closed, because the server stub closes both sides once
        // the phone's side ends.
        assertEquals(-1, bob.getInputStream().read());
    }

    @Test
    public void wrongAddressShowsErrorAndFirstForm() throws Exception {
        // Binding and then closing gives a port that nothing listens on, so the connect fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Phone.connect("127.0.0.1:" + closed.getLocalPort(), "Миша");
        Phone.waitFor("the error", () -> Phone.current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) Phone.current()).getType());
        Phone.access().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        Phone.waitFor("the first form", () -> Phone.current() instanceof Form);
    }

    @Test
    public void fullScreenAndNumberKeyLeavesIt() throws Exception {
        bob = Phone.chat();
        Phone.press("Полноэкранный режим");
        Phone.waitFor("full screen", () -> Phone.access().isFullScreenMode());
        Phone.access().keyPressed(Canvas.KEY_NUM5);
        Phone.waitFor("the commands again", () -> !Phone.access().isFullScreenMode());
    }

    @Test
    public void scrollingByKeysAndDrag() throws Exception {
        bob = Phone.chat();
        Canvasl canvas = (Canvasl) Phone.current();
        int row = nameRow(canvas);
        Phone.access().keyPressed(-1);
        // Key -1 moves the name 20 px down, and the drag from y 60 to 90 then adds 30, for row +
        // 50 in all.
        Phone.waitFor("a row down", () -> nameRow(canvas) == row + 20);
        Phone.access().pointerPressed(50, 60);
        Phone.access().pointerDragged(50, 90);
        Phone.access().pointerReleased(50, 90);
        Phone.waitFor("30 px further down", () -> nameRow(canvas) == row + 50);
    }

    // The top of the own name, drawn in blue under the header
    private static int nameRow(Canvasl canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth()];
        for (int y = 56; y < canvas.getHeight(); y++) {
            image.getRGB(pixels, 0, pixels.length, 0, y, pixels.length, 1);
            for (int x = 0; x < pixels.length; x++) {
                // Alpha is masked off, and the first row holding this colour anywhere is returned,
                // or -1 if no row from 56 down does.
                if ((pixels[x] & 0xffffff) == 0x3232fa) {
                    return y;
                }
            }
        }
        return -1;
    }
}
