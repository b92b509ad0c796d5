/*
 * Keeps one process-wide TCP session to a server in static state and runs framed request/reply
 * exchanges over it. connect opens a non-blocking socket, builds a 20-character login name,
 * derives a Twofish key from it and runs a login exchange whose 64-byte reply fills fields of
 * AC100. exchange writes a 64-byte header and an optional deflated, encrypted body, then reads an
 * 8-byte reply header and a body that it decrypts and inflates back into the caller's buffer.
 * Callers set the public static fields before each exchange and bracket it with acquireLock and
 * releaseLock, since all buffers and fields are shared.
 */
package de.lanlavel.AC100;

import android.os.Handler;
import android.os.Message;

import app.codec.FormatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.concurrent.Semaphore;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class BsmConnection {
	/**
	 * Encoded into the 30-byte tag field of every header; each request class overwrites it before
	 * its exchange.
	 */
	public static String messageTag = "DMSD";
	static String loginName = "android";
	static short headerFlagsA = 0;
	static short headerFlagsB = 0;
	/**
	 * Plain byte count of the request body set by callers; exchange replaces it with the encrypted
	 * length before writing the header, so it must be set again for each request.
	 */
	public static int bodyLength = 0;
	/**
	 * Capacity of the caller's reply buffer, sent as the header's last int.
	 */
	public static int bufferSize = 0;

    /**
     * Holds 0 or 1; connect and disconnect return it.
     */
    static byte lastError = 0;
    /**
     * Read by the BsmException constructor, so every path assigns it before throwing.
     */
    public static String errorMessage;

    // Message type (11 = compressed and Twofish encrypted body)
    public static byte messageType;

    // Message subtype
    public static byte messageSubType = 0 ;

	// reply code ==0 O.k. !=O Fehler
	public static byte replyCode;

	// reply length
	public static int replyLength;

	/**
	 * exchange waits for two reply headers while this is 1, during login; DmshWorker refuses to
	 * send unless it is 2.
	 */
	static int connectionState; // 0 = disconnected 1 = connected 2 = bsmd
								// connected 3 = communication error

    // Headerbuffer
	private static ByteBuffer headerBuffer = ByteBuffer.allocate(64);

	// Replyheader
	private static ByteBuffer replyHeaderBuffer = ByteBuffer.allocate(8);

	// Namebuffer
	private static ByteBuffer nameBuffer = ByteBuffer.allocate(30);

    // Loginheader
    private static ByteBuffer loginNameBuffer = ByteBuffer.allocate(20);

    // Scratch buffer, cleared with each request
    private static ByteBuffer scratchBuffer = ByteBuffer.allocate(256);

	// padding
    private static byte[] padding = new byte[30];

    // Handler for status messages
    static Handler handler;

    /**
     * Null whenever no session is open; exchange then fails with "bsm not yet connected".
     */
    static SocketChannel channel = null;

    private static InetSocketAddress address;

	private static String user;
	private static String host;
	private static int port;

	// Default charset
	private static String charsetName = "ISO-8859-1";
	 /**
	  * Assigned by connect; exchange only uses it after its channel check, and a non-null channel
	  * means connect has run.
	  */
	 private static Charset charset;

	    /**
	     * Text the current key was derived from, so a reconnect with the same login name reuses
	     * cipherKey instead of recomputing it.
	     */
	    private static String keySource = null;
	    private static Object cipherKey = null ;

	    // semaphore that serializes the requests on the connection
	 private final static Semaphore lock = new Semaphore( 1,true);



    /**
     * Takes errorMessage as it stands at construction, so the message must be set before the
     * throw.
     */
    public static class BsmException extends Exception {

        public BsmException() {
            super(errorMessage);
        }
    }

    /**
     * Posts arg1 1 with the progress state in arg2 (2 before sending, 3 while waiting, 1 after a
     * completed exchange); nothing is posted until setHandler has been called.
     */
    static void sendStatus(int state) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.arg1 = 1;
            msg.arg2 = state;
            handler.sendMessage(msg);
        }
    }

    /**
     * Closes the connection and resets the connection state.
     */
    public static int disconnect() {
    	// Always returns 0: lastError is cleared here and no later step changes it; a close
    	// failure only updates errorMessage.
    	connectionState = 0;
       lastError = 0;
        if (channel != null) {
            try {
                Socket socket = channel.socket();
                channel.close();
                socket.close();
            } catch (IOException e) {
                errorMessage = "Error closing " + host + port + user + " : " + e.getMessage();
            }
        }
        // Cleared even if closing failed, so the next connect opens a fresh channel.
        channel = null;
        return lastError;
    }

    /**
     * Returns 0 after a successful login (connectionState 2) and 1 when the server's login status
     * byte is nonzero or the reply has the wrong size; resolution and transport failures throw
     * instead.
     */
    public static int connect(String userName, String hostName, String password,
    		int portNumber)  throws BsmConnection.BsmException {
        ByteBuffer myInputBuffer = ByteBuffer.allocate(256);
        ByteBuffer myOutputBuffer = ByteBuffer.allocate(16);

        CharBuffer myCharbuffer = CharBuffer.allocate(128);

        charset = Charset.forName(charsetName);

        if (channel != null) {
            disconnect();
        }

        connectionState = 0;

        address = new InetSocketAddress(hostName, portNumber);

        // An InetSocketAddress whose host could not be resolved has a null address, which rejects
        // a bad host before any socket is opened.
        if (address.getAddress() == null) {
            errorMessage = "Error resolving Adress : " + hostName;
            throw new BsmConnection.BsmException();
        }

        try {
            channel = SocketChannel.open();
        } catch (IOException e) {
            errorMessage = "Error opening " + hostName + " " + portNumber + " : " + e.getMessage();
            throw new BsmConnection.BsmException();
        }

        try {
            // Non-blocking mode makes connect return at once, so the loop below can apply the
            // application's own timeout.
            channel.configureBlocking(false);
        } catch (IOException e) {
            errorMessage = "Error Mode Setting " + hostName + " " + portNumber + " : " + e.getMessage();
            throw new BsmConnection.BsmException();
        }

        Socket socket = channel.socket();
        try {
            socket.setSoLinger(true, 1);
            socket.setSoTimeout(1000);
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
        } catch (IOException e) {
            errorMessage = "Error Setting Timeout " + hostName + " " + portNumber + " : "
                    + e.getMessage();
            throw new BsmConnection.BsmException();
        }

        // One budget for the whole connect wait, e.g. 3000 ms allows up to 300 polls of 10 ms.
        long remainingMillis = AC100.appState.timeoutMillis;

        try {
            // In non-blocking mode this returns true only if the connection completes at once;
            // otherwise finishConnect is polled below.
            if (channel.connect(address)) {
                connectionState = 1;
            }
        } catch (IOException e) {
            errorMessage = "Error connecting " + hostName + " " + portNumber + " : " + e.getMessage();
            throw new BsmConnection.BsmException();
        }

        while (connectionState == 0 && remainingMillis > 0) {
        	// if  connection is still pending 
            // Wait interval for completion
            boolean finish = false;
            try {
                finish = channel.finishConnect();
            } catch (IOException e) {
                errorMessage = "Error connecting " + hostName + ":" + portNumber + " : "
                        + e.getMessage();
                throw new BsmConnection.BsmException();
            }

            if (!finish) {
                FormatUtil.sleepMillis(10);
                remainingMillis = remainingMillis - 10;
            } else {
                connectionState = 1;
            }
          } 
		if (connectionState == 0){
				 disconnect();
				 errorMessage = "Timeout connecting " + hostName + ":" + portNumber;
				throw new BsmConnection.BsmException();
			}
        

        connectionState = 1;

        host = hostName.toString();
		user = userName.toString();
		port = portNumber;

        // 'e' and 's' have their own prefixes and every other profile type gets "Afre"; the
        // placement of default does not affect which case matches.
        switch (AC100.appState.profileType) {
        case 'e':
        	loginName = "Aent" + password;
        	break;
          
        default:
        	loginName = "Afre" + password;
        	break;
        case 's':
        	loginName = "Asma" + password;
        	break;
       }
        // Forced to exactly 20 characters to fill the header's login field, e.g. "Afre" plus a
        // 6-character password gives 10 characters, so 10 spaces are appended.
        if (loginName.length() > 20) {
            loginName = loginName.substring(0, 20);
        } else if (loginName.length() < 20) {
            int pos = loginName.length();
            String ext = "                    ";
            int rem = 20 - pos;
            loginName = loginName + ext.substring(0, rem);
        }

		// Check if we have to compute a Twofish key because one is not yet computed (or not the current user)
		if (keySource == null || ! keySource.contains(loginName)) {
            // the Twofish key is derived from the login name and a fixed salt
            keySource = loginName + "SALT_PLACEHOLDER";
			// on failure no key is available
			try {
				// On failure the login still goes ahead with cipherKey null; only errorMessage
				// records the key error.
				cipherKey = TwofishCipher.makeKey(keySource.getBytes());
			} catch (InvalidKeyException e) {
                cipherKey = null;
                errorMessage = "Twofish Error:" + e.getMessage();
			}
		}

        // Define login request (compressed and Twofish encrypted)
		messageType = 11;
		messageSubType = 0;
		// The login request has no body (bodyLength 0), so only the header is sent; bufferSize
		// tells the server the 256-byte input buffer size.
		bufferSize = myInputBuffer.limit();
		bodyLength = 0;
		
		myOutputBuffer.clear();
		myInputBuffer.clear();

		try {
			// connectionState is still 1 here, so exchange reads two reply headers and keeps the
			// second.
			exchange(myOutputBuffer, myInputBuffer);
		} catch (BsmConnection.BsmException e) {
			disconnect();
			errorMessage = "BSM login error " + hostName + " " + portNumber + " : "
					+ e.getMessage();
			throw new BsmConnection.BsmException();
		}

		// The login reply holds fixed width fields
        ByteBuffer myReplyBuffer = myInputBuffer;

        // Position is the decompressed reply length, so only a reply of exactly 64 bytes is
        // parsed; any other size counts as a refused login.
        if (myReplyBuffer.position() == 64) {

            myReplyBuffer.flip();
            myCharbuffer.clear();

            // ISO-8859-1 maps each byte to one char, so char offsets match byte offsets: byte 0 is
            // the status, 1-2 the spacer and 3-34 eight 4-character key suffixes.
            myCharbuffer = charset.decode(myReplyBuffer);

            AC100.blankSpacer =  String.copyValueOf(myCharbuffer.array(), 1, 2 );

            AC100.keySuffixes[0] = String.copyValueOf(myCharbuffer.array(), 3, 4);
            AC100.keySuffixes[1] = String.copyValueOf(myCharbuffer.array(), 7, 4);
            AC100.keySuffixes[2] = String.copyValueOf(myCharbuffer.array(), 11, 4);
            AC100.keySuffixes[3] = String.copyValueOf(myCharbuffer.array(), 15, 4);
            AC100.keySuffixes[4] = String.copyValueOf(myCharbuffer.array(), 19, 4);
            AC100.keySuffixes[5] = String.copyValueOf(myCharbuffer.array(), 23, 4);
            AC100.keySuffixes[6] = String.copyValueOf(myCharbuffer.array(), 27, 4);
            AC100.keySuffixes[7] = String.copyValueOf(myCharbuffer.array(), 31, 4);

            // Read by absolute index because decode has consumed the byte buffer.
            AC100.loginStatus = myReplyBuffer.get(0);

        } else {
            AC100.loginStatus = 1;
        }

        if (AC100.loginStatus != 0) {
            disconnect();
            errorMessage = "bsmd refuesed" + host + " " + portNumber;
            lastError = 1;

        } else {
            connectionState = 2;
            lastError = 0;
        }

        return lastError;
    }

	/**
	 * Returns 0, or 1 when the reply decompresses to nothing; the reply code and length land in
	 * replyCode and replyLength. Every failure sets replyCode to 1 or 3, transport failures also
	 * set connectionState 3, and then BsmException is thrown.
	 */
	public static int exchange(ByteBuffer rqBuf, ByteBuffer rpBuf)
			throws BsmException {

		long remainingMillis;
		int exchangeResult = 0;

		if (channel == null) {
            lastError = 1;
            replyCode = 1;
            errorMessage = "bsm not yet connected";
            throw new BsmException();
        }

		// Request classes set 0 here, so their exchanges all use type 11 and encryption.
		if (messageType == 0) {
			// default: compressed and Twofish encrypted body
			messageType = 11;
		}

        ByteBuffer bsmdCryptBuffer = null;
        
		// Compresses rqBuf's backing array from index 0 up to bodyLength regardless of its
		// position, and rqBuf is overwritten with the ciphertext.
		if ((bodyLength > 0) && (messageType == 11)) {

			// compress and encrypt message
            bsmdCryptBuffer = compressAndEncrypt(rqBuf, bodyLength);
            // The header carries the encrypted length, a multiple of 16.
            bodyLength = bsmdCryptBuffer.limit();
		}

		// Prepare buffer with message information
		headerBuffer.clear();
		loginNameBuffer.clear();
		nameBuffer.clear();
		scratchBuffer.clear();

		// Header of 1+1+30+20+2+2+4+4 = 64 bytes in big-endian order: type, subtype, tag, login
		// name, two flag shorts, body length and reply buffer size.
		headerBuffer.put(messageType);
		headerBuffer.put(messageSubType);

		nameBuffer = charset.encode(messageTag);
		loginNameBuffer = charset.encode(loginName);

		headerBuffer.put(nameBuffer);

		// Padding to 30 char
		int tagPadCount = 30 - nameBuffer.position();
		if (tagPadCount > 0) {
			headerBuffer.put(padding, 0, tagPadCount);
		}

		headerBuffer.put(loginNameBuffer);

		// Padding to 20 char
		int namePadCount = 20 - loginNameBuffer.position();
		if (namePadCount > 0) {

			headerBuffer.put(padding, 0, namePadCount);

		}

		headerBuffer.putShort(headerFlagsA);
		headerBuffer.putShort(headerFlagsB);
		headerBuffer.putInt(bodyLength);
		headerBuffer.putInt(bufferSize);

		headerBuffer.remaining();

		// Send header
		headerBuffer.flip();

		sendStatus(2);

		try {
			channel.write(headerBuffer);
		} catch (IOException e) {
			lastError = 1;
			errorMessage = "Error writing " + host + " " + port + " : "
					+ e.getMessage();
			connectionState = 3;

			replyCode = 1;

			throw new BsmException();
		}

		// Send body if body length > 0
		if (bodyLength > 0) {
			try {
				channel.write(bsmdCryptBuffer);
			} catch (IOException e) {
				lastError = 1;
				replyCode = 1;
				errorMessage = "Error writing rqbuf " + host + " " + port
						+ " : " + e.getMessage();
				connectionState = 3;
				throw new BsmException();
			}
		}

		// Number of reply headers to read: two while logging in
		int waitLoopCount = 1;
		// During login the server sends two reply headers; each read clears the buffer, so only
		// the second one's fields remain.
		if (connectionState == 1) {
			waitLoopCount = 2;
		}

        sendStatus(3);

		// One budget covers the header wait and the body read below, e.g. 2000 ms with 500 ms
		// spent waiting for the header leaves 1500 ms for the body.
		remainingMillis = AC100.appState.timeoutMillis;

		// Wait for reply(s)
		while (waitLoopCount > 0) {
			waitLoopCount = waitLoopCount - 1;

			{

				int bytesRead = 0;
				replyHeaderBuffer.clear();
				// Loops until 8 header bytes have arrived, the budget is used up, or the peer
				// closes and read returns -1; each empty read costs 10 ms.
				for (int rdCount = 0; rdCount < 8 && remainingMillis > 0;) {
					try {
						bytesRead = channel.read(replyHeaderBuffer);
					} catch (IOException e) {
						lastError = 1;
						replyCode = 3;
						errorMessage = "BSM reply error reading from " + host
								+ " " + port + " : " + e.getMessage();
						connectionState = 3;
						throw new BsmException();
					}

					// Check error
					if (bytesRead < 0) {
						break;
					}

					if (bytesRead == 0) {
						FormatUtil.sleepMillis(10);
						remainingMillis = remainingMillis - 10;

					}
					rdCount = rdCount + bytesRead;
				}

				// any error or timeout
				if (bytesRead <= 0) {
					replyCode = 3;
					replyLength = 0;
					lastError = 1;
					connectionState = 3;

					if (bytesRead < 0) {
						errorMessage = "BSM reply timeout reading from " + host
								+ " " + port + " " + user;
					} else {
						errorMessage = "BSM reply error reading from " + host
								+ " " + port + " " + user;
					}
					
					throw new BsmException();
				}
			}
		}

		// Byte 0 is the reply code, bytes 1-3 are read but unused, and bytes 4-7 hold the body
		// length in big-endian order.
		replyCode = replyHeaderBuffer.get(0);
		replyHeaderBuffer.get(1);
		replyHeaderBuffer.getShort(2);

		replyLength = replyHeaderBuffer.getInt(4);

		// read Buffer
		if (replyLength > 0) {
			int rdCount = 0;
			// Read response
			try {
				// Reads into rpBuf after its current position; a read of 0 waits 10 ms from the
				// shared budget and -1 becomes an IOException.
				while (rdCount < replyLength) {
					int bytesRead = channel.read(rpBuf);
					if (bytesRead < 0) {
						throw new IOException("connection closed");
					}
					rdCount = rdCount + bytesRead;

					if (bytesRead == 0) {
						FormatUtil.sleepMillis(10);
						remainingMillis = remainingMillis - 10;
                        if (remainingMillis < 0) {
                            lastError = 1;
                            replyCode = 3;
                            errorMessage = "BSM timout reading replybuffer" + host
                                    + " " + port + " : ";
                            throw new BsmException();
                        }
					}

				}
			} catch (IOException e) {
				lastError = 1;
				replyCode = 3;
				errorMessage = "BSM replybuffer error reading from " + host
						+ " " + port + " : " + e.getMessage();
				connectionState = 3;
				throw new BsmException();

			}
		}

		// Replaces rpBuf's content with the plain reply, leaving position and limit at its length,
		// so callers flip before reading.
		if (replyLength > 0 && messageType == 11) {
			// decrypt and decompress message
			decryptAndInflate(rpBuf, replyLength);

			if (rpBuf.limit() == 0) {
				// empty reply after decompression
				exchangeResult = 1;
			}
		}

		sendStatus(1);

		return exchangeResult;
	}

	/**
	 * Returns rqBuf with position 0 and limit at the encrypted length. Example: 37 compressed
	 * bytes are encrypted as blocks at 0, 16 and 32, giving limit 48; the last block also takes
	 * zero bytes of obuf beyond the output.
	 */
	private static ByteBuffer compressAndEncrypt(ByteBuffer rqBuf, int length) {

		int olen = length + 32;

		byte[] obuf = new byte[olen];
		int offset = 0;
		int totalSize = 0;

		boolean noHeader = false;

		// deflate at best speed with zlib header
		Deflater deflater = new Deflater(Deflater.BEST_SPEED, noHeader);
		deflater.setInput(rqBuf.array(), offset, length);
		deflater.finish();

		while (!deflater.finished()) {
			// Each pass writes after the bytes already produced and shrinks the free room by the
			// same amount.
			int bsize = deflater.deflate(obuf, totalSize, olen);
			totalSize = totalSize + bsize;
			olen = olen - bsize;
		}

		deflater.end();
		// The plain request is no longer needed, so its buffer takes the ciphertext.
		rqBuf.clear();

		// encrypt in 16 byte blocks
		int pos=0;
		while (pos < totalSize) {
			rqBuf.put(TwofishCipher.encryptBlock(obuf, pos, cipherKey), 0,
					16);
			pos = pos + 16;
		}

		rqBuf.limit(pos);
		rqBuf.position(0);
		return rqBuf;
	}

	/**
	 * Decrypts length bytes of rpBuf in place, then inflates them in a single call; the plain
	 * bytes replace rpBuf's content. A zlib format error sets replyCode 3 and throws.
	 */
	private static void decryptAndInflate(ByteBuffer rpBuf, int length) throws BsmException {

		int limit = rpBuf.limit();
		Inflater inflater;

		int olen;
		int pos=0;
        inflater = new Inflater();

        // The limit is rpBuf's capacity here because callers clear it and reads leave the limit
        // alone, so the output cannot exceed what rpBuf holds.
        byte[] ubuf = new byte[limit] ;

        rpBuf.position(0);

        // decrypt in place in 16 byte blocks
        while (pos < length) {
            // Each put advances the position by 16, keeping it equal to pos, so every decrypted
            // block overwrites its own ciphertext.
            rpBuf.put(TwofishCipher.decryptBlock(rpBuf.array(), pos, cipherKey),
                    0, 16);
            pos = pos
                    + 16;
        }

        inflater.setInput(rpBuf.array(), 0, length);

        try {
            olen = inflater.inflate(ubuf);
        } catch (DataFormatException e) {
            errorMessage = "Unzip wrong data format (not zipped)";
            olen = -1;
        }

        inflater.end();
        if (olen >= 0) {
            rpBuf.clear();
            rpBuf.put(ubuf, 0, olen);
            rpBuf.limit(olen);
            rpBuf.position(olen);
        } else {
            replyCode = 3;
            throw new BsmException();
        }

	}

    public static void setHandler(Handler handler) {
	    BsmConnection.handler = handler;
    }

	/**
	 * Takes the single permit of a fair semaphore, so competing requests queue in arrival order;
	 * an interrupt while waiting is swallowed and the method returns.
	 */
	public static void acquireLock() {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			// interruption is ignored
		}
		
	}

	public static void releaseLock() {
		lock.release();
	}


}
