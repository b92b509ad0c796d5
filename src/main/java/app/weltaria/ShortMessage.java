/*
 * Handles messages for service "AMO", whose 32-byte record holds code (12 chars), number (12) and
 * date text (8). readFields takes these from reply offsets 0, 12 and 24. writeFixedFields writes
 * them at 22, 34 and 46, after the 22-byte header from exchange, while writeHeader sends code and
 * number unpadded.
 */
package app.weltaria;

import java.nio.Buffer;

public class ShortMessage extends ProtocolMessage {

    /**
     * Record fields, filled from responses and written into requests.
     */
    public String code;
    public String number;
    public String dateText;

    public ShortMessage() {
        this(null);
    }

    public ShortMessage(Options cfg) {
        super(cfg);
        programId = "DMSD";
        serviceName = "AMO";
        requestSize = 54;
        responseSize = 256;
        headerSize = 150;
        ioLimit = 32;
        allocateBuffers();
    }

    @Override
    public void readFields() {
        ((Buffer) charBuffer).clear();
        charBuffer = charset.decode(responseBuffer);
        code = String.copyValueOf(charBuffer.array(), 0, 12);
        number = String.copyValueOf(charBuffer.array(), 12, 12);
        dateText = String.copyValueOf(charBuffer.array(), 24, 8);
    }

    @Override
    public void writeHeader(int cmdByte2) {
        // The two fields are joined without padding, so a short code shifts where number starts.
        headerBuffer = charset.encode(code + number);
        requestBuffer.put(headerBuffer);
    }

    @Override
    public void writeFixedFields() {
        putString(code,22, 12);
        putString(number, 34, 12);
        putString(dateText, 46, 8);
        ((Buffer) requestBuffer).position(54);
    }
}
