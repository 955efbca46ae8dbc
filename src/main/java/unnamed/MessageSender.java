package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class MessageSender {
    
    // largest packet the response header can describe: 16 bit body length plus header words
    private static final int MAX_PACKET_LENGTH = 65535 + (255 << 1);

    /**
     * Starts at a random value so that counters differ between runs.
     */
    private volatile int requestCounter = StoreUtil.randomBelow(Integer.MAX_VALUE);
    private byte version;
    private byte mode;
    private byte channel;
    private int deviceId;
    private byte option;
    private int siteId;
    private String secret;
    private String url;

    public MessageSender(int i, byte byte0, byte byte1, byte byte2, int j, 
            byte byte3, int k, String s, String s1) {
        version = byte0;
        mode = byte1;
        channel = byte2;
        deviceId = j;
        option = byte3;
        siteId = k;
        secret = s;
        url = s1;
    }

    public final Packet send(byte byte0, String s, int i, int j, byte abyte0[], 
            byte abyte1[]) {
        Object obj = null;
        int k = 1;
        requestCounter += k;
        // Wraps to 1 before overflow; only the low 16 bits are sent.
        if (requestCounter == Integer.MAX_VALUE) {
            requestCounter = k;
        }
        k = 12;
        k += 6;
        int l;
        // l is the 18 byte header plus the optional abyte0; j1 adds the required abyte1.
        int j1 = (l = k + (abyte0 == null ? 0 : abyte0.length)) + abyte1.length;
        ByteArrayOutputStream bytearrayoutputstream = 
                new ByteArrayOutputStream(j1);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            dataoutputstream.writeByte(1);
            // The header and abyte0 length is sent in 2 byte words, masked to one byte, so it goes
            // wrong beyond 511 bytes or at an odd length.
            dataoutputstream.writeByte(l >> 1 & 255);
            dataoutputstream.writeShort(abyte1.length);
            dataoutputstream.writeByte(version);
            dataoutputstream.writeByte(mode);
            dataoutputstream.writeByte(channel);
            dataoutputstream.writeByte(option);
            dataoutputstream.writeShort(deviceId);
            dataoutputstream.writeShort(siteId);
            dataoutputstream.writeShort(requestCounter);
            // These zero bytes are placeholders; the 16 bit checksum written later at offset 14
            // replaces them.
            dataoutputstream.writeShort(0);
            dataoutputstream.writeByte(byte0);
            dataoutputstream.writeByte(0);
        } catch (Exception ex) {
        }
        byte abyte2[] = bytearrayoutputstream.toByteArray();
        try {
            bytearrayoutputstream.close();
        } catch (Exception ex1) {
        }
        byte abyte3[] = NetUtil.computeSignature(deviceId, option, version, mode, siteId, channel, secret);
        // the checksum over header and payload goes into the header at offset 14
        NetUtil.writeBigEndian(NetUtil.hashAll(abyte3, abyte2, abyte0, abyte1), 2, abyte2, 14);
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;
        Packet packet = null;
        byte abyte4[] = null;
        try {
            String s1 = NetUtil.buildUrl(url, s, i, j);
            httpconnection = (HttpConnection) Connector.open(s1);
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", 
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
            outputstream = httpconnection.openOutputStream();
            outputstream.write(abyte2);
            if (abyte0 != null)
                outputstream.write(abyte0);
            outputstream.write(abyte1);
            inputstream = httpconnection.openInputStream();
            // Status 3 means a non-200 response, 4 means fewer than 6 bytes, and 5 means any
            // exception; other results wrap the raw bytes.
            if (httpconnection.getResponseCode() != 200) {
                packet = new Packet(3);
                return packet;
            }
            int i1 = 0;
            int j2;
            long contentLength = ((ContentConnection) httpconnection).getLength();
            if (contentLength > 0 && contentLength <= MAX_PACKET_LENGTH) {
                j2 = (int) contentLength;
                abyte4 = new byte[j2];
                i1 += readFully(abyte4, 0, j2, inputstream);
            } else {
                // no content length: read the 6 byte header first, then the rest it announces
                abyte4 = new byte[k = 6];
                if ((i1 = readFully(abyte4, 0, k, inputstream)) == 6) {
                    // The body length plus the header word count times 2 gives the full size; 6 is
                    // subtracted since those bytes are already read.
                    int lh = NetUtil.readUnsignedShort(abyte4, 2)
                            + (((abyte4[1] & 0xff) << 1) - 6);
                    if (lh > 0) {
                        byte abyte6[] = new byte[lh + 6];
                        System.arraycopy(abyte4, 0, abyte6, 0, 6);
                        abyte4 = abyte6;
                        i1 += readFully(abyte4, 6, lh, inputstream);
                    }
                }
            }
            if (i1 < 6) {
                packet = new Packet(4);
                return packet;
            }
        } catch (Exception exception) {
            packet = new Packet(5);
            return packet;
        } finally {
            try {
                if (inputstream != null)
                    inputstream.close();
                if (outputstream != null)
                    outputstream.close();
                if (httpconnection != null)
                    httpconnection.close();
            } catch (Exception exception2) {
            }
        }
        packet = new Packet(abyte4);
        return packet;
    }

     private static int readFully(byte[] buf, int off, int len, InputStream in) throws IOException
    {
        // Stops early at end of stream and returns the number of bytes actually read.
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
