/*
 * Maps one configuration record between named fields and fixed offsets in the inherited request
 * and response buffers. readFields decodes the whole response once, then slices strings out at
 * fixed char positions and reads binary numbers at fixed byte positions. writeHeader writes a key
 * chosen by opcode at the request buffer's current position. writeFixedFields writes every field
 * at its response offset plus 22. clearFields resets every field to a single space or zero,
 * leaving no field null for the write methods.
 */
package app.weltaria;

import java.nio.Buffer;

/**
 *
 * Class for message layout: configuration
 *
 * @see ProtocolMessage
 */

public class ConfigRecord extends ProtocolMessage {

    /**
     * Array of 3 char fields
     */
    public String[] slotCodes = new String[3];

    /**
     * Array of 3 short fields
     */
    public short[] levelValues = new short[3];

    /**
     * Array of 10 int fields
     */
    public int[] counterValues = new int[10];

    /**
     * Each string is a fixed-width character slot and each numeric field a binary slot; a field
     * read at response offset N is written at request offset N + 22, for example recordId at 0 and
     * 22, or counterValues[9] at 1020 and 1042.
     */
    public String activeFlag;
    public String addressLine;
    public String ackFlag;
    public String altText;
    public String archivedFlag;
    public String bodyText;
    public String briefText;
    public String calibrationCode;
    public String captionText;
    public String categoryCode;
    public String channelCode;
    public String cityName;
    public String classCode;
    public String commentText;
    public String contactName;
    public String countryCode;
    public String dateStamp;
    public String deletedFlag;
    public String detailText;
    public String districtName;
    public String emailAddress;
    public String enabledFlag;
    public String endDate;
    public String extraNotes;
    public String footerText;
    public String gainCode;
    public String groupCode;
    public String headerText;
    public String hiddenFlag;
    public String hintText;
    public String infoText;
    public String labelText;
    public String linkCode;
    public String lockedFlag;
    public String markerR;
    public String memoText;
    public String modeCode;
    public String noteText;
    public String offsetCode;
    public String userName;
    public String phoneNumber;
    public String pointCode;
    public String pollFlag;
    public String postalCode;
    public String titleTwo;
    public String rangeFlag;
    public String rateCode;
    public String recordId;
    public String sourceId;
    public String refText;
    public String regionCode;
    public String remarkText;
    public String resetFlag;
    public String scaleCode;
    public String titleThree;
    public String serviceCode;
    public String createdBy;
    public String sourceFlag;
    public String spareCode;
    public String startDate;
    public String stateName;
    public String stepCount;
    public String summaryText;
    public String syncFlag;
    public String tagText;
    public String targetCode;
    public String titleFour;
    public String titleText;
    public String trackFlag;
    public String unitCode;
    public String updateDate;
    public String changedBy;
    public String visibleFlag;
    public String webAddress;
    public String weightCode;
    public String zoneCode;
    public String levelCode;
    public int changeCount;
    public int recordCount;
    public int createdAt;
    public int changedAt;
    public short sequenceNumber;

    /**
     * Creates a new instance of this class
     */
    public ConfigRecord() {
        // Delegates with null options, so both constructors run the same size setup and buffer
        // allocation below.
        this(null);
    }

    /**
     * Creates with options
     *
     * @param options Options to apply
     */
    public ConfigRecord(ProtocolMessage.Options options) {
        super(options);

        programId = "DMSD";
        serviceName = "KS";

        // The request is the 1024-byte response layout shifted by 22: counterValues[9] sits at
        // 1042 and ends at 1046, while its response copy at 1020 ends exactly at responseSize
        // 1024.
        requestSize  = 1046;
        responseSize = 1024;
        headerSize   = 150;
        ioLimit      = 1024;

        // Called only after every size above is assigned, so anything it derives from these fields
        // sees this record's values.
        allocateBuffers();
    }

    /**
     * Method to read fields
     */
    @Override
    public void readFields() {
        ((Buffer) charBuffer).clear();
        // Decoding starts at responseBuffer's current position, so the char offsets below assume
        // that position is 0; string slices index the decoded char array, which lines up with the
        // byte offsets of the numeric reads only while each byte decodes to exactly one char.
        charBuffer = charset.decode(responseBuffer);

        // Each slice takes a start and a count, for example recordId is chars 0 to 7 and sourceId
        // chars 8 to 27; padding is kept as received because nothing is trimmed.
        recordId = String.copyValueOf(charBuffer.array(), 0, 8);
        sourceId = String.copyValueOf(charBuffer.array(), 8, 20);
        // Numeric fields use absolute gets, which ignore the position that decode moved and read
        // in the buffer's byte order; recordCount takes bytes 28 to 31.
        recordCount = responseBuffer.getInt(28);
        changedAt = responseBuffer.getInt(32);
        createdAt = responseBuffer.getInt(36);
        createdBy = String.copyValueOf(charBuffer.array(), 40, 4);
        targetCode = String.copyValueOf(charBuffer.array(), 44, 4);
        changeCount = responseBuffer.getInt(48);
        titleTwo = String.copyValueOf(charBuffer.array(), 52, 30);
        titleThree = String.copyValueOf(charBuffer.array(), 82, 30);
        titleFour = String.copyValueOf(charBuffer.array(), 112, 30);
        regionCode = String.copyValueOf(charBuffer.array(), 142, 3);
        zoneCode = String.copyValueOf(charBuffer.array(), 145, 5);
        titleText = String.copyValueOf(charBuffer.array(), 150, 30);
        dateStamp = String.copyValueOf(charBuffer.array(), 180, 8);
        commentText = String.copyValueOf(charBuffer.array(), 188, 30);
        addressLine = String.copyValueOf(charBuffer.array(), 218, 30);
        contactName = String.copyValueOf(charBuffer.array(), 248, 30);
        phoneNumber = String.copyValueOf(charBuffer.array(), 278, 30);
        emailAddress = String.copyValueOf(charBuffer.array(), 308, 30);
        webAddress = String.copyValueOf(charBuffer.array(), 338, 30);
        countryCode = String.copyValueOf(charBuffer.array(), 368, 3);
        stateName = String.copyValueOf(charBuffer.array(), 371, 30);
        enabledFlag = String.copyValueOf(charBuffer.array(), 401, 1);
        visibleFlag = String.copyValueOf(charBuffer.array(), 402, 1);
        lockedFlag = String.copyValueOf(charBuffer.array(), 403, 1);
        activeFlag = String.copyValueOf(charBuffer.array(), 404, 1);
        archivedFlag = String.copyValueOf(charBuffer.array(), 405, 1);
        deletedFlag = String.copyValueOf(charBuffer.array(), 406, 1);
        hiddenFlag = String.copyValueOf(charBuffer.array(), 407, 1);
        markerR = String.copyValueOf(charBuffer.array(), 408, 1);
        // Chars 409 and 410, after markerR, are not read into any field.
        extraNotes = String.copyValueOf(charBuffer.array(), 411, 20);
        // A two-byte short at 431 and 432, so categoryCode follows at 433.
        sequenceNumber = responseBuffer.getShort(431);
        categoryCode = String.copyValueOf(charBuffer.array(), 433, 1);
        groupCode = String.copyValueOf(charBuffer.array(), 434, 8);
        userName = String.copyValueOf(charBuffer.array(), 442, 20);
        postalCode = String.copyValueOf(charBuffer.array(), 462, 5);
        cityName = String.copyValueOf(charBuffer.array(), 463, 8);
        districtName = String.copyValueOf(charBuffer.array(), 471, 8);
        unitCode = String.copyValueOf(charBuffer.array(), 479, 1);
        levelCode = String.copyValueOf(charBuffer.array(), 480, 1);
        classCode = String.copyValueOf(charBuffer.array(), 481, 1);
        memoText = String.copyValueOf(charBuffer.array(), 482, 70);
        briefText = String.copyValueOf(charBuffer.array(), 552, 27);
        channelCode = String.copyValueOf(charBuffer.array(), 579, 3);
        serviceCode = String.copyValueOf(charBuffer.array(), 582, 8);
        modeCode = String.copyValueOf(charBuffer.array(), 590, 1);
        rateCode = String.copyValueOf(charBuffer.array(), 591, 5);
        pointCode = String.copyValueOf(charBuffer.array(), 596, 2);
        linkCode = String.copyValueOf(charBuffer.array(), 598, 2);
        stepCount = String.copyValueOf(charBuffer.array(), 600, 4);
        weightCode = String.copyValueOf(charBuffer.array(), 604, 5);
        startDate = String.copyValueOf(charBuffer.array(), 609, 8);
        endDate = String.copyValueOf(charBuffer.array(), 617, 8);
        updateDate = String.copyValueOf(charBuffer.array(), 625, 8);
        changedBy = String.copyValueOf(charBuffer.array(), 633, 6);
        syncFlag = String.copyValueOf(charBuffer.array(), 639, 1);
        trackFlag = String.copyValueOf(charBuffer.array(), 640, 1);
        ackFlag = String.copyValueOf(charBuffer.array(), 641, 1);
        pollFlag = String.copyValueOf(charBuffer.array(), 642, 1);
        resetFlag = String.copyValueOf(charBuffer.array(), 643, 1);
        spareCode = String.copyValueOf(charBuffer.array(), 644, 10);
        // The three slot codes are adjacent three-char fields at 654, 657 and 660.
        slotCodes[0] = String.copyValueOf(charBuffer.array(), 654, 3);
        slotCodes[1] = String.copyValueOf(charBuffer.array(), 657, 3);
        slotCodes[2] = String.copyValueOf(charBuffer.array(), 660, 3);
        gainCode = String.copyValueOf(charBuffer.array(), 663, 3);
        rangeFlag = String.copyValueOf(charBuffer.array(), 666, 1);
        sourceFlag = String.copyValueOf(charBuffer.array(), 667, 1);
        calibrationCode = String.copyValueOf(charBuffer.array(), 668, 8);
        offsetCode = String.copyValueOf(charBuffer.array(), 676, 8);
        scaleCode = String.copyValueOf(charBuffer.array(), 684, 8);
        // Chars 692 to 725, after scaleCode ends, are not read into any field.
        detailText = String.copyValueOf(charBuffer.array(), 726, 8);
        summaryText = String.copyValueOf(charBuffer.array(), 734, 8);
        remarkText = String.copyValueOf(charBuffer.array(), 742, 8);
        infoText = String.copyValueOf(charBuffer.array(), 750, 8);
        noteText = String.copyValueOf(charBuffer.array(), 758, 8);
        altText = String.copyValueOf(charBuffer.array(), 766, 8);
        refText = String.copyValueOf(charBuffer.array(), 774, 8);
        // Chars 782 to 797, after refText ends, are skipped before bodyText.
        bodyText = String.copyValueOf(charBuffer.array(), 798, 70);
        tagText = String.copyValueOf(charBuffer.array(), 868, 8);
        labelText = String.copyValueOf(charBuffer.array(), 876, 10);
        captionText = String.copyValueOf(charBuffer.array(), 886, 30);
        hintText = String.copyValueOf(charBuffer.array(), 916, 8);
        footerText = String.copyValueOf(charBuffer.array(), 924, 54);
        headerText = String.copyValueOf(charBuffer.array(), 924, 8);
        // Shorts step by 2 from 978 and ints by 4 from 984, so counterValues[9] at 1020 reads the
        // last four bytes of the 1024-byte response.
        levelValues[0] = responseBuffer.getShort(978);
        levelValues[1] = responseBuffer.getShort(980);
        levelValues[2] = responseBuffer.getShort(982);
        counterValues[0] = responseBuffer.getInt(984);
        counterValues[1] = responseBuffer.getInt(988);
        counterValues[2] = responseBuffer.getInt(992);
        counterValues[3] = responseBuffer.getInt(996);
        counterValues[4] = responseBuffer.getInt(1000);
        counterValues[5] = responseBuffer.getInt(1004);
        counterValues[6] = responseBuffer.getInt(1008);
        counterValues[7] = responseBuffer.getInt(1012);
        counterValues[8] = responseBuffer.getInt(1016);
        counterValues[9] = responseBuffer.getInt(1020);
    }

    /**
     * Method to send header
     *
     * @param opcode Operation code
     */
    @Override
    public void writeHeader(int opcode) {
        // The header key depends on the opcode. Opcode 2 uses sourceId, opcode 3 uses
        // titleTwo followed by recordId, and every other opcode uses recordId.
        switch (opcode) {
            case 2:
                headerBuffer = charset.encode(sourceId);
                break;
            case 3:
                // Concatenation puts titleTwo first, so its full width, 30 chars when it came from
                // a response, precedes recordId; a null field would enter the key as the text
                // null.
                headerBuffer = charset.encode(titleTwo + recordId);
                break;
            default:
                headerBuffer = charset.encode(recordId);
        }

        // The relative put copies the encoded key at requestBuffer's current position and advances
        // it by the encoded length, which depends on field contents: for example an 8-char
        // recordId from a response gives 8 chars, and opcode 3 gives 30 plus 8.
        requestBuffer.put(headerBuffer);
    }

    /**
     * Method to send fixed length fields
     */
    @Override
    public void writeFixedFields() {
        // No call here targets bytes 0 to 21; each field goes at its response offset plus 22, for
        // example recordId 0 to 22 and sourceId 8 to 30.
        putString(recordId, 22, 8);
        putString(sourceId, 30, 20);
        // Numeric puts are absolute and leave the position unchanged; each int takes four bytes,
        // so recordCount fills 50 to 53 and changedAt starts at 54.
        requestBuffer.putInt(50, recordCount);
        requestBuffer.putInt(54, changedAt);
        requestBuffer.putInt(58, createdAt);
        putString(createdBy, 62, 4);
        putString(targetCode, 66, 4);
        requestBuffer.putInt(70, changeCount);
        putString(titleTwo, 74, 30);
        putString(titleThree, 104, 30);
        putString(titleFour, 134, 30);
        putString(regionCode, 164, 3);
        putString(zoneCode, 167, 5);
        putString(titleText, 172, 30);
        putString(dateStamp, 202, 8);
        putString(commentText, 210, 30);
        putString(addressLine, 240, 30);
        putString(contactName, 270, 30);
        putString(phoneNumber, 300, 30);
        putString(emailAddress, 330, 30);
        putString(webAddress, 360, 30);
        putString(countryCode, 390, 3);
        putString(stateName, 393, 30);
        putString(enabledFlag, 423, 1);
        putString(visibleFlag, 424, 1);
        putString(lockedFlag, 425, 1);
        putString(activeFlag, 426, 1);
        putString(archivedFlag, 427, 1);
        putString(deletedFlag, 428, 1);
        putString(hiddenFlag, 429, 1);
        putString(markerR, 430, 1);
        putString(extraNotes, 433, 20);
        // sequenceNumber takes bytes 453 and 454, its response slot 431 plus 22, so categoryCode
        // follows at 455.
        requestBuffer.putShort(453, sequenceNumber);
        putString(categoryCode, 455, 1);
        putString(groupCode, 456, 8);
        putString(userName, 464, 20);
        putString(postalCode, 484, 5);
        putString(cityName, 485, 8);
        putString(districtName, 493, 8);
        putString(unitCode, 501, 1);
        putString(levelCode, 502, 1);
        putString(classCode, 503, 1);
        putString(memoText, 504, 70);
        putString(briefText, 574, 27);
        putString(channelCode, 601, 3);
        putString(serviceCode, 604, 8);
        putString(modeCode, 612, 1);
        putString(rateCode, 613, 5);
        putString(pointCode, 618, 2);
        putString(linkCode, 620, 2);
        putString(stepCount, 622, 4);
        putString(weightCode, 626, 5);
        putString(startDate, 631, 8);
        putString(endDate, 639, 8);
        putString(updateDate, 647, 8);
        putString(changedBy, 655, 6);
        putString(syncFlag, 661, 1);
        putString(trackFlag, 662, 1);
        putString(ackFlag, 663, 1);
        putString(pollFlag, 664, 1);
        putString(resetFlag, 665, 1);
        putString(spareCode, 666, 10);
        putString(slotCodes[0], 676, 3);
        putString(slotCodes[1], 679, 3);
        putString(slotCodes[2], 682, 3);
        putString(gainCode, 685, 3);
        putString(rangeFlag, 688, 1);
        putString(sourceFlag, 689, 1);
        putString(calibrationCode, 690, 8);
        putString(offsetCode, 698, 8);
        putString(scaleCode, 706, 8);
        putString(detailText, 748, 8);
        putString(summaryText, 756, 8);
        putString(remarkText, 764, 8);
        putString(infoText, 772, 8);
        putString(noteText, 780, 8);
        putString(altText, 788, 8);
        putString(refText, 796, 8);
        putString(bodyText, 820, 70);
        putString(tagText, 890, 8);
        putString(labelText, 898, 10);
        putString(captionText, 908, 30);
        putString(hintText, 938, 8);
        putString(footerText, 946, 54);
        putString(headerText, 946, 8);
        // levelValues fill 1000 to 1005, then ten ints run from 1006 to 1045, ending exactly at
        // requestSize 1046, where the following position call leaves the buffer.
        requestBuffer.putShort(1000, levelValues[0]);
        requestBuffer.putShort(1002, levelValues[1]);
        requestBuffer.putShort(1004, levelValues[2]);
        requestBuffer.putInt(1006, counterValues[0]);
        requestBuffer.putInt(1010, counterValues[1]);
        requestBuffer.putInt(1014, counterValues[2]);
        requestBuffer.putInt(1018, counterValues[3]);
        requestBuffer.putInt(1022, counterValues[4]);
        requestBuffer.putInt(1026, counterValues[5]);
        requestBuffer.putInt(1030, counterValues[6]);
        requestBuffer.putInt(1034, counterValues[7]);
        requestBuffer.putInt(1038, counterValues[8]);
        requestBuffer.putInt(1042, counterValues[9]);
        ((Buffer) requestBuffer).position(1046);
    }

    /**
     * Clears fields
     */
    public void clearFields() {
        // Strings become a single space and numbers zero, so no field is null when the write
        // methods run; for example writeHeader(3) right after clearing encodes two spaces.
        recordId = " ";
        sourceId = " ";
        recordCount = 0;
        changedAt = 0;
        createdAt = 0;
        createdBy = " ";
        targetCode = " ";
        changeCount = 0;
        titleTwo = " ";
        titleThree = " ";
        titleFour = " ";
        regionCode = " ";
        zoneCode = " ";
        titleText = " ";
        dateStamp = " ";
        commentText = " ";
        addressLine = " ";
        contactName = " ";
        phoneNumber = " ";
        emailAddress = " ";
        webAddress = " ";
        countryCode = " ";
        stateName = " ";
        enabledFlag = " ";
        visibleFlag = " ";
        lockedFlag = " ";
        activeFlag = " ";
        archivedFlag = " ";
        deletedFlag = " ";
        hiddenFlag = " ";
        markerR = " ";
        extraNotes = " ";
        sequenceNumber = 0;
        categoryCode = " ";
        groupCode = " ";
        userName = " ";
        postalCode = " ";
        cityName = " ";
        districtName = " ";
        unitCode = " ";
        levelCode = " ";
        classCode = " ";
        memoText = " ";
        briefText = " ";
        channelCode = " ";
        serviceCode = " ";
        modeCode = " ";
        rateCode = " ";
        pointCode = " ";
        linkCode = " ";
        stepCount = " ";
        weightCode = " ";
        startDate = " ";
        endDate = " ";
        updateDate = " ";
        changedBy = " ";
        syncFlag = " ";
        trackFlag = " ";
        ackFlag = " ";
        pollFlag = " ";
        resetFlag = " ";
        spareCode = " ";
        // Array elements are reset in place, so the same slotCodes, levelValues and counterValues
        // arrays stay in use.
        slotCodes[0] = " ";
        slotCodes[1] = " ";
        slotCodes[2] = " ";
        gainCode = " ";
        rangeFlag = " ";
        sourceFlag = " ";
        calibrationCode = " ";
        offsetCode = " ";
        scaleCode = " ";
        detailText = " ";
        summaryText = " ";
        remarkText = " ";
        infoText = " ";
        noteText = " ";
        altText = " ";
        refText = " ";
        bodyText = " ";
        tagText = " ";
        labelText = " ";
        captionText = " ";
        hintText = " ";
        footerText = " ";
        headerText = " ";
        levelValues[0] = 0;
        levelValues[1] = 0;
        levelValues[2] = 0;
        counterValues[0] = 0;
        counterValues[1] = 0;
        counterValues[2] = 0;
        counterValues[3] = 0;
        counterValues[4] = 0;
        counterValues[5] = 0;
        counterValues[6] = 0;
        counterValues[7] = 0;
        counterValues[8] = 0;
        counterValues[9] = 0;
    }
}
