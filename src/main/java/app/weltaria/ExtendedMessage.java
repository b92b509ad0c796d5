/*
 * Handles messages for service "AME", which carry a 768-byte record of text and little-endian
 * binary fields. readFields decodes a reply starting at offset 0. writeFixedFields writes the same
 * layout 22 bytes later, after the command bytes and padded service name that exchange puts first,
 * while writeHeader sends only serial, counter and flags. Replies are decoded with ISO-8859-1, one
 * char per byte, so character and byte offsets match.
 */
package app.weltaria;

import java.nio.Buffer;

public class ExtendedMessage extends ProtocolMessage {

    /**
     * Record fields, filled from responses and written into requests.
     */
    public String serial;
    public int counter;
    public short flags;
    public String ownerName;
    public String dateText;
    public String senderName;
    public String kind;
    public String notes;
    public short payloadLength;
    public String payload;

    public ExtendedMessage() {
        this(null);
    }

    /**
     * A request is a 22-byte header plus a 768-byte record, 790 in total.
     */
    public ExtendedMessage(Options cfg) {
        super(cfg);
        programId = "DMSD";
        serviceName = "AME";
        requestSize = 790;
        responseSize = 768;
        headerSize = 150;
        ioLimit = 768;
        allocateBuffers();
    }

    @Override
    public void readFields() {
        ((Buffer) charBuffer).clear();
        charBuffer = charset.decode(responseBuffer);
        serial = String.copyValueOf(charBuffer.array(), 0, 12);
        // counter and flags are binary, so they are read by absolute little-endian gets on the
        // byte buffer, and the decoded characters at offsets 12 to 17 are skipped.
        counter = responseBuffer.getInt(12);
        flags = responseBuffer.getShort(16);
        ownerName = String.copyValueOf(charBuffer.array(), 18, 40);
        dateText = String.copyValueOf(charBuffer.array(), 58, 12);
        senderName = String.copyValueOf(charBuffer.array(), 70, 40);
        kind = String.copyValueOf(charBuffer.array(), 110, 1);
        notes = String.copyValueOf(charBuffer.array(), 111, 143);
        payloadLength = responseBuffer.getShort(254);
        payload = String.copyValueOf(charBuffer.array(), 256, 512);
    }

    @Override
    public void writeHeader(int cmdByte2) {
        // The serial is encoded without padding, so its encoded length decides where counter and
        // flags land.
        headerBuffer = charset.encode(serial);
        requestBuffer.put(headerBuffer);
        requestBuffer.putInt(counter);
        requestBuffer.putShort(flags);
    }

    @Override
    public void writeFixedFields() {
        // Each request offset is the response offset plus 22; for example, ownerName at 18 in a
        // reply is written at 40.
        putString(serial, 22, 12);
        requestBuffer.putInt(34,counter);
        requestBuffer.putShort(38, flags);
        putString(ownerName, 40, 40);
        putString(dateText, 80, 12);
        putString(senderName, 92, 40);
        putString(kind, 132, 1);
        putString(notes, 133, 143);
        requestBuffer.putShort(276,payloadLength);
        putString(payload, 278, 512);
        ((Buffer) requestBuffer).position(790);
    }
}
