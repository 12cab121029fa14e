import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase's paid text messages through the phone's messaging API. The resource it is
 * given is plain UTF-8 text: the operator's number on the first line, then one line of text for
 * each step.
 */
public class ResourceLoader {

    private String[] lines;

    public ResourceLoader(ZWFRZMIDlet midlet, String resource) {
        try {
            InputStream stream = midlet.getClass().getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int value = stream.read(); value != -1; value = stream.read()) {
                bytes.write(value);
            }
            stream.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int count = 0;
            for (int idx = text.indexOf('\n'); idx != -1; idx = text.indexOf('\n', idx + 1)) {
                ++count;
            }
            this.lines = new String[count];
            int start = 0;
            for (int idx = 0; idx < count; ++idx) {
                int end = text.indexOf('\n', start);
                this.lines[idx] = text.substring(start, end).trim();
                start = end + 1;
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
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(this.lines[0]).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.lines[step]);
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
