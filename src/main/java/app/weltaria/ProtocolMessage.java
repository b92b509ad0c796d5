package app.weltaria;

import de.lanlavel.AC100.BsmConnection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Subclasses set the sizes, service name and programId, then call allocateBuffers before any
 * exchange.
 */
public abstract class ProtocolMessage {

    /**
     * Whitespace padding used to fill fixed-width protocol fields.
     */
    private byte[] padding = new byte[]{
            ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
            ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
            ' ', ' ', ' ', ' ', ' ', ' ', ' '};

    /**
     * Tag handed to the connection with each request.
     */
    protected String programId;

    /**
     * Service name written into the request header.
     */
    protected String serviceName;

    /**
     * Capacity of the request buffer in bytes.
     */
    protected int requestSize;

    /**
     * Capacity of the response buffer in bytes.
     */
    protected int responseSize;

    /**
     * Capacity of the header buffer in bytes.
     */
    protected int headerSize;

    /**
     * Buffer size handed to the connection with each request.
     */
    protected int ioLimit;

    /**
     * Character encoding used for protocol strings and payloads.
     */
    protected Charset charset;

    /**
     * Buffer holding encoded key fields of the request.
     */
    protected ByteBuffer headerBuffer;

    /**
     * Buffer in which the request is built.
     */
    protected ByteBuffer requestBuffer;

    /**
     * Buffer holding the protocol response.
     */
    public ByteBuffer responseBuffer;

    /**
     * Decoded characters of the most recent response.
     */
    protected CharBuffer charBuffer;


    /**
     * Error message returned when the last call failed.
     */
    public String errorMessage;

    /**
     * cfg is ignored.
     */
    public ProtocolMessage(Options cfg) {
    }

    /**
     * Builds the request, sends it through the connection and reads the reply.
     * Returns the reply code, or 1 if the exchange itself failed.
     */
    public int exchange(int cmdByte1, int cmdByte2) {
        // The connection settings are static, so they are reset for every request.
        BsmConnection.messageType = 0;
        BsmConnection.messageSubType = 0;
        BsmConnection.bufferSize = ioLimit;
        BsmConnection.messageTag = programId;

        ((Buffer) requestBuffer).clear();
        ((Buffer) headerBuffer).clear();
        /*
         * Request Header
         */
        requestBuffer.put((byte) cmdByte1);
        requestBuffer.put((byte) cmdByte2);
        ByteBuffer serviceBuffer = charset.encode(serviceName);
        requestBuffer.put(serviceBuffer);
        // The service name is padded to 20 bytes, so record data always starts at offset 22.
        int padCount = 20 - serviceBuffer.position();
        if (padCount > 0) {
            requestBuffer.put(padding, 0, padCount);
        }
        /*
         * Commands 0x11 and 0x0D carry the full fixed-width record,
         * all others only the key fields.
         */
        if (cmdByte1 == 0x11 || cmdByte1 == 0x0D) {
            // Fixed fields are written at absolute offsets from 22 and must leave the position at
            // the record end, because the body length is taken from it.
            writeFixedFields();
        } else {
            writeHeader(cmdByte2);
        }

        /*
         * Request Data
         */
        BsmConnection.bodyLength = requestBuffer.position();
        ((Buffer) requestBuffer).flip();
        ((Buffer) responseBuffer).clear();
        try {
            BsmConnection.exchange(requestBuffer, responseBuffer);
        } catch (Exception e) {
            errorMessage = "bsm error: " + BsmConnection.errorMessage;
            // The fields keep their previous values.
            return 1;
        }
        ((Buffer) responseBuffer).flip();
        int replyCode = BsmConnection.replyCode;
        if (replyCode == 0) {
            if (BsmConnection.replyLength > 0) {
                // Fields are refreshed only on success with a non-empty reply.
                readFields();
            }
        } else {
            // On a non-zero reply code, the response body is error text.
            errorMessage = charset.decode(responseBuffer).toString();
        }
        return replyCode;
    }

    public abstract void writeHeader(int cmdByte2);

    public abstract void writeFixedFields();

    public abstract void readFields();

    /**
     * Writes a string at the given position, truncated or space-padded to the field length.
     */
    public void putString(String line, int start, int length) {
        // ISO-8859-1 encodes one byte per character, so the character count matches the bytes
        // written. For example, "AB" with length 4 writes "AB  ".
        int count = line.length();
        if (count > length) {
            line = line.substring(0, length);
        }
        ByteBuffer chunkBuffer = charset.encode(line);
        ((Buffer) requestBuffer).position(start);
        requestBuffer.put(chunkBuffer);
        while (count < length) {
            requestBuffer.put((byte) ' ');
            count++;
        }
    }

    /**
     * This also sets the charset, so exchange cannot run before this method is called.
     */
    public void allocateBuffers() {
        headerBuffer = ByteBuffer.allocate(headerSize);
        requestBuffer = ByteBuffer.allocate(requestSize);
        responseBuffer = ByteBuffer.allocate(responseSize);
        charBuffer = CharBuffer.allocate(responseSize);
        // Multi-byte numbers are little-endian in both directions.
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        requestBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        charset = Charset.forName("ISO-8859-1");
    }


    class Options {

    }

}
