/*
 * Builds request signatures and checksums, moves unsigned and big-endian integers in and out of
 * byte arrays, assembles service URLs, and sends messages that must come back with a good status.
 * computeSignature makes an 8-byte signature from a secret and device fields. hashAll chains a
 * checksum over message parts using that signature. sendChecked sends through a MessageSender and
 * rejects replies with a non-zero status or an unexpected type. Every method is static and keeps
 * no state between calls.
 */
package unnamed;

import java.io.IOException;

public final class NetUtil {
    /**
     * The 32-bit checksum is chained over the secret and then the key string, and written twice to
     * fill 8 bytes.
     */
    public static final byte[] computeSignature(final int gameId,
            final int option,
            final int version,
            final int carrierId,
            final int deviceId,
            final int channel,
            final String secret) {
        final String keyString = StoreUtil.toKeyString(gameId, option, version, carrierId,
                deviceId, channel);
        // The secret is hashed from a seed of 0, and that result seeds the pass over the key
        // string.
        int hash = StoreUtil.checksum(0, null, secret.getBytes(), 4);
        hash = StoreUtil.checksum(hash, null, keyString.getBytes(), 4);
        final byte[] signature = new byte[8];
        writeBigEndian(hash, 4, signature, 0);
        writeBigEndian(hash, 4, signature, 4);
        return signature;
    }

    /**
     * Chains the checksum over whichever of header, extra and body are non-null, in that order,
     * each after the signature. If all three are null the result is 0.
     */
    public static final int hashAll(final byte[] signature,
            final byte[] header, final byte[] extra, final byte[] body) {
        int hash = 0;
        if (header != null) {
            hash = StoreUtil.checksum(hash, signature, header, 2);
        }
        if (extra != null) {
            hash = StoreUtil.checksum(hash, signature, extra, 2);
        }
        if (body != null) {
            hash = StoreUtil.checksum(hash, signature, body, 2);
        }
        return hash;
    }

    /**
     * Widens a signed byte to 0..255: a stored -1 gives 255, and 127 stays 127.
     */
    public static final int readUnsignedByte(final byte[] bytes,
            final int offset) {
        int value;
        if ((value = bytes[offset]) < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Reads the high byte first, so bytes 0x01, 0x02 give 258.
     */
    public static final int readUnsignedShort(final byte[] bytes,
            final int offset) {
        final int high = readUnsignedByte(bytes, offset);
        final int low = readUnsignedByte(bytes, offset + 1);
        return (high << 8) + low;
    }

    /**
     * Fills byteCount bytes from the end backwards with the low byte of value each time. For
     * 0x01020304 and a count of 4 the bytes are 1, 2, 3, 4; a smaller count keeps only the lowest
     * bytes.
     */
    public static final void writeBigEndian(long value, final int byteCount,
            final byte[] out, final int offset) {
        for (int i = 0; i < byteCount; ++i) {
            out[offset + byteCount - i - 1] = (byte) (value & 0xffL);
            value >>= 8;
        }
    }

    public static final String buildUrl(final String host, final String path,
            final int port, final int version) {
        StringBuffer builder;
        if (0 == host.compareTo("stage")
                || 0 == host.compareTo("live")) {
            builder = new StringBuffer("http://");
            builder.append(path);
            if (port > 0) {
                builder.append(Integer.toString(port));
            }
            if (0 == host.compareTo("stage")) {
                builder.append("-stage");
            }
            builder.append(".gameportal.example");
        } else {
            builder = new StringBuffer(host);
        }
        final int endIndex = builder.length();
        // An empty custom host makes charAt(-1) throw StringIndexOutOfBoundsException.
        final boolean endsWithSlash = '/' == builder.charAt(endIndex - 1);
        if (version > 0) {
            if (endsWithSlash) {
                builder.insert(endIndex - 1, version).insert(endIndex - 1,
                        ':');
            } else {
                builder.append(':').append(version);
            }
        }
        if (!endsWithSlash) {
            builder.append('/');
        }
        builder.append(path);
        builder.append("/fe");
        return builder.toString();
    }

    /**
     * A zero expectedReplyType accepts any reply type. The IOException carries no message, so a
     * bad status and a wrong type look the same to callers.
     */
    public static final Packet sendChecked(final MessageSender messageSender,
            final byte messageType,
            final String path,
            final int port,
            final int version,
            final byte[] extra,
            final byte[] body,
            final byte expectedReplyType) throws IOException {
        final Packet response;
        if ((response = messageSender.send(messageType, path, port,
                version, extra, body)).status != 0) {
            throw new IOException();
        }
        if (expectedReplyType != 0 && expectedReplyType != response.type) {
            throw new IOException();
        }
        return response;
    }
}
