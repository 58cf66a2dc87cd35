import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The phone in MicroEmulator's headless host, the stubs' chat server and a plain socket as the other phone. */
class Phone {

    static MediaBaby midlet;

    /**
     * Synchronized and idempotent, so the one MIDlet is shared by every test in the JVM.
     */
    static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "MediaBaby"});
            midlet = MediaBaby.getMIDlet();
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // The wait is polled every 20 ms for up to 10 s, and the error names the current screen.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", on screen " + current());
            }
            Thread.sleep(20);
        }
    }

    static Command command(String label) {
        // Only the current screen's commands are searched, and null is returned when no label
        // matches.
        Vector commands = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    static void press(String label) throws Exception {
        // Commands can appear after the screen changes, so press waits for them and then looks
        // them up again.
        waitFor(label, () -> command(label) != null);
        access().commandAction(command(label), current());
    }

    static int port;

    /** The stubs' chat server, one for all the tests, on a free loopback port. */
    static synchronized int server() throws Exception {
        // Port 0 means the server has not started yet; the probe is closed to free the port for
        // PhoneServer.
        if (port == 0) {
            ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = probe.getLocalPort();
            probe.close();
            Thread t = new Thread(() -> {
                try {
                    PhoneServer.main(new String[] {"" + port});
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // PhoneServer.main never returns, so the thread is a daemon to let the JVM exit.
            t.setDaemon(true);
            t.start();
        }
        return port;
    }

    /** Fills the first form and connects, as the user does. */
    static void connect(String address, String name) throws Exception {
        waitFor("the first form", () -> current() instanceof Form);
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(address);
        ((TextField) form.get(1)).setString(name);
        press("Подключить");
    }

    /** Connects the phone as Миша and a plain socket as Bob, the other phone; returns Bob's socket. */
    static Socket chat() throws Exception {
        Socket bob = null;
        // The server thread may not be listening yet, so the connection is retried every 20 ms.
        while (bob == null) {
            try {
                bob = new Socket("127.0.0.1", server());
            } catch (ConnectException e) {
                Thread.sleep(20);
            }
        }
        // Bob connects and sends his raw name before the phone does, so the server pairs Bob first
        // and the phone second.
        bob.getOutputStream().write("Bob".getBytes("ISO-8859-1"));
        connect("127.0.0.1:" + server(), "Миша");
        waitFor("the chat commands", () -> current() instanceof Canvasl && command("Полноэкранный режим") != null);
        return bob;
    }

    /** Connects the phone to a server that passes bytes on as they come; returns its socket, which speaks for Bob. */
    static Socket relay() throws Exception {
        // It has a backlog of 1 and is closed after one accept, so only the phone gets through.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        connect("127.0.0.1:" + server.getLocalPort(), "Миша");
        Socket socket = server.accept();
        server.close();
        // Framed as the server frames it: two length bytes giving 3, then "Bob", then NAME.
        socket.getOutputStream().write("\0\3BobNAME".getBytes("ISO-8859-1"));
        waitFor("the chat commands", () -> current() instanceof Canvasl && command("Полноэкранный режим") != null);
        return socket;
    }

    /** Reads from the other phone's socket until the bytes end with the marker. */
    static byte[] read(Socket socket, String marker) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ISO-8859-1 maps each byte to one character, and reading one byte at a time consumes
        // nothing past the marker.
        while (!new String(bytes.toByteArray(), "ISO-8859-1").endsWith(marker)) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            bytes.write(b);
        }
        return bytes.toByteArray();
    }
}
