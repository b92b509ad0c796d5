/*
 * Maps one fixed-layout record between public fields and the request and response buffers
 * inherited from ProtocolMessage. readFields fills the fields from a 1152-byte response, and
 * writeHeader plus writeFixedFields build a 1174-byte request from the same fields. Text fields
 * travel as fixed-width character runs, and numeric fields travel as binary ints, shorts and
 * single bytes at fixed offsets. writeHeader appends its key with a relative put, while
 * writeFixedFields uses absolute puts and then sets the position to 1174, so a key written after
 * writeFixedFields would land beyond the record's end. clearRecord resets the fields between uses.
 */
package app.weltaria;

import java.nio.Buffer;

public class RecordFrame
    extends ProtocolMessage
{
    /**
     * Ten characters at response offset 0. Besides its own slot, it is the whole default header
     * key and the last part of header keys 4, 5, 6, 7 and 9.
     */
    public String recordType;
    
    public String subCode;
    
    /**
     * Twenty characters at response offset 12, used in header keys 2, 4, 6, 7 and 8.
     */
    public String orderNumber;
    
    public String receiverId;
    
    public String sequenceNo;
    
    /**
     * timeStamp, dateCode, timeCode and status together form header key 3, which is 10 + 6 + 8 + 4
     * = 28 characters when each holds its full read width.
     */
    public String timeStamp;
    
    public String dateCode;
    
    public String timeCode;
    
    public String status;
    
    public String titleOne;
    
    public String place;
    
    public String work;
    
    public String titleFour;
    
    public String codeA;
    
    public String codeB;
    
    public String customer;
    
    public String ownerOne;
    
    public String ownerTwo;
    
    public String ownerThree;
    
    public String ownerFour;
    
    /**
     * Eight characters at response offset 408. It leads header key 4 and is appended second to
     * last in key 5.
     */
    public String startDate;
    
    public String endDate;
    
    public String phoneNumber;
    
    public String postCode;
    
    public String extCode;
    
    public String zipCode;
    
    public String accountNo;
    
    public String referenceNo;
    
    public String kind;
    
    public String flagQ;
    
    public String flagR;
    
    public String codeS;
    
    public String codeT;
    
    public String codeU;
    
    public String detailBlock;
    
    public String nameField;
    
    public String dateField;
    
    public String flagY;
    
    public String flagZ;
    
    public String flagA;
    
    public String flagB;
    
    public String flagC;
    
    public String flagD;
    
    public String flagE;
    
    public String flagF;
    
    public String flagG;
    
    public String flagH;
    
    /**
     * Binary int, read with getInt rather than decoded as text. The four amount fields take
     * response bytes 576 to 591.
     */
    public int amountOne;
    
    public int amountTwo;
    
    public int amountThree;
    
    public int amountFour;
    
    /**
     * labelM and labelN, with recordType, make up header key 9. labelM also appears in key 5.
     */
    public String labelM;
    
    public String labelN;
    
    public String flagO;
    
    public String codeP;
    
    public int countQ;
    
    public int countR;
    
    public int countS;
    
    public String codeT0;
    
    public String codeU0;
    
    public String codeV0;
    
    public int sizeW;
    
    public int sizeX;
    
    public int sizeY;
    
    public int sizeZ;
    
    public int valueA;
    
    public int valueB;
    
    public int valueC;
    
    public int valueD;
    
    public int valueE;
    
    /**
     * The six code shorts take two bytes each, from response byte 668 up to 679.
     */
    public short codeF;
    
    public short codeG;
    
    public short codeH;
    
    public short codeI;
    
    public short codeJ;
    
    public short codeK;
    
    /**
     * A raw signed byte, not a character: response byte 680, and flagM is at 681.
     */
    public byte flagL;
    
    public byte flagM;
    
    public short codeN;
    
    public int valueO;
    
    public int valueP;
    
    public int valueQ;
    
    public int valueR;
    
    public int valueS;
    
    public String textT0;
    
    public int valueU;
    
    public int valueV;
    
    public String textW0;
    
    public String textX0;
    
    public String textY0;
    
    public String textZ0;
    
    public String textA;
    
    public String textB;
    
    public String textC;
    
    public String textD;
    
    public String textE;
    
    public String textF;
    
    public String textG;
    
    public byte flagH1;
    
    public byte flagI1;
    
    public String textJ1;
    
    public int valueK1;
    
    public int valueL1;
    
    public int valueM1;
    
    public int valueN1;
    
    /**
     * Always of length eight from the constructor. readFields, writeFixedFields and clearRecord
     * index 0 to 7 directly, so a shorter array put here makes them throw
     * ArrayIndexOutOfBoundsException.
     */
    public int slots[];
    
    public short codeP1;
    
    public short codeQ1;
    
    public int valueR1;
    
    public int valueS1;
    
    public int valueT1;
    
    public String textU1;
    
    public String textV1;
    
    public String textW1;
    
    public int valueX1;
    
    public int valueY1;
    
    public String textZ1;
    
    public String textA1;
    
    public String textB1;
    
    public String textC1;
    
    /**
     * createdBy and changedBy are four characters each at 1136 and 1140. createdAt and changedAt
     * follow as ints at 1144 and 1148, ending the response at exactly 1152.
     */
    public String createdBy;
    
    public String changedBy;
    
    public int createdAt;
    
    public int changedAt;
    
    /**
     * Delegates with null options, so both constructors set the same identifiers, sizes and slots
     * array.
     */
    public RecordFrame() {
        this(null);
    }
    
    public RecordFrame( final ProtocolMessage.Options t )
    {
        super(t);
        
        // Created before any read or clear, because readFields and clearRecord assign slots[0] to
        // slots[7] without allocating the array.
        this.slots = new int[8];
        
        programId = "DMSD";
        
        serviceName = "AU";
        
        // requestSize is responseSize plus 22: 1152 + 22 = 1174. This is the same shift that
        // separates each field's request offset from its response offset.
        requestSize = 1174;
        
        responseSize = 1152;
        
        headerSize = 150;
        
        ioLimit = 1152;
        
        // Called last, after every identifier and size field above holds its value for this
        // record.
        allocateBuffers();
    }
    
    /**
     * Text fields are copied from the decoded char array, and numeric fields are read from
     * responseBuffer with absolute gets, using the same offset numbers for both. That pairing
     * holds only if the charset turns each byte into exactly one char; a multi-byte character
     * would shift every later string while the binary reads stay in place. The absolute gets
     * ignore responseBuffer's position, but decode starts at that position, so it must be 0 for
     * char n to match byte n.
     */
    @Override
    public void readFields() {
       ((Buffer) charBuffer).clear();
        
        // decode reads responseBuffer from its position to its limit, advances that position and
        // returns a new CharBuffer, replacing the one just cleared. String.copyValueOf reads the
        // backing array directly, ignoring the buffer's limit. It throws IndexOutOfBoundsException
        // only when offset plus length passes the end of the array.
        charBuffer = charset.decode(responseBuffer);
        
        // recordType
        recordType = String.copyValueOf(charBuffer.array(),0,10);
        
        // subCode
        subCode = String.copyValueOf(charBuffer.array(),10,2);
        
        // orderNumber
        orderNumber = String.copyValueOf(charBuffer.array(),12,20);
        
        // receiverId
        receiverId = String.copyValueOf(charBuffer.array(),32,20);
        
        // sequenceNo
        sequenceNo = String.copyValueOf(charBuffer.array(),52,4);
        
        // timeStamp
        timeStamp = String.copyValueOf(charBuffer.array(),56,10);
        
        // dateCode
        dateCode = String.copyValueOf(charBuffer.array(),66,6);
        
        // timeCode
        timeCode = String.copyValueOf(charBuffer.array(),72,8);
        
        // status
        status = String.copyValueOf(charBuffer.array(),80,4);
        
        // titleOne
        titleOne = String.copyValueOf(charBuffer.array(),84,50);
        
        // place
        place = String.copyValueOf(charBuffer.array(),134,50);
        
        // work
        work = String.copyValueOf(charBuffer.array(),184,50);
        
        // titleFour
        titleFour = String.copyValueOf(charBuffer.array(),234,50);
        
        // codeA
        codeA = String.copyValueOf(charBuffer.array(),284,6);
        
        // codeB
        codeB = String.copyValueOf(charBuffer.array(),290,8);
        
        // customer
        customer = String.copyValueOf(charBuffer.array(),298,30);
        
        // ownerOne
        ownerOne = String.copyValueOf(charBuffer.array(),328,20);
        
        // ownerTwo
        ownerTwo = String.copyValueOf(charBuffer.array(),348,20);
        
        // ownerThree
        ownerThree = String.copyValueOf(charBuffer.array(),368,20);
        
        // ownerFour
        ownerFour = String.copyValueOf(charBuffer.array(),388,20);
        
        // startDate
        startDate = String.copyValueOf(charBuffer.array(),408,8);
        
        // endDate
        endDate = String.copyValueOf(charBuffer.array(),416,8);
        
        // phoneNumber
        phoneNumber = String.copyValueOf(charBuffer.array(),424,10);
        
        // postCode
        postCode = String.copyValueOf(charBuffer.array(),434,6);
        
        // extCode
        extCode = String.copyValueOf(charBuffer.array(),440,10);
        
        // zipCode
        zipCode = String.copyValueOf(charBuffer.array(),450,6);
        
        // accountNo
        accountNo = String.copyValueOf(charBuffer.array(),456,10);
        
        // referenceNo
        referenceNo = String.copyValueOf(charBuffer.array(),466,10);
        
        // kind
        kind = String.copyValueOf(charBuffer.array(),476,1);
        
        // flagQ
        flagQ = String.copyValueOf(charBuffer.array(),477,1);
        
        // flagR
        flagR = String.copyValueOf(charBuffer.array(),478,1);
        
        // codeS
        codeS = String.copyValueOf(charBuffer.array(),479,2);
        
        // codeT
        codeT = String.copyValueOf(charBuffer.array(),481,2);
        
        // codeU
        codeU = String.copyValueOf(charBuffer.array(),483,4);
        
        // detailBlock
        detailBlock = String.copyValueOf(charBuffer.array(),483,55);
        
        // nameField
        nameField = String.copyValueOf(charBuffer.array(),538,20);
        
        // dateField
        dateField = String.copyValueOf(charBuffer.array(),558,8);
        
        // flagY
        flagY = String.copyValueOf(charBuffer.array(),566,1);
        
        // flagZ
        flagZ = String.copyValueOf(charBuffer.array(),567,1);
        
        // flagA
        flagA = String.copyValueOf(charBuffer.array(),568,1);
        
        // flagB
        flagB = String.copyValueOf(charBuffer.array(),569,1);
        
        // flagC
        flagC = String.copyValueOf(charBuffer.array(),570,1);
        
        // flagD
        flagD = String.copyValueOf(charBuffer.array(),571,1);
        
        // flagE
        flagE = String.copyValueOf(charBuffer.array(),572,1);
        
        // flagF
        flagF = String.copyValueOf(charBuffer.array(),573,1);
        
        // flagG
        flagG = String.copyValueOf(charBuffer.array(),574,1);
        
        // flagH
        flagH = String.copyValueOf(charBuffer.array(),575,1);
        
        // amountOne
        amountOne = responseBuffer.getInt(576);
        
        // amountTwo
        amountTwo = responseBuffer.getInt(580);
        
        // amountThree
        amountThree = responseBuffer.getInt(584);
        
        // amountFour
        amountFour = responseBuffer.getInt(588);
        
        // labelM
        labelM = String.copyValueOf(charBuffer.array(),592,10);
        
        // labelN
        labelN = String.copyValueOf(charBuffer.array(),602,6);
        
        // flagO
        flagO = String.copyValueOf(charBuffer.array(),608,1);
        
        // codeP
        codeP = String.copyValueOf(charBuffer.array(),609,3);
        
        // countQ
        countQ = responseBuffer.getInt(612);
        
        // countR
        countR = responseBuffer.getInt(616);
        
        // countS
        countS = responseBuffer.getInt(620);
        
        // codeT0
        codeT0 = String.copyValueOf(charBuffer.array(),624,2);
        
        // codeU0
        codeU0 = String.copyValueOf(charBuffer.array(),626,4);
        
        // codeV0
        codeV0 = String.copyValueOf(charBuffer.array(),630,2);
        
        // sizeW
        sizeW = responseBuffer.getInt(632);
        
        // sizeX
        sizeX = responseBuffer.getInt(636);
        
        // sizeY
        sizeY = responseBuffer.getInt(640);
        
        // sizeZ
        sizeZ = responseBuffer.getInt(644);
        
        // valueA
        valueA = responseBuffer.getInt(648);
        
        // valueB
        valueB = responseBuffer.getInt(652);
        
        // valueC
        valueC = responseBuffer.getInt(656);
        
        // valueD
        valueD = responseBuffer.getInt(660);
        
        // valueE
        valueE = responseBuffer.getInt(664);
        
        // codeF
        codeF = responseBuffer.getShort(668);
        
        // codeG
        codeG = responseBuffer.getShort(670);
        
        // codeH
        codeH = responseBuffer.getShort(672);
        
        // codeI
        codeI = responseBuffer.getShort(674);
        
        // codeJ
        codeJ = responseBuffer.getShort(676);
        
        // codeK
        codeK = responseBuffer.getShort(678);
        
        // flagL
        flagL = responseBuffer.get(680);
        
        // flagM
        flagM = responseBuffer.get(681);
        
        // codeN
        codeN = responseBuffer.getShort(682);
        
        // valueO
        valueO = responseBuffer.getInt(684);
        
        // valueP
        valueP = responseBuffer.getInt(688);
        
        // valueQ
        valueQ = responseBuffer.getInt(692);
        
        // valueR
        valueR = responseBuffer.getInt(696);
        
        // valueS
        valueS = responseBuffer.getInt(700);
        
        // textT0
        textT0 = String.copyValueOf(charBuffer.array(),704,56);
        
        // valueU
        valueU = responseBuffer.getInt(760);
        
        // valueV
        valueV = responseBuffer.getInt(760);
        
        // textW0
        textW0 = String.copyValueOf(charBuffer.array(),764,1);
        
        // textX0
        textX0 = String.copyValueOf(charBuffer.array(),765,1);
        
        // textY0
        textY0 = String.copyValueOf(charBuffer.array(),766,2);
        
        // textZ0
        textZ0 = String.copyValueOf(charBuffer.array(),768,10);
        
        // textA
        textA = String.copyValueOf(charBuffer.array(),778,6);
        
        // textB
        textB = String.copyValueOf(charBuffer.array(),784,1);
        
        // textC
        textC = String.copyValueOf(charBuffer.array(),785,1);
        
        // textD
        textD = String.copyValueOf(charBuffer.array(),786,12);
        
        // textE
        textE = String.copyValueOf(charBuffer.array(),798,6);
        
        // textF
        textF = String.copyValueOf(charBuffer.array(),804,4);
        
        // textG
        textG = String.copyValueOf(charBuffer.array(),808,8);
        
        // flagH1
        flagH1 = responseBuffer.get(816);
        
        // flagI1
        flagI1 = responseBuffer.get(817);
        
        // textJ1
        textJ1 = String.copyValueOf(charBuffer.array(),818,2);
        
        // valueK1
        valueK1 = responseBuffer.getInt(820);
        
        // valueL1
        valueL1 = responseBuffer.getInt(824);
        
        // valueM1
        valueM1 = responseBuffer.getInt(828);
        
        // valueN1
        valueN1 = responseBuffer.getInt(832);
        
        // slots
        slots[0] = responseBuffer.getInt(836);
        
        // Each slot is at 836 + 4k. For example, slots[7] is at 836 + 28 = 864 and ends at 868,
        // where codeP1 begins.
        slots[1] = responseBuffer.getInt(840);
        
        slots[2] = responseBuffer.getInt(844);
        
        slots[3] = responseBuffer.getInt(848);
        
        slots[4] = responseBuffer.getInt(852);
        
        slots[5] = responseBuffer.getInt(856);
        
        slots[6] = responseBuffer.getInt(860);
        
        slots[7] = responseBuffer.getInt(864);
        
        // codeP1
        codeP1 = responseBuffer.getShort(868);
        
        // codeQ1
        codeQ1 = responseBuffer.getShort(870);
        
        // valueR1
        valueR1 = responseBuffer.getInt(872);
        
        // valueS1
        valueS1 = responseBuffer.getInt(876);
        
        // valueT1
        valueT1 = responseBuffer.getInt(880);
        
        // textU1
        textU1 = String.copyValueOf(charBuffer.array(),884,164);
        
        // textV1
        textV1 = String.copyValueOf(charBuffer.array(),884,164);
        
        // textW1
        textW1 = String.copyValueOf(charBuffer.array(),1048,56);
        
        // valueX1
        valueX1 = responseBuffer.getInt(1104);
        
        // valueY1
        valueY1 = responseBuffer.getInt(1108);
        
        // textZ1
        textZ1 = String.copyValueOf(charBuffer.array(),1112,2);
        
        // textA1
        textA1 = String.copyValueOf(charBuffer.array(),1114,2);
        
        // textB1
        textB1 = String.copyValueOf(charBuffer.array(),1116,12);
        
        // textC1
        textC1 = String.copyValueOf(charBuffer.array(),1128,8);
        
        // createdBy
        createdBy = String.copyValueOf(charBuffer.array(),1136,4);
        
        // changedBy
        changedBy = String.copyValueOf(charBuffer.array(),1140,4);
        
        // createdAt
        createdAt = responseBuffer.getInt(1144);
        
        // changedAt
        changedAt = responseBuffer.getInt(1148);
        
        // Leaves every string at its exact read width, which is what gives the header keys built
        // in writeHeader their full lengths.
        return;
    }
    
    /**
     * Builds a lookup key by joining selected string fields, encodes it with the same charset used
     * for reading, and appends it with a relative put at requestBuffer's current position,
     * advancing that position by the key's byte length. Types 2 to 9 each pick a fixed set and
     * order of fields. Any other value, including 0, 1 and negatives, sends recordType alone.
     * After clearRecord every field is a single space, so a type 2 key drops from 44 characters to
     * 3.
     */
    @Override
    public void writeHeader(int type ) {
        // Each numbered case assigns source before using it; the default branch never reads it.
        String source=null;
        switch (type)
        {
            case 2:
                // Type 2 gives 20 + 20 + 4 = 44 characters after readFields. Java concatenation
                // renders a null field as the four letters null, so an unset field changes the
                // key's content and length instead of throwing.
                source=orderNumber+this.receiverId+this.sequenceNo;
                headerBuffer=charset.encode(source);
                // put(ByteBuffer) throws BufferOverflowException when requestBuffer has fewer
                // bytes remaining than the key holds, and it leaves headerBuffer's position at its
                // limit.
                requestBuffer.put(headerBuffer);
                break;
            case 3:
                // Type 3 is 28 characters with full-width fields; it is the only key that uses
                // none of orderNumber, recordType or the label fields.
                source=this.timeStamp+dateCode+timeCode+this.status;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
            case 4:
                // Type 4 is 8 + 20 + 20 + 4 + 10 = 62 characters: the type 2 fields, framed by
                // startDate in front and recordType behind.
                source=startDate+orderNumber+this.receiverId+this.sequenceNo+this.recordType;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
                
            case 5:
                // Type 5 is built in two steps. These five fields give 1 + 1 + 2 + 10 + 20 = 34
                // characters, and startDate and recordType are appended only at encode time, for
                // 34 + 8 + 10 = 52.
                source=this.textW0+this.textX0+this.textY0+this.labelM+this.nameField;
                headerBuffer=charset.encode(source+startDate+this.recordType);
                requestBuffer.put(headerBuffer);
                break;
            case 6:
                // Type 6 is 8 + 20 + 10 = 38 characters.
                source=codeB+orderNumber+this.recordType;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
            case 7:
                // Type 7 is 30 + 20 + 10 = 60 characters; it differs from type 6 only in its
                // leading field.
                source=this.customer+orderNumber+this.recordType;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
            case 8:
                // receiverId is placed before orderNumber here, the reverse of case 2. The key has
                // the same 44 bytes, but their order differs, so the two cases produce different
                // keys from the same fields.
                source=this.receiverId+orderNumber;
                source=source+this.sequenceNo;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
            case 9:
                // Type 9 is 10 + 6 + 10 = 26 characters and does not include orderNumber.
                source=labelM+labelN+this.recordType;
                headerBuffer=charset.encode(source);
                requestBuffer.put(headerBuffer);
                break;
            default:
                // recordType alone is 10 characters after readFields, or 1 after clearRecord.
                headerBuffer=charset.encode(recordType);
                requestBuffer.put(headerBuffer);
                break;
        }
        
        
    }
    
    /**
     * Every field is written into requestBuffer at an absolute offset, so the order of these calls
     * does not matter and none of them moves the buffer position. Each request offset is 22 more
     * than the read offset of the same field in readFields. For example, recordType is written at
     * 22 but read at 0, titleOne at 106 but read at 84, and changedAt at 1170 but read at 1148.
     * Moving a field therefore means changing both methods by the same amount.
     */
    @Override
    public void writeFixedFields() {
        // Nothing in this method writes below offset 22. The bytes before it hold whatever was
        // already in the buffer, including anything writeHeader appended.
        putString(recordType,22,10);
        
        putString(subCode,32,2);
         
        putString(orderNumber,34,20);
        putString(receiverId,54,20);
        putString(sequenceNo,74,4);
        putString(timeStamp,78,10);
        putString(dateCode,88,6);
        putString(timeCode,94,8);
        putString(status,102,4);
        putString(titleOne,106,50);
        putString(place,156,50);
        putString(work,206,50);
        putString(titleFour,256,50);
        putString(codeA,306,6);
        putString(codeB,312,8);
        putString(customer,320,30);
        putString(ownerOne,350,20);
        putString(ownerTwo,370,20);
        putString(ownerThree,390,20);
        putString(ownerFour,410,20);
        putString(startDate,430,8);
        putString(endDate,438,8);
        putString(phoneNumber,446,10);
        putString(postCode,456,6);
        putString(extCode,462,10);
        putString(zipCode,472,6);
        putString(accountNo,478,10);
        putString(referenceNo,488,10);
        putString(kind,498,1);
        putString(flagQ,499,1);
        putString(flagR,500,1);
        putString(codeS,501,2);
        putString(codeT,503,2);
        putString(codeU,505,4);
        putString(detailBlock,505,55);
        putString(nameField,560,20);
        putString(dateField,580,8);
        putString(flagY,588,1);
        putString(flagZ,589,1);
        putString(flagA,590,1);
        putString(flagB,591,1);
        putString(flagC,592,1);
        putString(flagD,593,1);
        putString(flagE,594,1);
        putString(flagF,595,1);
        putString(flagG,596,1);
        putString(flagH,597,1);
        // Each int takes four binary bytes in requestBuffer's byte order, so amountOne to
        // amountFour fill 598 to 613 and the text field labelM starts at 614.
        requestBuffer.putInt(598,amountOne);
        requestBuffer.putInt(602,amountTwo);
        requestBuffer.putInt(606,amountThree);
        requestBuffer.putInt(610,amountFour);
        putString(labelM,614,10);
        putString(labelN,624,6);
        putString(flagO,630,1);
        putString(codeP,631,3);
        requestBuffer.putInt(634,countQ);
        requestBuffer.putInt(638,countR);
        requestBuffer.putInt(642,countS);
        putString(codeT0,646,2);
        putString(codeU0,648,4);
        putString(codeV0,652,2);
        requestBuffer.putInt(654,sizeW);
        requestBuffer.putInt(658,sizeX);
        requestBuffer.putInt(662,sizeY);
        requestBuffer.putInt(666,sizeZ);
        requestBuffer.putInt(670,valueA);
        requestBuffer.putInt(674,valueB);
        requestBuffer.putInt(678,valueC);
        requestBuffer.putInt(682,valueD);
        requestBuffer.putInt(686,valueE);
        // The six shorts fill 690 to 701 at two bytes each. The two single bytes follow at 702 and
        // 703, then codeN at 704.
        requestBuffer.putShort(690,codeF);
        requestBuffer.putShort(692,codeG);
        requestBuffer.putShort(694,codeH);
        requestBuffer.putShort(696,codeI);
        requestBuffer.putShort(698,codeJ);
        requestBuffer.putShort(700,codeK);
        // put(int, byte) writes one raw byte, matching the single-byte get used for flagL and
        // flagM when reading.
        requestBuffer.put(702,flagL);
        requestBuffer.put(703,flagM);
        requestBuffer.putShort(704,codeN);
        requestBuffer.putInt(706,valueO);
        requestBuffer.putInt(710,valueP);
        requestBuffer.putInt(714,valueQ);
        requestBuffer.putInt(718,valueR);
        requestBuffer.putInt(722,valueS);
        putString(textT0,726,56);
        requestBuffer.putInt(782,valueU);
        requestBuffer.putInt(782,valueV);
        putString(textW0,786,1);
        putString(textX0,787,1);
        putString(textY0,788,2);
        putString(textZ0,790,10);
        putString(textA,800,6);
        putString(textB,806,1);
        putString(textC,807,1);
        putString(textD,808,12);
        putString(textE,820,6);
        putString(textF,826,4);
        putString(textG,830,8);
        requestBuffer.put(838,flagH1);
        requestBuffer.put(839,flagI1);
        putString(textJ1,840,2);
        requestBuffer.putInt(842,valueK1);
        requestBuffer.putInt(846,valueL1);
        requestBuffer.putInt(850,valueM1);
        requestBuffer.putInt(854,valueN1);
        // The slots go at 858 + 4k. For example, slots[7] is at 858 + 28 = 886 and ends at 890,
        // where codeP1 is written.
        requestBuffer.putInt(858,slots[0]);
        requestBuffer.putInt(862,slots[1]);
        requestBuffer.putInt(866,slots[2]);
        requestBuffer.putInt(870,slots[3]);
        requestBuffer.putInt(874,slots[4]);
        requestBuffer.putInt(878,slots[5]);
        requestBuffer.putInt(882,slots[6]);
        requestBuffer.putInt(886,slots[7]);
        requestBuffer.putShort(890,codeP1);
        requestBuffer.putShort(892,codeQ1);
        requestBuffer.putInt(894,valueR1);
        requestBuffer.putInt(898,valueS1);
        requestBuffer.putInt(902,valueT1);
        putString(textU1,906,164);
        putString(textV1,906,164);
        putString(textW1,1070,56);
        requestBuffer.putInt(1126,valueX1);
        requestBuffer.putInt(1130,valueY1);
        putString(textZ1,1134,2);
        putString(textA1,1136,2);
        putString(textB1,1138,12);
        // textC1 fills 1150 to 1157, so createdBy starts at 1158, which is 22 more than its read
        // offset of 1136.
        putString(textC1,1150,8);
        putString(createdBy,1158,4);
        putString(changedBy,1162,4);
        requestBuffer.putInt(1166,createdAt);
        // changedAt ends at 1170 + 4 = 1174, which equals requestSize. The position call that
        // follows therefore marks exactly the whole record as written, since the absolute puts
        // above never advance the position themselves.
        requestBuffer.putInt(1170,changedAt);
        ((Buffer) requestBuffer).position(1174);
        
    }
    
    /**
     * Resets every string field to a one-character space and every numeric field, including each
     * slots entry, to zero. The slots array itself is kept, so its length stays eight. The buffers
     * are not touched, so a following writeFixedFields sends these reset values rather than the
     * last response, and header keys built afterward are a few characters long instead of their
     * full widths.
     */
    public void clearRecord()
    {
        // A single space, not a run as wide as the field; how it is extended to the ten positions
        // of the slot is decided by putString.
        recordType = " ";
        subCode = " ";
        orderNumber = " ";
        receiverId = " ";
        sequenceNo = " ";
        timeStamp = " ";
        dateCode = " ";
        timeCode = " ";
        status = " ";
        titleOne = " ";
        place = " ";
        work = " ";
        titleFour = " ";
        codeA = " ";
        codeB = " ";
        customer = " ";
        ownerOne = " ";
        ownerTwo = " ";
        ownerThree = " ";
        ownerFour = " ";
        startDate = " ";
        endDate = " ";
        phoneNumber = " ";
        postCode = " ";
        extCode = " ";
        zipCode = " ";
        accountNo = " ";
        referenceNo = " ";
        kind = " ";
        flagQ = " ";
        flagR = " ";
        codeS = " ";
        codeT = " ";
        codeU = " ";
        detailBlock = " ";
        nameField = " ";
        dateField = " ";
        flagY = " ";
        flagZ = " ";
        flagA = " ";
        flagB = " ";
        flagC = " ";
        flagD = " ";
        flagE = " ";
        flagF = " ";
        flagG = " ";
        flagH = " ";
        amountOne = 0;
        amountTwo = 0;
        amountThree = 0;
        amountFour = 0;
        labelM = " ";
        labelN = " ";
        flagO = " ";
        codeP = " ";
        countQ = 0;
        countR = 0;
        countS = 0;
        codeT0 = " ";
        codeU0 = " ";
        codeV0 = " ";
        sizeW = 0;
        sizeX = 0;
        sizeY = 0;
        sizeZ = 0;
        valueA = 0;
        valueB = 0;
        valueC = 0;
        valueD = 0;
        valueE = 0;
        codeF = 0;
        codeG = 0;
        codeH = 0;
        codeI = 0;
        codeJ = 0;
        codeK = 0;
        flagL = 0;
        flagM = 0;
        codeN = 0;
        valueO = 0;
        valueP = 0;
        valueQ = 0;
        valueR = 0;
        valueS = 0;
        textT0 = " ";
        valueU = 0;
        valueV = 0;
        textW0 = " ";
        textX0 = " ";
        textY0 = " ";
        textZ0 = " ";
        textA = " ";
        textB = " ";
        textC = " ";
        textD = " ";
        textE = " ";
        textF = " ";
        textG = " ";
        flagH1 = 0;
        flagI1 = 0;
        textJ1 = " ";
        valueK1 = 0;
        valueL1 = 0;
        valueM1 = 0;
        valueN1 = 0;
        // Entries are zeroed one by one instead of replacing the array, so its length of eight,
        // which readFields and writeFixedFields rely on, is preserved.
        slots[0] = 0;
        slots[1] = 0;
        slots[2] = 0;
        slots[3] = 0;
        slots[4] = 0;
        slots[5] = 0;
        slots[6] = 0;
        slots[7] = 0;
        codeP1 = 0;
        codeQ1 = 0;
        valueR1 = 0;
        valueS1 = 0;
        valueT1 = 0;
        textU1 = " ";
        textV1 = " ";
        textW1 = " ";
        valueX1 = 0;
        valueY1 = 0;
        textZ1 = " ";
        textA1 = " ";
        textB1 = " ";
        textC1 = " ";
        createdBy = " ";
        changedBy = " ";
        createdAt = 0;
        changedAt = 0;
    }

}
