package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS network behind JSR-120's "sms://" connection, used in place of the one in
 * microemu-jsr-120 (whose open() returns null). A text message sent to a number is not sent
 * anywhere: the number and the text are printed as one line on standard output,
 * "SMS to <number>: <text>". Only what SmsShareController calls does anything.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.number = name.substring("sms://".length());
        if (c.number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return c;
    }

    /**
     * The type is ignored and a text message is always returned, whereas JSR-120 builds a binary
     * one for BINARY_MESSAGE and rejects unknown types.
     */
    public Message newMessage(String type) {
        Text t = new Text();
        t.address = "sms://" + number;
        return t;
    }

    public void send(Message m) throws IOException {
        System.out.println("SMS to " + number + ": " + ((TextMessage) m).getPayloadText());
    }

    public void close() {
    }

    public Message newMessage(String type, String address) { throw new UnsupportedOperationException(); }
    public int numberOfSegments(Message m) { throw new UnsupportedOperationException(); }
    public Message receive() { throw new UnsupportedOperationException(); }
    public void setMessageListener(MessageListener l) { throw new UnsupportedOperationException(); }

    static final class Text implements TextMessage {
        String address, text;

        public String getPayloadText() { return text; }
        public void setPayloadText(String text) { this.text = text; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public Date getTimestamp() { return null; }
    }
}
