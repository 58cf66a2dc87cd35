/*
 * Stand-in for the chat server that the phones connect to; none is in this repository. Plain Java
 * SE: java PhoneServer PORT listens on this machine, pairs the connections in the order they come
 * and passes each phone's messages to its partner, framed as Canvasl reads them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PhoneServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("PhoneServer on " + server.getLocalSocketAddress());
        while (true) {
            final Socket first = server.accept();
            final Socket second = server.accept();
            new Thread() {
                public void run() {
                    try {
                        // The phone sends its name alone, right after connecting.
                        byte[] firstName = readName(first);
                        byte[] secondName = readName(second);
                        send(first.getOutputStream(), secondName, "NAME");
                        send(second.getOutputStream(), firstName, "NAME");
                        new Relay(second, first).start();
                        new Relay(first, second).run();
                    } catch (IOException e) {
                        closeBoth(first, second);
                    }
                }
            }.start();
        }
    }

    static byte[] readName(Socket socket) throws IOException {
        byte[] buffer = new byte[512];
        int n = socket.getInputStream().read(buffer);
        if (n < 0) {
            throw new IOException("closed before its name");
        }
        byte[] name = new byte[n];
        System.arraycopy(buffer, 0, name, 0, n);
        return name;
    }

    // NAME and TEXT go out as two bytes of payload length, the payload and the marker, in one write.
    static void send(OutputStream out, byte[] payload, String marker) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(payload.length >> 8);
        packet.write(payload.length);
        packet.write(payload, 0, payload.length);
        packet.write(marker.getBytes("ISO-8859-1"));
        out.write(packet.toByteArray());
        out.flush();
    }

    static void closeBoth(Socket a, Socket b) {
        try {
            a.close();
        } catch (IOException e) {
        }
        try {
            b.close();
        } catch (IOException e) {
        }
    }

    static class Relay extends Thread {

        private final Socket from;
        private final Socket to;

        Relay(Socket from, Socket to) {
            this.from = from;
            this.to = to;
        }

        public void run() {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    message.write(buffer, 0, n);
                    byte[] bytes = message.toByteArray();
                    String marker = bytes.length > 4 ? new String(bytes, bytes.length - 4, 4, "ISO-8859-1") : "";
                    if (marker.equals("TEXT")) {
                        byte[] text = new byte[bytes.length - 4];
                        System.arraycopy(bytes, 0, text, 0, text.length);
                        send(out, text, "TEXT");
                        message.reset();
                    } else if (marker.equals("FOTO") || marker.equals("PLAY")) {
                        out.write(bytes);
                        out.flush();
                        message.reset();
                    }
                }
            } catch (IOException e) {
            }
            closeBoth(from, to);
        }
    }
}
