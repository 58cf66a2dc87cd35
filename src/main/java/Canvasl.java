/*
 * Runs a two-party chat screen over a raw TCP socket that exchanges text, short voice recordings
 * and camera snapshots, drawing a status header, both names and the message history on a
 * scrollable canvas. mySocketLine opens the connection, sends the local name and then gathers
 * incoming bytes in a ByteArrayOutputStreamMy until the buffer ends with one of the four-byte
 * markers TEXT, NAME, FOTO or PLAY, which decides how that packet is used. SendText, stopRecord
 * and Snapshot write outgoing data to the same socket stream, each followed by its marker. One
 * Player field is shared by recording, camera capture and playback: each of them starts only while
 * it is null, the socket loop pauses reading while it is set, and stopSound releases it on a
 * separate thread. Touch, keys and commands move the scroll offsets and swap the command set
 * between the connecting, chatting and recording states.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public class Canvasl extends Canvas implements Runnable, CommandListener, PlayerListener {

    /**
     * Owning MIDlet; supplies the shared Recived and sended byte counters, the local name and the
     * navigation back to the first form.
     */
    private MediaBaby parent;
    /**
     * Used by myError and myAlert to put alerts on screen, including from worker threads.
     */
    private Display display;

    private Command exit = new Command("Отмена", Command.EXIT, 1);
    /**
     * Shown only while a recording runs; choosing it stops the recording and sends it.
     */
    private Command CommandStopRec = new Command("Отправить", Command.SCREEN, 1);
    /**
     * Added when the NAME packet arrives, replacing CommandCancel.
     */
    private Command CommandDisconnect = new Command("Отключить", Command.EXIT, 1);
    private Command CommandCancel = new Command("Выход", Command.EXIT, 1);
    /**
     * The four chat commands are added when the NAME packet arrives and are removed while a
     * recording runs.
     */
    private Command CommandTEXT = new Command("Текстовое сообщение", Command.SCREEN, 1);
    private Command CommandREC = new Command("Голосовое сообщение", Command.SCREEN, 2);
    private Command CommandFOTO = new Command("Фото", Command.SCREEN, 3);
    private Command CommandFULLSCREEN = new Command("Полноэкранный режим", Command.SCREEN, 4);
    /**
     * Scratch buffer that toRUS and toRUS2 reset on each call; because both use it, both must stay
     * synchronized.
     */
    StringBuffer sbRUS = new StringBuffer();
    /**
     * Outgoing text; SendText copies it into the history and then appends the TEXT marker to it
     * before writing.
     */
    StringBuffer TextOut = new StringBuffer();
    /**
     * Whole chat history as one string, with '<' before each sent message and '>' before each
     * received one; paint splits it on these characters.
     */
    StringBuffer TextAll = new StringBuffer();

    public VideoControl mVideoControl;
    /**
     * Holds the latest snapshot bytes only while Snapshot.run is sending them.
     */
    public byte[] raw;
    public Image image = null;
    public String RemouteText = "";
    public String RemouteName = "";
    public String AudioOut;
    /**
     * Status line drawn in red at the top; set by the connection, the recording timer and the
     * snapshot code.
     */
    public String TopLine = "Подключение...";
    /**
     * Content type passed to Manager.createPlayer for received PLAY packets.
     */
    public String AudioIn;
    public String PhoneServer;
    public String MyName;
    // Private (only available in this file) and given default values

    private String Recorded = "0";
    private int au = 0;
    private String strKeyCode = "";
    /**
     * Position of the pointer marker, also printed in the second header line.
     */
    private int xPointer = 75;
    private int yPointer = 10;
    private int g_tY = 56;
    private int g_tY2 = 56;
    /**
     * Horizontal counterpart of g_tY and g_tY2.
     */
    private int g_tX = 0;
    private int g_tX2 = 0;
    /**
     * -1 means no press is in progress; pointerDragged only scrolls while these hold a press
     * position.
     */
    private int yPressed = -1;
    private int xPressed = -1;
    private int iConnector = 0;
    private boolean isFullScreenMode = false;
    /**
     * Loop flag of mySocketLine; set after the name is sent and cleared at end of stream or by its
     * interrupt.
     */
    private boolean reading = false;
    /**
     * Shared by recording, snapshot, notification sound and voice playback; null means the media
     * device is free.
     */
    Player player;
    /**
     * Accumulates the incoming packet; replaced by a fresh instance after each recognised marker.
     */
    ByteArrayOutputStreamMy output;
    private ByteArrayInputStream audioInputStream;
    /**
     * Running count of bytes read from the socket; stopSound resets it.
     */
    int byteCount = 0;
    /**
     * 5x5 ARGB buffer for the pointer marker, allocated on the first paint and reused.
     */
    private int[] pixelArray;
    private int[] pixelArray2;
    private volatile Thread thread;
    private StringItem si;
    private Form f;
    InputStream is;
    OutputStream os;
    /**
     * Non-null while a connection exists; key handling acts only then.
     */
    SocketConnection sc;
    /**
     * Record control of the running capture; set by RecordThread and cleared by stopRecord after
     * commit.
     */
    private RecordControl rc;
    private RecordThread recordThread;
    private mySocketLine mySocketLine;
    /**
     * Outgoing buffer for the current recording or snapshot.
     */
    private ByteArrayOutputStream output1;
    private Snapshot snapshot;

    /**
     * Starts with only CommandCancel; the chat commands are added once the remote name arrives.
     */
    public Canvasl(MediaBaby pparent) {
        parent = pparent;
        display = Display.getDisplay(this.parent);
        addCommand(CommandCancel);
        setCommandListener(this);
    }

    public void run() {
    }

    /**
     * Only END_OF_MEDIA acts: once the notification sound or a received voice message has played,
     * the player is released, which lets the socket loop read again.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.STARTED)) {
        } else if (event.equals(PlayerListener.STOPPED)) {
        } else if (event.equals(PlayerListener.END_OF_MEDIA)) {
            stopSound();
        }
    }

    /**
     * Releases the shared player on its own thread, so the caller, which may be a player callback
     * or the socket thread, does not wait for it.
     */
    private void stopSound() {
        // Освобождение плеера выполняется в отдельном потоке
        (new Thread() {

            public void run() {
                // The receive buffer stays: the socket thread may have part of a packet in it.
                byteCount = 0;
                try {
                    // States are checked one after another so each step moves the player down a
                    // level: a started player is stopped to PREFETCHED, then deallocated to
                    // REALIZED, then closed; an UNREALIZED one is closed directly.
                    if (player != null) {
                        if (player.getState() == Player.STARTED) {
                            player.stop();
                        }
                        if (player.getState() == Player.PREFETCHED) {
                            player.deallocate();
                        }
                        if (player.getState() == Player.REALIZED) {
                            player.close();
                        } else if (player.getState() == Player.UNREALIZED) {
                            player.close();
                        }
                    }
                } catch (Exception e) {
                    myError(e.toString());
                }
                // Clearing the field re-enables reading in mySocketLine and lets the next
                // recording, snapshot or playback start; it runs even when releasing threw.
                player = null; // ну и, наконец, обнулить плеер
            }
        }).start();
    }

    // Shifts single-byte Cyrillic codes (above 127) up into the Unicode Cyrillic range.
    public synchronized String toRUS(String str) {
        // Example: a character with code 192 becomes 1040; characters below 128 stay as they are.
        sbRUS.setLength(0);
        sbRUS.append(str);
        for (int i = 0; i < sbRUS.length(); i++) {
            if (sbRUS.charAt(i) > 127) {
                sbRUS.setCharAt(i, (char) (sbRUS.charAt(i) + 848));
            }
        }
        return (sbRUS.toString());
    }

    // Reverse of toRUS: shifts Unicode Cyrillic characters back to single-byte codes.
    public synchronized String toRUS2(String str) {
        sbRUS.setLength(0);
        sbRUS.append(str);
        for (int i = 0; i < sbRUS.length(); i++) {
            // Only characters above 848 are shifted down, so ASCII passes through unchanged. sbRUS
            // is shared with toRUS, so both are synchronized.
            if (sbRUS.charAt(i) > 848) {
                // Example: 1040 becomes 192 again; every output of toRUS maps back, since its
                // shifted codes are all above 848.
                sbRUS.setCharAt(i, (char) (sbRUS.charAt(i) - 848));
            }
        }
        return (sbRUS.toString());
    }

    public void paint(Graphics g) {
        // Render the graphics for the display.
        g.setColor(150, 150, 150);
        // The three header lines sit at y 0, 20 and 40, above the scrolling area.
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(250, 50, 50);
        g.drawString(TopLine, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(50, 50, 50);
        g.drawString("Экран:" + getWidth() + "x" + getHeight() + " " + xPointer + " " + yPointer, 0, 0 + 20, Graphics.TOP | Graphics.LEFT);
        g.setColor(50, 50, 50);
        g.drawString("Сюда:" + parent.Recived + " Туда:" + parent.sended + " байт", 0, 0 + 20 + 20, Graphics.TOP | Graphics.LEFT);
        // g_tY3 is the running baseline; each line adds 20, and a line is drawn only below y 55 so
        // scrolled text does not cover the header. With g_tY 56 the local name is at 76, the
        // remote name at 96 and the first message at 116.
        int g_tY3 = g_tY;
        g_tY3 += 20;
        if (g_tY3 > 0 + 20 + 20 + 15) {
            g.setColor(50, 50, 250);
            g.drawString(parent.MyName, g_tX, g_tY3, Graphics.TOP | Graphics.LEFT);
        }
        g_tY3 += 20;
        if (g_tY3 > 0 + 20 + 20 + 15) {
            g.setColor(250, 50, 50);
            g.drawString(RemouteName, g_tX, g_tY3, Graphics.TOP | Graphics.LEFT);
        }
        // '<' starts an outgoing message, '>' starts an incoming one
        int f = -1;
        // f holds the index of the last marker seen; a segment is drawn when the next marker is
        // found, in the colour set at its own marker. For "<hi>yo", at t=3 "hi" (start 1, length
        // 2) is drawn in blue and red is set for "yo".
        for (int t = 0; t < TextAll.length(); t++) {
            if (TextAll.charAt(t) == '<') {
                if (f > -1) {
                    g_tY3 += 20;
                    if (g_tY3 > 0 + 20 + 20 + 15) {
                        g.drawSubstring(TextAll.toString(), f + 1, t - f - 1, g_tX, g_tY3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                f = t;
                g.setColor(50, 50, 250);
            }
            if (TextAll.charAt(t) == '>') {
                if (f > -1) {
                    g_tY3 += 20;
                    if (g_tY3 > 0 + 20 + 20 + 15) {
                        g.drawSubstring(TextAll.toString(), f + 1, t - f - 1, g_tX, g_tY3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                f = t;
                g.setColor(250, 50, 50);
            }
        }
        g_tY3 += 20;
        // The text after the last marker has no following marker, so it is drawn after the loop; f
        // > -1 skips this for an empty history, and the colour is chosen again from that last
        // marker.
        if (g_tY3 > 0 + 20 + 20 + 15 && f > -1) {
            if (TextAll.charAt(f) == '<') {
                g.setColor(50, 50, 250);
            } else {
                g.setColor(250, 50, 50);
            }
            g.drawSubstring(TextAll.toString(), f + 1, TextAll.length() - f - 1, g_tX, g_tY3, Graphics.TOP | Graphics.LEFT);
        }
        // Cross-shaped pointer marker at the last touch position
        int width = 5;
        int height = 5;
        int offset = 0;
        if (pixelArray == null) {
            pixelArray = new int[width * height];
        }
        // Top-left of the 5x5 block, three pixels up and left, so its centre pixel (index 12)
        // lands at xPointer-1, yPointer-1.
        int px = xPointer - 3;
        int py = yPointer - 3;

        // Only nine pixels are set, the corners and centre, forming an X; the rest stay 0 and are
        // fully transparent because drawRGB processes alpha.
        pixelArray[0] = 0xffffff00;
        pixelArray[0 + 4] = 0xffffff00;
        //--------
        pixelArray[5 + 1] = 0xffffff00;
        pixelArray[5 + 3] = 0xffffff00;
        //--------
        pixelArray[10 + 2] = 0xffffff00;
        //--------
        pixelArray[15 + 1] = 0xffffff00;
        pixelArray[15 + 3] = 0xffffff00;
        //--------
        pixelArray[20 + 0] = 0xffffff00;
        pixelArray[20 + 4] = 0xffffff00;
        g.drawRGB(pixelArray, offset, width, px, py, width, height, true);
    }

    /**
     * Each command is tested in its own if; a given command matches at most one of them.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == CommandCancel) {
            parent.appExit();
        }
        // This command exists only after NAME arrived, so the streams are open; closing them ends
        // the read loop in mySocketLine, which then closes the connection and shows the first
        // form.
        if (c == CommandDisconnect) {
            try {
                is.close();
                os.close();
                sc.close();
            } catch (IOException e) {
                myError(e.toString());
            }
        }
        // Restores the chat commands before stopRecord sends the recording followed by PLAY.
        if (c == CommandStopRec) {
            removeCommand(CommandStopRec);
            addCommand(CommandREC);
            addCommand(CommandTEXT);
            addCommand(CommandFOTO);
            addCommand(CommandFULLSCREEN);
            stopRecord();
            repaint();
        }
        if (c == CommandTEXT) {
            parent.SendText();
        }
        if (c == CommandFOTO) {
            // Clears the shown picture and shows a status before the camera thread starts;
            // Snapshot sets image to the new picture.
            image = null;
            TopLine = "Делаю снимок...";
            repaint();
            runSnapshot();
        }
        if (c == CommandFULLSCREEN) {
            // Full-screen mode is left by the number keys or codes -13 and -14, and only while
            // connected.
            isFullScreenMode = true;
            setFullScreenMode(isFullScreenMode);
        }
        if (c == CommandREC) {
            // While recording, only CommandStopRec and CommandDisconnect stay on screen.
            removeCommand(CommandTEXT);
            removeCommand(CommandREC);
            removeCommand(CommandFOTO);
            removeCommand(CommandFULLSCREEN);
            addCommand(CommandStopRec);
            recordAudio();
            repaint();
        }
        if (c == exit) {
            MediaBaby.getMIDlet().quit();
        }
    }
// It's useful to have this method for ensuring a correct state in your
// MIDlet when exceptions occur.

    protected void myError(String message) {
        // The alert stays until dismissed; MIDP then shows again the screen that was current
        // before it.
        Alert alert = new Alert("Ошибка", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    protected void myAlert(String message, String mess) {
        // First argument is the body, second the title; no alert type is given.
        Alert alert = new Alert(mess, message, null, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Commits the drag so the next one starts from the new offset. Example: g_tY2 56, pressed at y
     * 100, released at 140 gives g_tY2 96.
     */
    protected void pointerReleased(int x, int y) {
        g_tY2 += y - yPressed;
        yPressed = -1;
        g_tX2 += x - xPressed;
        xPressed = -1;
    }

    /**
     * A press only records the start point and moves the marker; scrolling happens in
     * pointerDragged.
     */
    protected void pointerPressed(int x, int y) {
        xPointer = x;
        yPointer = y;
        yPressed = y;
        xPressed = x;
        // Redraw screen
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        xPointer = x;
        yPointer = y;
        if (yPressed > -1) {
            // Offset is the committed base plus the distance from the press, so it follows the
            // finger without drifting.
            g_tY = g_tY2 + y - yPressed;
        }
        if (xPressed > -1) {
            g_tX = g_tX2 + x - xPressed;
        }

        // Redraw screen
        repaint();
    }

    /**
     * Called when key is pressed.
     * @param keyCode The key code of the pressed key.
     */
    public void keyPressed(int keyCode) {
        strKeyCode = keyCode + "";
        // Keys act only while a connection exists; with no socket they just trigger a repaint.
        if (sc != null) {
            // negative codes are device-specific navigation and soft keys
            switch (keyCode) {
                case -14:
                case -13:
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    isFullScreenMode = false;
                    setFullScreenMode(isFullScreenMode);
                    break;
                // Only prepares the screen; the snapshot itself starts on release in keyReleased.
                case -12:
                    image = null;
                    TopLine = "Делаю снимок...";
                    break;
                // Moves both the live and the committed offset by 20, so a later drag goes on from
                // the moved position.
                case -4:
                    g_tX = g_tX - 20;
                    g_tX2 = g_tX2 - 20;
                    break;
                case -3:
                    g_tX = g_tX + 20;
                    g_tX2 = g_tX2 + 20;
                    break;
                case -2:
                    g_tY = g_tY - 20;
                    g_tY2 = g_tY2 - 20;
                    break;
                case -1:
                    g_tY = g_tY + 20;
                    g_tY2 = g_tY2 + 20;
                    break;
                default:
                    break;
            }
        }
        repaint();
    }

    public void SendText() {
        try {
            // The text enters the history before the marker is appended, so the marker is never
            // displayed.
            TextAll.append("<");
            TextAll.append(TextOut);
            // Scrolls the list up one line to make room for the new message.
            g_tY -= 20;
            g_tY2 -= 20;
            // TextOut now ends with TEXT, the marker the receiving side looks for; TextOut is not
            // cleared in this method.
            TextOut.append("TEXT");
            os.write(toRUS2(TextOut.toString()).getBytes());
            parent.sended += TextOut.length();
            repaint();
        } catch (IOException e) {
            myError(e.toString());
        }
    }

    /**
     * Called when key is released.
     * @param keyCode The key code of the released key.
     */
    public void keyReleased(int keyCode) {
        strKeyCode = keyCode + "";

        if (sc != null) {
            switch (keyCode) {
                case -14:
                case -13:
                case KEY_NUM0:
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    isFullScreenMode = false;
                    setFullScreenMode(isFullScreenMode);
                    break;
                case -12:
                    // Starts the camera thread after keyPressed cleared the image for the same
                    // key.
                    runSnapshot();
                    break;
                default:
                    break;
            }
        }
        repaint();
    }

    /**
     * Packet buffer for the socket loop: exposes its internal array and can test whether the data
     * ends with a marker.
     */
    static class ByteArrayOutputStreamMy extends ByteArrayOutputStream {

        private final Canvasl canvas;

        ByteArrayOutputStreamMy(Canvasl ar) {
            canvas = ar;
        }

        public byte[] toByteArray() {
            // Returns the internal array itself, not a copy; its length is the capacity, so only
            // the first size() bytes are data, which is why the FOTO path passes size() - 4.
            return buf;
        }

        /**
         * Single-byte writes are dropped; the socket loop stores data through write(byte[], int,
         * int).
         */
        public void write(int b) {
            // do nothing
        }

        // Checks whether the buffered data ends with the given marker.
        public boolean DataIs(String s) {
            // Compares the last len bytes with the marker; count > len demands at least one byte
            // before it. With count 10 and "TEXT", buf[6] to buf[9] are compared. An empty marker
            // always gives false.
            int len = s.length();
            if (count > len && len > 0) {
                for (int i = len; i > 0; i--) {
                    if (buf[count - i] != s.charAt(len - i)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }

    private void recordAudio() {
        synchronized (this) {
            // Each recording gets a fresh buffer that the RecordControl writes into.
            output1 = new ByteArrayOutputStream();
            recordThread = new RecordThread(this);
            recordThread.start();
        }
    }

    void startSocketLine() {
        synchronized (this) {
            // Each call creates a new socket thread and with it a new connection.
            mySocketLine = new mySocketLine(this, this);
            mySocketLine.start();
        }
    }

    private void stopRecord() {
        // Stop the record thread and send the recording
        recordThread.interrupt();
        // rc is set only while a recording runs: none starts while another player is active or
        // when the microphone fails.
        if (rc == null) {
            return;
        }
        try {
            // Commit finishes writing into output1 before its bytes are sent.
            rc.commit();
            rc = null;
            // Frees the capture player so playback and the socket loop can go on.
            stopSound();
            // Recording bytes go out first, then the PLAY marker that ends the packet.
            os.write(output1.toByteArray());
            os.write("PLAY".getBytes());
            Recorded = output1.size() + "";
            parent.sended += output1.size();
            repaint();
        } catch (IOException e) {
            myError(e.toString());
        }
    }

    /**
     * Captures microphone audio into output1 and shows elapsed time until stopped or for at most
     * five seconds.
     */
    private static class RecordThread extends Thread {

        private boolean rec;
        private final Canvasl canvas;

        public RecordThread(Canvasl ar) {
            canvas = ar;
        }

        /**
         * Overrides Thread.interrupt to clear only rec; sleep is not woken, so the loop ends
         * within one 100 ms tick.
         */
        public void interrupt() {
            rec = false;
        }

        public void run() {
            // Does nothing while another player is active, so rc stays null.
            if (canvas.player == null) {
                try {
                    canvas.player = Manager.createPlayer("capture://audio");
                    canvas.player.realize();
                    canvas.rc = (RecordControl) canvas.player.getControl("RecordControl");
                    // Keeps the content type of the captured audio.
                    canvas.AudioOut = canvas.rc.getContentType();
                    int i = 0;
                    int s = 0;
                    canvas.rc.setRecordStream(canvas.output1);
                    canvas.rc.startRecord();
                    canvas.player.start();
                    rec = true;
                    while (rec) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            canvas.myError(e.toString());
                        }
                        // i counts tenths and s seconds: after ten 100 ms ticks i wraps to 0 and s
                        // rises by one.
                        i++;
                        if (i > 9) {
                            i = 0;
                            s++;
                        }
                        canvas.TopLine = "Запись: " + s + "." + i + " секунд";
                        canvas.repaint();
                        // At s 5, after about 50 ticks, the recording stops itself; stopRecord
                        // clears rec, so the loop ends after this pass.
                        if (s > 4) {
                            canvas.removeCommand(canvas.CommandStopRec);
                            canvas.addCommand(canvas.CommandREC);
                            canvas.addCommand(canvas.CommandTEXT);
                            canvas.addCommand(canvas.CommandFOTO);
                            canvas.addCommand(canvas.CommandFULLSCREEN);
                            canvas.stopRecord();
                        }
                    }
                } catch (MediaException e) {
                    canvas.stopSound();
                    canvas.myError(e.toString());
                } catch (IOException e) {
                    canvas.stopSound();
                    canvas.myError(e.toString());
                }
            }
        }
    }

    /**
     * Owns the connection: connects, sends the name, reads and dispatches packets, and closes
     * everything when the session ends.
     */
    private static class mySocketLine extends Thread {

        private boolean rec;
        /**
         * Receives player events, so finished sounds are released through playerUpdate.
         */
        private Canvasl listener;
        private final Canvasl canvas;

        public mySocketLine(Canvasl ar, Canvasl l) {
            canvas = ar;
            listener = l;
        }

        /**
         * Clears reading instead of interrupting the thread, so the read loop exits after its
         * current blocking read returns.
         */
        public void interrupt() {
            canvas.reading = false;
        }

        public void run() {
            rec = true;
            try {
                canvas.sc = (SocketConnection) Connector.open("socket://" + canvas.PhoneServer);
                canvas.is = canvas.sc.openInputStream();
                canvas.os = canvas.sc.openOutputStream();
                try {
                    // The local name is the first data sent; reading is set only if this write
                    // succeeds, otherwise the loop is skipped and the connection is closed.
                    canvas.os.write(canvas.toRUS2(canvas.MyName).getBytes());
                    canvas.parent.sended += canvas.MyName.length();
                    canvas.repaint();
                    canvas.reading = true;
                } catch (IOException e) {
                    canvas.myError(e.toString());
                    canvas.parent.ShowFirstForm();
                }
                // maxChunk is both the buffer size and the largest chunk read in one call.
                int count = 0;
                int maxChunk = 512;
                // Fresh accumulator for the first packet of this session.
                canvas.output = new ByteArrayOutputStreamMy(canvas);
                byte[] buffer = new byte[maxChunk];
                while (canvas.reading) {
                    try {
                        // Polls every 10 ms while the player is busy or between packets.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    // Данные читаются только когда плеер неактивен
                    if (canvas.player == null) {
                        // The first read blocks for up to 5 bytes. Then whatever is already
                        // available is drained in 512-byte chunks, and markers are checked after
                        // each read, also when the first read got a packet's last bytes alone.
                        count = canvas.is.read(buffer, 0, 5);
                        // End of stream (-1) clears reading. This ends the loop and moves on to
                        // closing the socket and showing the first form.
                        if (count != -1) {
                            // The first read's bytes are counted and stored before draining
                            // whatever else is available.
                            canvas.byteCount += count;
                            canvas.output.write(buffer, 0, count);
                            canvas.parent.Recived += count;
                            if (count > 0) {
                                // Drains available data, checking for markers after each read.
                                do {

                                    // Example: with 1300 bytes available the reads take 512, 512
                                    // and then 276; with none available a zero-length read returns
                                    // 0.
                                    count = canvas.is.read(buffer, 0, Math.min(canvas.is.available(), maxChunk));
                                    canvas.byteCount += count;
                                    if (count > 0) {

                                        canvas.output.write(buffer, 0, count);
                                        canvas.parent.Recived += count;
                                    }
                                    // Markers are tested in turn after each read; a match replaces
                                    // output, so the following tests in the same pass see an empty
                                    // buffer.
                                    if (canvas.output.DataIs("TEXT")) {
                                        // Needs more than the two leading bytes plus the 4-byte
                                        // marker. Example: "xxHiTEXT" has size 8, and substring(2,
                                        // 4) gives "Hi".
                                        if (canvas.output.size() > 6) {
                                            canvas.RemouteText = canvas.output.toString();
                                            canvas.RemouteText = canvas.RemouteText.substring(2, canvas.output.size() - 4); // откидываем два символа в начале и маркер в конце
                                            canvas.RemouteText = canvas.toRUS(canvas.RemouteText);
                                            canvas.TextAll.append(">");
                                            canvas.TextAll.append(canvas.RemouteText);
                                            // Scrolls the list up one line for the received
                                            // message.
                                            canvas.g_tY -= 20;
                                            canvas.g_tY2 -= 20;
                                        }
                                        canvas.output = new ByteArrayOutputStreamMy(canvas);
                                        // The notification sound plays only when the parent
                                        // reports MPEG support and no player is active;
                                        // playerUpdate releases it at end of media.
                                        if (canvas.parent.mpegOK) {
                                            // Play the message notification sound
                                            if (canvas.player == null) {
                                                try {
                                                    InputStream resourceAsStream = this.getClass().getResourceAsStream("message.mp3");
                                                    canvas.player = Manager.createPlayer(resourceAsStream, "audio/mpeg");
                                                    canvas.player.prefetch();
                                                    canvas.player.addPlayerListener(listener);
                                                    canvas.player.start();
                                                } catch (MediaException e) {
                                                    // Without the sound the text is still shown and the chat goes on
                                                    canvas.stopSound();
                                                }
                                            }
                                        }
                                    }

                                    // The remote name marks the connected state: status text
                                    // changes and the chat commands replace CommandCancel.
                                    if (canvas.output.DataIs("NAME")) {
                                        if (canvas.output.size() > 6) {
                                            canvas.RemouteName = canvas.output.toString();
                                            canvas.RemouteName = canvas.RemouteName.substring(2, canvas.output.size() - 4); // откидываем два символа в начале и маркер в конце
                                            canvas.RemouteName = canvas.toRUS(canvas.RemouteName);
                                            canvas.TopLine = "Подключение установлено";
                                            canvas.removeCommand(canvas.CommandCancel);
                                            canvas.addCommand(canvas.CommandDisconnect);
                                            canvas.addCommand(canvas.CommandREC);
                                            canvas.addCommand(canvas.CommandTEXT);
                                            canvas.addCommand(canvas.CommandFOTO);
                                            canvas.addCommand(canvas.CommandFULLSCREEN);
                                        }
                                        canvas.output = new ByteArrayOutputStreamMy(canvas);
                                    }
                                    if (canvas.output.DataIs("FOTO")) {
                                        // Decodes the picture from the bytes before the marker; an
                                        // IllegalArgumentException from bad image data reaches the
                                        // outer catch and ends the session.
                                        canvas.image = Image.createImage(canvas.output.toByteArray(), 0, canvas.output.size() - 4);
                                        canvas.output = new ByteArrayOutputStreamMy(canvas);
                                    }
                                    if (canvas.output.DataIs("PLAY")) {
                                        // A PLAY packet that arrives while a player is active is
                                        // not played; the buffer is replaced anyway.
                                        if (canvas.player == null) {
                                            try {
                                                canvas.audioInputStream = new ByteArrayInputStream(canvas.output.toByteArray());
                                                canvas.player = Manager.createPlayer(canvas.audioInputStream, canvas.AudioIn);
                                                canvas.player.prefetch();
                                                canvas.player.addPlayerListener(listener);
                                                canvas.player.start();
                                            } catch (MediaException e) {
                                                canvas.myError(e.toString());
                                                canvas.stopSound();
                                            }
                                        }
                                        canvas.output = new ByteArrayOutputStreamMy(canvas);
                                    }
                                } while (canvas.is.available() > 0);
                                canvas.repaint();
                            }
                        } else {
                            // End of stream (-1) stops the outer loop.
                            canvas.reading = false;
                        }
                    }
                }
            } catch (ConnectionNotFoundException e) {
                // Every failure shows its message and the first form; the cleanup below runs
                // afterwards as well.
                canvas.parent.ShowErrorAndFirstForm(e.toString());
            } catch (IOException e) {
                canvas.parent.ShowErrorAndFirstForm(e.toString());
            } catch (Exception e) {
                canvas.parent.ShowErrorAndFirstForm(e.toString());
            }
            try {
                canvas.sc.close();
                // sc is nulled so key handling stops acting on a closed connection.
                canvas.sc = null;
                canvas.os.close();
                canvas.is.close();
            } catch (IOException e) {
            }
            // Every session end leads back to the first form, also after the error path.
            canvas.parent.ShowFirstForm();
        }
    }

    private void runSnapshot() {
        synchronized (this) {
            // Runs the capture on its own thread so the UI thread is not blocked.
            snapshot = new Snapshot(this);
            snapshot.start();
        }
    }

    /**
     * Takes one camera picture, sends it with the FOTO marker and shows it locally.
     */
    private static class Snapshot extends Thread {

        private final Canvasl canvas;

        public Snapshot(Canvasl ar) {
            canvas = ar;
        }

        public void interrupt() {
        }

        public void run() {
            // When another player is active no picture is taken; only the repaint runs.
            if (canvas.player == null) {
                try {
                    canvas.player = Manager.createPlayer("capture://video");
                    canvas.player.realize();
                    canvas.mVideoControl = (VideoControl) canvas.player.getControl("VideoControl");
                    // Set up without showing a preview: GUI-primitive mode and not visible.
                    canvas.mVideoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    canvas.mVideoControl.setVisible(false);
                    canvas.player.prefetch();
                    // A null encoding asks for the device's default snapshot format.
                    canvas.raw = canvas.mVideoControl.getSnapshot(null);
                    if (canvas.raw != null)
                    {
                        canvas.TopLine = "Отправлено фото " + canvas.raw.length + " байт";
                        canvas.output1 = new ByteArrayOutputStreamMy(canvas);
                        canvas.output1.write(canvas.raw);
                        // Image bytes first, then the FOTO marker; sended counts both, hence the +
                        // 4.
                        canvas.os.write(canvas.output1.toByteArray());
                        canvas.os.write("FOTO".getBytes());
                        canvas.parent.sended += (canvas.raw.length + 4);
                        // Shows the sent picture locally too.
                        canvas.image = Image.createImage(canvas.raw, 0, canvas.raw.length);
                    }
                    canvas.raw = null;
                    canvas.mVideoControl = null;
                    // Releases the camera on success and on each error path.
                    canvas.stopSound();
                } catch (MediaException e) {
                    canvas.stopSound();
                    canvas.myError(e.toString());
                } catch (IOException e) {
                    canvas.stopSound();
                    canvas.myError(e.toString());
                }
            }
            // Always repaints, so the new status line or picture appears.
            canvas.repaint();
        }
    }
}
