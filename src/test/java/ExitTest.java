/*
 * Starts the phone, connects it to the server stub, presses Exit on the chat screen and waits
 * until MicroEmulator drops the MIDlet's context.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsMidlet() throws Exception {
        Phone.start();
        Phone.connect("127.0.0.1:" + Phone.server(), "Миша");
        Phone.waitFor("the chat screen", () -> Phone.current() instanceof Canvasl);
        Phone.press("Выход");
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
