/*
 * Runs the MIDlet's screens and hands the chat to a Canvasl. The constructor wires the first form
 * and the outgoing-text box to commandAction. startApp then fetches the Display, which every
 * screen method needs, records in mpegOK whether MP3 playback is listed, and shows the form.
 * Connect builds a fresh Canvasl and gives it the address, name and audio type before starting its
 * socket thread. Send copies the box's text into the canvas's TextOut buffer before calling its
 * SendText.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first form asks for the chat server and the user's name, then the chat runs on
 * Canvasl.
 */
public class MediaBaby extends MIDlet implements CommandListener {

    /**
     * Set by the constructor, so getMIDlet returns null until the MIDlet has been constructed.
     */
    private static MediaBaby midlet;
    private Display display;
    private Canvasl canvas;

    /**
     * Connect and Send share type and priority, so commandAction tells every command apart by
     * identity, not by label or type.
     */
    private Command CommandConnect = new Command("Подключить", Command.OK, 1);
    private Command CommandExit = new Command("Выход", Command.EXIT, 1);
    private Command CommandSend = new Command("Отправить", Command.OK, 1);
    private Command CommandBack = new Command("Отмена", Command.BACK, 1);
    private TextField ServerField = new TextField("Сервер (адрес:порт)", "", 64, TextField.ANY);
    private TextField NameField = new TextField("Ваше имя", "", 32, TextField.ANY);
    private Form FirstForm = new Form("MediaBaby");
    private TextBox TextBoxOut = new TextBox("Текстовое сообщение", "", 256, TextField.ANY);

    /**
     * These public counters are updated by code outside this class, and the chat tests read them
     * as byte counts.
     */
    public int Recived = 0;
    public int sended = 0;
    public String MyName = "";
    public boolean mpegOK = false;

    public MediaBaby() {
        midlet = this;
        FirstForm.append(ServerField);
        FirstForm.append(NameField);
        FirstForm.addCommand(CommandConnect);
        FirstForm.addCommand(CommandExit);
        FirstForm.setCommandListener(this);
        TextBoxOut.addCommand(CommandSend);
        TextBoxOut.addCommand(CommandBack);
        TextBoxOut.setCommandListener(this);
    }

    public static MediaBaby getMIDlet() {
        return midlet;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // Без проигрывателя mp3 звук о новом сообщении не играет
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/mpeg")) {
                mpegOK = true;
            }
        }
        ShowFirstForm();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        appExit();
    }

    public void appExit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void ShowFirstForm() {
        display.setCurrent(FirstForm);
    }

    public void ShowErrorAndFirstForm(String message) {
        final Alert alert = new Alert("Ошибка", message, null, AlertType.ERROR);
        // FOREVER keeps the alert up until it is dismissed, and the display then moves to
        // FirstForm.
        alert.setTimeout(Alert.FOREVER);
        // Through the display's queue, behind the chat screen that is shown before its socket
        // thread starts; set at once, the alert would be covered by it.
        display.callSerially(new Runnable() {

            public void run() {
                display.setCurrent(alert, FirstForm);
            }
        });
    }

    public void SendText() {
        // Cleared on each call, so a message cancelled with Back is not offered again.
        TextBoxOut.setString("");
        display.setCurrent(TextBoxOut);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CommandConnect) {
            MyName = NameField.getString();
            // The socket thread reads the address and the name, so both are set before it starts.
            canvas = new Canvasl(this);
            canvas.PhoneServer = ServerField.getString();
            canvas.MyName = MyName;
            // Fixed to WAV here, and mpegOK plays no part in it.
            canvas.AudioIn = "audio/x-wav";
            display.setCurrent(canvas);
            canvas.startSocketLine();
        }
        if (c == CommandExit) {
            appExit();
        }
        // Send and Back both use the canvas made by the last Connect.
        if (c == CommandSend) {
            // Emptied first so the canvas's buffer holds only this message, not the last one sent.
            canvas.TextOut.setLength(0);
            canvas.TextOut.append(TextBoxOut.getString());
            canvas.SendText();
            display.setCurrent(canvas);
        }
        if (c == CommandBack) {
            display.setCurrent(canvas);
        }
    }
}
