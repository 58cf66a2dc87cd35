/*
 * Stand-in for the JSR-135 interface that MicroEmulator lacks: only the members Canvasl uses.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Unlike JSR-135, this stub has no stopRecord or reset.
 */
public interface RecordControl extends Control {

    String getContentType();

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
