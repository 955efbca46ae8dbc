/*
 * Starts a loopback HttpServer for each test that records the path and body of the one request it
 * gets and answers with whatever status, body and framing the test has set. The tests check the
 * request header's offsets and checksum, how replies are read with and without a Content-Length,
 * the status codes given for failures, and how MessageStore splits a table reply at its terminator
 * keys.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** MessageSender, Packet and MessageStore against a loopback HTTP server that records the request. */
public class ProtocolTest {
    private HttpServer server;
    private byte[] request;
    private String path;
    /**
     * status, reply and chunked are set by each test before it sends, and the handler reads them
     * per request.
     */
    private int status = 200;
    private byte[] reply;
    /**
     * When set, the handler passes 0 as the length, which makes HttpServer send the body chunked,
     * with no Content-Length.
     */
    private boolean chunked;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port, and sender() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            request = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(status, chunked ? 0 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MessageSender sender() {
        // Some of these values reappear in the request header: the byte 2 at offset 5, 56 at
        // offsets 8-9 and 8 at offsets 10-11, as the first test asserts.
        return new MessageSender(1, (byte) 0, (byte) 2, (byte) 1, 56, (byte) 1, 8, "APP_ID",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Builds a reply: byte 0 is 1, byte 1 gives three header words (six bytes), byte 3 holds the
     * payload length's low byte, so only payloads under 256 bytes are framed right, and byte 4
     * holds the type.
     */
    private static byte[] packet(int type, byte[] payload) {
        byte[] data = new byte[6 + payload.length];
        data[0] = 1;
        data[1] = 3;
        data[3] = (byte) payload.length;
        data[4] = (byte) type;
        System.arraycopy(payload, 0, data, 6, payload.length);
        return data;
    }

    @Test
    public void theHeaderCarriesLengthsTypeAndTheChecksumAtOffset14() {
        reply = packet(87, new byte[]{5});
        Packet response = sender().send((byte) 88, "mp", -1, -1, null, new byte[]{1});
        assertEquals("/mp/fe", path);
        // Nine header words make 18 bytes, plus the one-byte payload, for 19.
        assertEquals(19, request.length);
        assertEquals(1, request[0]);
        assertEquals("header words", 9, request[1]);
        assertEquals("payload length", 1, NetUtil.readUnsignedShort(request, 2));
        assertEquals(2, request[5]);
        assertEquals(56, NetUtil.readUnsignedShort(request, 8));
        assertEquals(8, NetUtil.readUnsignedShort(request, 10));
        assertEquals(88, request[16]);
        byte[] header = Arrays.copyOf(request, 18);
        // The checksum covers the header with its own two bytes at offset 14 zeroed, hashed after
        // the signature with no key and then the payload, and only its low 16 bits are sent.
        header[14] = header[15] = 0;
        byte[] signature = NetUtil.computeSignature(56, 1, 0, 2, 8, 1, "APP_ID");
        assertEquals(NetUtil.hashAll(signature, header, null, new byte[]{1}) & 0xffff, NetUtil.readUnsignedShort(request, 14));

        // Status 0 marks a reply that was read in full.
        assertEquals(0, response.status);
        assertEquals(87, response.type);
        assertArrayEquals(new byte[]{5}, response.payload);
    }

    @Test
    public void aReplyWithoutContentLengthIsReadByItsHeader() {
        reply = packet(80, new byte[]{9, 8, 7});
        // With no Content-Length, the payload length in the reply's own header tells the sender
        // where the body ends.
        chunked = true;
        Packet response = sender().send((byte) 90, "mp", -1, -1, null, new byte[]{0});
        assertEquals(80, response.type);
        assertArrayEquals(new byte[]{9, 8, 7}, response.payload);
    }

    @Test
    public void failuresGiveStatusThreeFourAndFive() throws IOException {
        reply = packet(87, new byte[0]);
        // Even a 2xx code other than 200 counts as failure and gives status 3.
        status = 202;
        assertEquals("not 200", 3, sender().send((byte) 88, "mp", -1, -1, null, new byte[]{1}).status);
        status = 200;
        // Three bytes are shorter than the six-byte reply header, which gives status 4.
        reply = new byte[]{1, 3, 0};
        assertEquals("too short", 4, sender().send((byte) 88, "mp", -1, -1, null, new byte[]{1}).status);
        int closed;
        // The port is bound and released at once, so the connection to it should be refused and
        // give status 5.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MessageSender nowhere = new MessageSender(1, (byte) 0, (byte) 2, (byte) 1, 56, (byte) 1, 8, "APP_ID", "http://127.0.0.1:" + closed + "/");
        assertEquals("no connection", 5, nowhere.send((byte) 88, "mp", -1, -1, null, new byte[]{1}).status);
        try {
            // sendChecked is expected to turn a failed send into an IOException.
            NetUtil.sendChecked(nowhere, (byte) 88, "mp", -1, -1, null, new byte[]{1}, (byte) 87);
            fail("a failed send throws");
        } catch (IOException expected) {
        }
    }

    @Test
    public void tablesStopAtTheTerminatorOfTheirKey() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two tables follow, each a kind byte and an entry count, then pairs of an int key and a
        // UTF name.
        out.writeByte(2);
        out.writeByte(1);
        out.writeByte(4);
        // The MIN_VALUE key ends kind 1's table after two entries, so the fourth entry is never
        // kept.
        int[] low = {700, 500, Integer.MIN_VALUE, 100};
        for (int i = 0; i < 4; i++) {
            out.writeInt(low[i]);
            out.writeUTF("L" + i);
        }
        // For the flagged kind 0x81, MAX_VALUE is the terminator instead, and since it comes first
        // the table stays empty.
        out.writeByte(0x81);
        out.writeByte(2);
        out.writeInt(Integer.MAX_VALUE);
        out.writeUTF("end");
        out.writeInt(5);
        out.writeUTF("after");
        reply = packet(87, bytes.toByteArray());
        MessageStore store = new MessageStore(sender());
        store.load((byte) 1);
        assertEquals(2, store.countOf((byte) 1));
        assertArrayEquals(new String[]{"L0", "L1"}, store.namesOf((byte) 1));
        assertArrayEquals(new int[]{700, 500}, store.keysOf((byte) 1));
        assertEquals("a flagged kind ends at MAX_VALUE", 0, store.countOf((byte) 0x81));

        // A reply of type 86 instead of 87 must make load throw.
        reply = packet(86, new byte[0]);
        try {
            store.load((byte) 1);
            fail("a reply of another type is refused");
        } catch (IOException expected) {
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        // Reads until read returns 0 or -1, which ends at the end of the request body.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
