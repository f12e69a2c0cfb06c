/*
 * Carries framed packets between a stream connection and the transaction engine. connect() opens
 * the streams and starts a reader thread. That thread's run loop calls receivePacket until stopped
 * and closes the connection on any negative result. Each incoming frame is a four-byte
 * little-endian length that counts itself, followed by a body that is parsed into a Packet and
 * submitted to the engine. A service 1, command 1 reply with result 200 carries an RSA-encrypted
 * RC4 key; once it is applied, lengths and bodies are RC4-processed both ways. close() clears that
 * state, so the next connection starts in plaintext.
 */
package com.netease.ca.packet;

import com.netease.ca.net.Connector;
import com.netease.ca.net.util.ConnectorFactory;
import com.netease.ca.net.Logger;
import com.netease.ca.net.TimerManager;
import com.netease.ca.transaction.core.IncomingPacketTransaction;
import com.netease.ca.transaction.Transaction;
import com.netease.ca.transaction.TransactionChannel;
import com.netease.ca.transaction.TransactionEngine;
import com.netease.ca.util.crypto.BigNum;
import com.netease.ca.util.crypto.KeyBytes;
import com.netease.ca.util.crypto.Rc4Cipher;
import com.netease.ca.util.crypto.RsaCipher;
import com.netease.ca.util.crypto.RsaKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SocketConnection extends TransactionChannel implements Runnable {
        private String host;
        private int port;
        private InputStream input;
        private OutputStream output;
        private Thread thread;
        /**
         * Keyed by performHandshake; it processes the length and then the body of each incoming
         * frame in arrival order, so its keystream stays in step with the sender.
         */
        private Rc4Cipher decryptCipher;
        /**
         * A separate instance keyed with the same session key, so outgoing frames advance their
         * own keystream independently of incoming ones.
         */
        private Rc4Cipher encryptCipher;
        /**
         * True from the moment connect() starts a reader until that reader's run loop returns; it
         * keeps connect() from starting a second reader.
         */
        private boolean threadRunning;
        /**
         * Ends the reader loop; set by close() and on end of stream, and cleared only when
         * connect() starts a new reader.
         */
        private boolean stopped;
        /**
         * Set only after the streams open; send() writes nothing while it is false.
         */
        private boolean connected;
        private Connector connector;
        /**
         * Set once both ciphers are keyed and cleared by close(); it decides whether
         * readPacketLength, receivePacket and send apply RC4.
         */
        private boolean handshakeDone;
        /**
         * Starts at 2048 bytes and is replaced by a larger array when a packet needs more, so it
         * holds the largest body seen and never shrinks.
         */
        private byte[] receiveBuffer;

        public SocketConnection(TransactionEngine engine) {
                super(engine);
                this.handshakeDone = false;
                this.connected = false;
                this.stopped = false;
                this.threadRunning = false;
                this.receiveBuffer = new byte[2048];
                this.host = null;
                // Host and port stay unset until setHost and setPort are called; connect() passes
                // them to the connector as they are.
                this.port = -1;
        }

        // Decrypts the RC4 session key sent by the server with RSA and sets up both stream ciphers with it.
        private boolean performHandshake(final byte[] buff) {
                try {
                        final long currentTimeMillis = System.currentTimeMillis();
                        Logger.debug("RSA", "======== start rsa =============");
                        // Builds the RSA key from a hexadecimal modulus and exponent, then runs
                        // the whole received body through it as one block.
                        final BigNum modulus = new BigNum("RSA_MODULUS_HEX_PLACEHOLDER", 16);
                        final BigNum exponent = new BigNum("RSA_EXPONENT_HEX_PLACEHOLDER", 16);
                        final RsaKey rsaKey = new RsaKey(modulus, exponent);
                        final RsaCipher rsaCipher = new RsaCipher();
                        rsaCipher.init(rsaKey);
                        Logger.debug("RSA", "========RSAEngine processBlock  =============");
                        final byte[] decrypted = rsaCipher.processBlock(buff, buff.length);
                        Logger.debug("RSA", "========end RSAEngine processBlock  =============");
                        // strip leading zero bytes; an all-zero block yields no key
                        byte[] sessionKey = null;
                        for (int i = 0; i < decrypted.length; ++i) {
                                if (decrypted[i] != 0) {
                                        // For a decrypted block {0, 0, 5, 7} the first non-zero
                                        // byte is at index 2, so the key is the two bytes {5, 7}.
                                        sessionKey = new byte[decrypted.length - i];
                                        System.arraycopy(decrypted, i, sessionKey, 0, decrypted.length - i);
                                        break;
                                }
                        }
                        if (sessionKey == null) {
                                Logger.debug("IMSocket", "setRC4Key key error");
                        }
                        else {
                                final KeyBytes cipherParameters = new KeyBytes(sessionKey);
                                // The cipher objects are created once and re-initialised with each
                                // new key, so a later handshake replaces the key in place.
                                if (this.decryptCipher == null) {
                                        this.decryptCipher = new Rc4Cipher();
                                }
                                this.decryptCipher.init(cipherParameters);
                                if (this.encryptCipher == null) {
                                        this.encryptCipher = new Rc4Cipher();
                                }
                                this.encryptCipher.init(cipherParameters);
                                // Set only after both ciphers are keyed, because every later frame
                                // in either direction is processed with them.
                                this.handshakeDone = true;
                        }
                        Logger.debug("RSA", "========end rsa : " + (System.currentTimeMillis() - currentTimeMillis) + "=============");
                        // Returns true whether or not a key was found; only an exception yields
                        // false, and receivePacket does not look at the result.
                        return true;
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.debug("[ERROR]onShakeHand", ex.toString());
                }
                return false;
        }

        /**
         * Also used by close(). It marks the connection unconnected before closing so send() stops
         * writing, and nulls each stream after closing it so a repeated call skips it.
         */
        private synchronized void closeStreams() {
                this.connected = false;
                try {
                        if (this.input != null) {
                                this.input.close();
                                this.input = null;
                        }
                        if (this.output != null) {
                                this.output.close();
                                this.output = null;
                        }
                        if (this.connector != null) {
                                this.connector.close();
                                this.connector = null;
                        }
                }
                catch (IOException ex) {
                        ex.printStackTrace();
                        Logger.debug("IMSocket", "[ERROR]IMSocket:" + ex.toString());
                }
        }

        // Returns 0 on success or when idle, -1 on I/O failure or closed stream, -3 on bad packet data.
        private int receivePacket() {
                int result;
                try {
                        // Reads only when bytes are waiting; otherwise the idle branch sleeps one
                        // second, so the reader polls about once a second and notices stopped
                        // within that time.
                        if (this.input.available() > 0) {
                                Logger.debug("IMSocket", "IMSocket rev data:" + this.input.available());
                                final int readPacketLength = this.readPacketLength();
                                // Negative lengths and lengths above 1048576 bytes (1 MiB) are
                                // rejected with -3, which makes run() close the connection. This
                                // includes the -1 from a stream that ends inside the length field.
                                if (readPacketLength < 0 || readPacketLength > 1048576) {
                                        Logger.debug("IMSocket", "** error packet data***");
                                        return -3;
                                }
                                if (readPacketLength > this.receiveBuffer.length) {
                                        this.receiveBuffer = new byte[readPacketLength];
                                }
                                // the length field counts its own four bytes, which are already read
                                final int bodyLength = readPacketLength - 4;
                                // Example: a length field of 20 means 16 body bytes; the first
                                // read may return fewer, and the loop below sleeps 10 ms between
                                // reads until all 16 are in.
                                int i = this.input.read(this.receiveBuffer, 0, bodyLength);
                                while (i < bodyLength) {
                                        TimerManager.getInstance();
                                        TimerManager.sleep(10L);
                                        final int read = this.input.read(this.receiveBuffer, i, bodyLength - i);
                                        if (read == -1) {
                                                Logger.debug("IMSocket", "*** Data stream closed!");
                                                // Setting stopped here ends the reader loop after
                                                // run() closes the connection.
                                                this.stopped = true;
                                                return -1;
                                        }
                                        i += read;
                                }
                                final byte[] packetBytes = new byte[bodyLength];
                                // The body is decrypted with the same cipher that just decrypted
                                // the length, continuing its keystream; processing them in any
                                // other order would garble both.
                                if (this.handshakeDone) {
                                        this.decryptCipher.process(this.receiveBuffer, bodyLength, packetBytes);
                                }
                                else {
                                        System.arraycopy(this.receiveBuffer, 0, packetBytes, 0, bodyLength);
                                }
                                Packet fromBytes;
                                // A packet whose header fails to parse is treated as null and
                                // dropped without reaching the engine.
                                if ((fromBytes = Packet.fromBytes(packetBytes)).getHeader() == null) {      fromBytes = null;   }
                                if (fromBytes == null) {
                                        Logger.debug("IMSocket", "*** error packet data !");
                                }
                                else {
                                        Logger.debug("IMSocket", "Receive LinkFrame:" + fromBytes.getHeader().toString());
                                        if (fromBytes == null || fromBytes.getHeader() == null) {
                                                Logger.debug("IMSocket", "bad PacketRev LinkFrame:");
                                        }
                                        else {
                                                final PacketHeader header = fromBytes.getHeader();
                                                // A service 1, command 1 reply is both a possible
                                                // handshake and an ordinary response, so it is still
                                                // submitted. When its result is 200 the key is set
                                                // up first, so the next frame is decrypted.
                                                if (1 == header.sid && 1 == header.cid) {
                                                        if (header.res == 200) {
                                                                this.performHandshake(fromBytes.getBody());
                                                        }
                                                        this.engine.submit(new IncomingPacketTransaction(this.engine, new Short(header.serial), fromBytes));
                                                }
                                                else if (2 != header.sid || header.cid != 101) {
                                                        this.engine.submit(new IncomingPacketTransaction(this.engine, new Short(header.serial), fromBytes));
                                                }
                                        }
                                }
                        }
                        else {
                                TimerManager.getInstance();
                                TimerManager.sleep(1000L);
                        }
                        result = 0;
                }
                catch (IOException ex) {
                        ex.printStackTrace();
                        Logger.debug("IMSocket", "[ERROR]IMSocket run:" + ex.toString());
                        result = -1;
                }
                catch (Exception ex2) {
                        ex2.printStackTrace();
                        Logger.debug("IMSocket", "[ERROR]IMSocket run:" + ex2.toString());
                        result = -3;
                }
                return result;
        }

        // Reads the little-endian packet length, decrypting it once the handshake is done.
        private int readPacketLength() throws IOException {
                final byte[] buf = new byte[4];
                // Loops because a read may return fewer than four bytes; it returns -1 only when
                // the stream ends first.
                for (int n = 0; n < 4; ) {
                        final int read = this.input.read(buf, n, 4 - n);
                        if (read < 0) {
                                return -1;
                        }
                        n += read;
                }
                // Decrypted in place, which advances the receive keystream by four bytes before
                // the body is processed.
                if (this.handshakeDone) {
                        try {
                                this.decryptCipher.process(buf, 4, buf);
                        }
                        catch (Exception ex) {
                                ex.printStackTrace();
                        }
                }
                // Byte 0 is least significant: bytes 0x14, 0x00, 0x00, 0x00 give 20. A set top bit
                // in byte 3 gives a negative value, which receivePacket rejects.
                return ((buf[0] & 0xFF) << 0) + ((buf[1] & 0xFF) << 8) + ((buf[2] & 0xFF) << 16) + ((buf[3] & 0xFF) << 24);
        }

        public final String getHost() {
                return this.host;
        }

        public final int getPort() {
                return this.port;
        }

        /**
         * Empty: this channel does nothing with transactions handed to it.
         */
        @Override
        public final void handle(final Transaction transaction) {
        }

        @Override
        public final void send(final Object o, final Transaction transaction) {
                // Objects other than Packet are ignored without notice.
                if (o instanceof Packet) {
                        final Packet packet = (Packet) o;
                        packet.updateHeaderLength();
                        // Stamps the transaction's sequence id as the packet serial; it is the
                        // same key the engine uses for pending transactions and for deliverStatus
                        // below.
                        packet.setSerial(transaction.getSequenceId());
                        final PacketBuffer buffer = packet.buffer;
                        // Copies the written part of the packet buffer, so the first four bytes
                        // can be overwritten with the length without touching packet.buffer.
                        byte[] frame = new byte[buffer.writePos];
                        System.arraycopy(buffer.data, 0, frame, 0, buffer.writePos);
                        final int writePos = packet.buffer.writePos;
                        // the first four bytes carry the frame length, little-endian
                        frame[0] = (byte)(writePos >>> 0 & 0xFF);
                        frame[1] = (byte)(writePos >>> 8 & 0xFF);
                        frame[2] = (byte)(writePos >>> 16 & 0xFF);
                        frame[3] = (byte)(writePos >>> 24 & 0xFF);
                        Logger.debug("IMSocket", "Send LinkFrame:" + packet.getHeader().toString());
                        // The whole frame, length included, is encrypted, matching the receiver,
                        // which decrypts the length first and then the body. For example, writePos
                        // 20 puts 0x14, 0x00, 0x00, 0x00 in front before encryption.
                        if (this.handshakeDone) {
                                Logger.debug("IMSocket", "isShakeHand");
                                final byte[] encrypted = new byte[writePos];
                                try {
                                        this.encryptCipher.process(frame, writePos, encrypted);
                                        frame = encrypted;
                                }
                                catch (Exception ex) {
                                        ex.printStackTrace();
                                        frame = encrypted;
                                }
                        }
                        try {
                                // While unconnected the frame is dropped and no status is
                                // delivered; only a write failure reports -1 to the engine for
                                // this transaction's sequence id.
                                if (this.connected) {
                                        this.output.write(frame, 0, writePos);
                                        this.output.flush();
                                }
                        }
                        catch (IOException ex2) {
                                Logger.debug("IMSocket", "send packet fail = " + ex2.getMessage());
                                ex2.printStackTrace();
                                this.engine.deliverStatus(new Short(transaction.getSequenceId()), -1);
                        }
                }
        }

        public final void setHost(final String host) {
                this.host = host;
        }

        public final void setPort(final int port) {
                this.port = port;
        }

        /**
         * stopped is set first so the reader exits its loop; handshakeDone is cleared so the next
         * connection exchanges frames in plaintext until a new key arrives.
         */
        public final void close() {
                this.stopped = true;
                this.closeStreams();
                this.handshakeDone = false;
                Logger.debug("IMSocket", "step close");
        }

        public final boolean connect() {
                // An open connection is reused as it is.
                if (this.connected) {
                        return true;
                }
                // the reader of a closed connection ends within its 1 s poll; wait for it, or on its
                // way out it would mark the new connection unconnected and no reader would start
                final Thread reader = this.thread;
                // Skips the join when called from the reader itself, since a thread joining itself
                // would never return.
                if (reader != null && reader != Thread.currentThread()) {
                        try {
                                reader.join();
                        }
                        catch (InterruptedException ex) {
                                ex.printStackTrace();
                        }
                }
                try {
                        (this.connector = ConnectorFactory.getConnector()).open(this.host, this.port);
                        this.input = this.connector.getInputStream();
                        this.output = this.connector.getOutputStream();
                        Logger.debug("IMSocket", "connect end");
                }
                catch (IOException ex) {
                        ex.printStackTrace();
                        this.connector = null;
                        this.input = null;
                        this.output = null;
                        Logger.debug("IMSocket", "[ERROR]" + ex.toString());
                        Logger.debug("IMSocket", "连接IO 异常");
                        return false;
                }
                catch (Exception ex2) {
                        Logger.debug("IMSocket", "[ERROR]" + ex2.toString());
                        return false;
                }
                // Marks the connection usable for send() before any reader runs.
                this.connected = true;
                // A reader still marked running is kept; otherwise stopped is cleared before start
                // so the new loop runs.
                if (!this.threadRunning) {
                        this.thread = new Thread(this);
                        this.threadRunning = true;
                        this.stopped = false;
                        this.thread.start();
                }
                return this.connected;
        }

        @Override
        public final void run() {
                Logger.debug("IMSocket", "IMSocket Run");
                // Any negative result closes the connection, which sets stopped, so one failure
                // ends the loop.
                while (!this.stopped) {
                        if (this.receivePacket() < 0) {
                                this.close();
                        }
                }
                // Resets the reader state so the next connect() starts a fresh reader; connected
                // is cleared here too, which is why connect() waits for this exit.
                this.threadRunning = false;
                this.connected = false;
                this.thread = null;
                Logger.debug("IMSocket", "thread will end");
        }
}
