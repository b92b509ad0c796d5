package app.weltaria;

import java.nio.Buffer;

/**
 *
 * Class for message layout: parameter
 *
 * @see ProtocolMessage
 */

public class ParameterRecord extends ProtocolMessage {

    /**
     * The layout works as in ConfigRecord. A field read at response offset N is written at request
     * offset N + 22. For example, personnelNumber is read at 0 and written at 22.
     */
    public String personnelNumber;
    public String noteText;
    public double altitude;
    public double latitude;
    public double longitude;
    public float headingValue;
    public float speed;
    public float rollValue;
    public float accuracy;
    public float distance;
    public int fixMinutes;
    public short maxValue;
    public short fixMillis;

    /**
     * Creates a new instance of this class
     */
    public ParameterRecord() {
        this(null);
    }

    /**
     * Creates with options
     *
     * @param options Options to apply
     */
    public ParameterRecord(ProtocolMessage.Options options) {
        super(options);

        programId = "DMSD";
        serviceName = "PR";

        // 102 is 22 bytes before the fields plus 80 bytes of fields. ioLimit 80 is where the last
        // response field ends. responseSize of 256 leaves room beyond it.
        requestSize  = 102;
        responseSize = 256;
        headerSize   = 150;
        ioLimit      = 80;

        allocateBuffers();
    }

    /**
     * Method to read fields
     */
    @Override
    public void readFields() {
        ((Buffer) charBuffer).clear();
        // Decoding advances the position of responseBuffer. The binary reads below use absolute
        // offsets, so they are unaffected.
        charBuffer = charset.decode(responseBuffer);

        personnelNumber = String.copyValueOf(charBuffer.array(), 0, 12);
        // Offsets 12 to 63 hold binary numbers: an int, two shorts, a float, three doubles and
        // four floats, packed with no gaps.
        fixMinutes = responseBuffer.getInt(12);
        fixMillis = responseBuffer.getShort(16);
        maxValue = responseBuffer.getShort(18);
        accuracy = responseBuffer.getFloat(20);
        latitude = responseBuffer.getDouble(24);
        longitude = responseBuffer.getDouble(32);
        altitude = responseBuffer.getDouble(40);
        distance = responseBuffer.getFloat(48);
        headingValue = responseBuffer.getFloat(52);
        speed = responseBuffer.getFloat(56);
        rollValue = responseBuffer.getFloat(60);
        // Char offsets equal byte offsets only if each byte decodes to one char. noteText ends at
        // 64 + 16 = 80.
        noteText = String.copyValueOf(charBuffer.array(), 64, 16);
    }

    /**
     * Method to send header
     *
     * @param opcode Operation code
     */
    @Override
    public void writeHeader(int opcode) {
        headerBuffer = charset.encode(String.format("%-12.12s", personnelNumber));

        // These relative puts advance the position in order: the personnel number blank-padded or
        // cut to its 12 bytes, then 4 bytes of fixMinutes, then 2 bytes of fixMillis.
        requestBuffer.put(headerBuffer);
        requestBuffer.putInt(fixMinutes);
        requestBuffer.putShort(fixMillis);
    }

    /**
     * Method to send fixed length fields
     */
    @Override
    public void writeFixedFields() {
        // Absolute puts leave the position unchanged. For example, fixMinutes read at 12 is written
        // at 34.
        putString(personnelNumber, 22, 12);
        requestBuffer.putInt(34, fixMinutes);
        requestBuffer.putShort(38, fixMillis);
        requestBuffer.putShort(40, maxValue);
        requestBuffer.putFloat(42, accuracy);
        requestBuffer.putDouble(46, latitude);
        requestBuffer.putDouble(54, longitude);
        requestBuffer.putDouble(62, altitude);
        requestBuffer.putFloat(70, distance);
        requestBuffer.putFloat(74, headingValue);
        requestBuffer.putFloat(78, speed);
        requestBuffer.putFloat(82, rollValue);
        // noteText ends at 86 + 16 = 102, which equals requestSize.
        putString(noteText, 86, 16);
        ((Buffer) requestBuffer).position(102);
    }
}
