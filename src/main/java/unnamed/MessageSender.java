/*
 * Builds a binary request, signs it, posts it over HTTP and returns the reply wrapped in a Packet.
 * The constructor fixes the identity fields that each request header carries. send lays out an 18
 * byte header, stamps a hash over header, extra and body into it, and writes all three to the
 * connection. It then reads a reply sized either by Content-Length or by the reply's own header.
 * Failures come back as Packets built from a number code rather than from bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageSender {
    
    // largest packet the response header can describe: 16 bit body length plus header words
    private static final int MAX_PACKET_LENGTH = 65535 + (255 << 1);

    /**
     * Starts at a random value and send increments it once per request; only its low 16 bits reach
     * the header.
     */
    private volatile int requestCounter = StoreUtil.randomBelow(Integer.MAX_VALUE);
    private byte version;
    private byte carrierId;
    private byte channel;
    private int gameId;
    private byte option;
    private int deviceId;
    private String secret;
    private String url;

    public MessageSender(int unused, byte version, byte carrierId, byte channel, int gameId, 
            byte option, int deviceId, String secret, String url) {
        this.version = version;
        this.carrierId = carrierId;
        this.channel = channel;
        this.gameId = gameId;
        this.option = option;
        this.deviceId = deviceId;
        this.secret = secret;
        this.url = url;
    }

    public final Packet send(byte type, String path, int port, int version, byte extra[], 
            byte body[]) {
        requestCounter += 1;
        if (requestCounter == Integer.MAX_VALUE) {
            requestCounter = 1;
        }
        // headerLength is the 18 byte header plus the optional extra; totalLength adds the body.
        int headerLength = 18 + (extra == null ? 0 : extra.length);
        int totalLength = headerLength + body.length;
        ByteArrayOutputStream bytearrayoutputstream = 
                new ByteArrayOutputStream(totalLength);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            // Header layout by offset: 0 is the marker 1, 1 is the header length in words, 2-3 the
            // body length, 4-7 version, carrier, channel and option, 8-9 game, 10-11 device, 12-13
            // counter, 14-15 the hash slot, 16 the type and 17 a zero.
            dataoutputstream.writeByte(1);
            // The header and extra length is sent in 2 byte words, masked to one byte, so it goes
            // wrong beyond 511 bytes or at an odd length.
            dataoutputstream.writeByte(headerLength >> 1 & 255);
            dataoutputstream.writeShort(body.length);
            dataoutputstream.writeByte(this.version);
            dataoutputstream.writeByte(carrierId);
            dataoutputstream.writeByte(channel);
            dataoutputstream.writeByte(option);
            dataoutputstream.writeShort(gameId);
            dataoutputstream.writeShort(deviceId);
            dataoutputstream.writeShort(requestCounter);
            // Reserves the hash slot as zero; the hash below is computed while the slot still
            // holds zero, and only then is it written over.
            dataoutputstream.writeShort(0);
            dataoutputstream.writeByte(type);
            dataoutputstream.writeByte(0);
        } catch (Exception ex) {
        }
        byte header[] = bytearrayoutputstream.toByteArray();
        try {
            bytearrayoutputstream.close();
        } catch (Exception ex) {
        }
        // Built only from constructor fields and the secret, and passed to hashAll ahead of
        // header, extra and body.
        byte signature[] = NetUtil.computeSignature(gameId, option, this.version, carrierId, deviceId, channel, secret);
        // the checksum over header and payload goes into the header at offset 14
        NetUtil.writeBigEndian(NetUtil.hashAll(signature, header, extra, body), 2, header, 14);
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;
        byte response[] = null;
        try {
            httpconnection = (HttpConnection) Connector.open(NetUtil.buildUrl(url, path, port, version));
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", 
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
            outputstream = httpconnection.openOutputStream();
            // Writes header, then extra if present, then body, which is the same order in which
            // they were hashed.
            outputstream.write(header);
            if (extra != null)
                outputstream.write(extra);
            outputstream.write(body);
            inputstream = httpconnection.openInputStream();
            // A non-200 status yields code 3; the finally block still closes whatever was opened.
            if (httpconnection.getResponseCode() != 200) {
                return new Packet(3);
            }
            int received = 0;
            long contentLength = httpconnection.getLength();
            // The limit is 65535 + 510 = 66045. A known length within it is read in one pass;
            // readFully may stop early at end of stream and leave trailing zeros, so only received
            // holds the real count.
            if (contentLength > 0 && contentLength <= MAX_PACKET_LENGTH) {
                response = new byte[(int) contentLength];
                received += readFully(response, 0, response.length, inputstream);
            } else {
                // no content length: read the 6 byte header first, then the rest it announces
                response = new byte[6];
                if ((received = readFully(response, 0, 6, inputstream)) == 6) {
                    // Byte 1 counts header words and bytes 2-3 the body, as in the request. Header
                    // byte 9 and body 100 give 100 + 18 - 6 = 112 more bytes, 118 in all. A zero
                    // or negative remainder keeps the 6 byte array as the whole reply.
                    int remaining = NetUtil.readUnsignedShort(response, 2)
                            + (((response[1] & 0xff) << 1) - 6);
                    if (remaining > 0) {
                        byte whole[] = new byte[remaining + 6];
                        System.arraycopy(response, 0, whole, 0, 6);
                        response = whole;
                        received += readFully(response, 6, remaining, inputstream);
                    }
                }
            }
            // Fewer than 6 bytes cannot hold the length fields, so code 4 is returned; any
            // exception, from opening the URL to reading, gives code 5.
            if (received < 6) {
                return new Packet(4);
            }
        } catch (Exception exception) {
            return new Packet(5);
        } finally {
            try {
                if (inputstream != null)
                    inputstream.close();
                if (outputstream != null)
                    outputstream.close();
                if (httpconnection != null)
                    httpconnection.close();
            } catch (Exception exception) {
            }
        }
        return new Packet(response);
    }

     /**
      * Loops because one read may return fewer bytes than asked. It stops at end of stream and
      * returns how many bytes were stored, which can be below len.
      */
     private static int readFully(byte[] buf, int off, int len, InputStream in) throws IOException
    {
        int origLen = len, read;
        while (len > 0) {
            if ((read = in.read(buf, off, len)) < 0) {
                break;
            } else {
                off += read;
                len -= read;
            }
        }
        return origLen - len;
    }

}
