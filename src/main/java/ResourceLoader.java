import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase's paid text messages through the phone's messaging API. The resource it is
 * given is plain UTF-8 text: the operator's number on the first line, then one line of text for
 * each step.
 */
public class ResourceLoader {

    /**
     * Index 0 is the number, and load(step) sends the line at index step.
     */
    private final Vector lines = new Vector();

    public ResourceLoader(ZWFRZMIDlet midlet, String resource) {
        try {
            InputStream stream = midlet.getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int value = stream.read(); value != -1; value = stream.read()) {
                bytes.write(value);
            }
            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Only text followed by '\n' becomes a line, so a last line with no newline is
            // dropped. trim() also strips the '\r' of CRLF line ends.
            for (int start = 0, end = text.indexOf('\n'); end != -1; start = end + 1, end = text.indexOf('\n', start)) {
                this.lines.addElement(text.substring(start, end).trim());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends step's message and returns whether it went out. The caller waits for the answer
     * (blocking is always true), so the message is sent on the calling thread.
     */
    public boolean load(int step, boolean blocking) {
        MessageConnection connection = null;
        try {
            // If reading failed, lines is empty, so elementAt(0) throws here and the catch turns
            // that into false.
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(this.lines.elementAt(0)).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText((String) this.lines.elementAt(step));
            connection.send(message);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
