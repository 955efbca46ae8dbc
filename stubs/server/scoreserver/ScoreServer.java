/*
 * Stand-in for the game's score server, which is not part of this project. It serves the two
 * messages that MessageStore sends through MessageSender: type 90 uploads scores (answered with
 * type 80), type 88 asks for the table of one kind (answered with type 87: the uploaded entries of
 * that kind, highest first, at most five). Entries are kept in memory while it runs. A request
 * whose checksum does not match is refused with HTTP 400.
 *
 * After mvn package, start it with (the game's NetUtil makes the checksum):
 *   java -cp target/classes:target/microemulator-2.0.4.jar stubs/server/scoreserver/ScoreServer.java [port]
 */
package scoreserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.NetUtil;

public final class ScoreServer {
    /** The secret the MIDlet signs its requests with. */
    private static final String SECRET = "APP_ID";

    private static final class Entry {
        final int kind;
        final int score;
        final String name;

        Entry(int kind, int score, String name) {
            this.kind = kind;
            this.score = score;
            this.name = name;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final HttpServer server;

    private ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback port; 0 takes a free one. */
    public static ScoreServer start(int port) throws IOException {
        return new ScoreServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ScoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("score server on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            received.write(buffer, 0, n);
        }
        byte[] request = received.toByteArray();
        byte[] reply = null;
        if (request.length >= 18 && request.length == (request[1] & 0xff) * 2 + NetUtil.readUnsignedShort(request, 2)
                && checksumMatches(request)) {
            byte[] body = Arrays.copyOfRange(request, (request[1] & 0xff) * 2, request.length);
            switch (request[16]) {
                case 90:
                    reply = packet(80, upload(body));
                    break;
                case 88:
                    reply = packet(87, table(body[0]));
                    break;
                default:
            }
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    /** The header's checksum is taken with its own two bytes at zero, as MessageSender does. */
    private static boolean checksumMatches(byte[] request) {
        int headerLength = (request[1] & 0xff) * 2;
        byte[] header = Arrays.copyOf(request, 18);
        header[14] = 0;
        header[15] = 0;
        byte[] key = headerLength > 18 ? Arrays.copyOfRange(request, 18, headerLength) : null;
        byte[] body = Arrays.copyOfRange(request, headerLength, request.length);
        byte[] signature = NetUtil.computeSignature(NetUtil.readUnsignedShort(request, 8), request[7], request[4], request[5],
                NetUtil.readUnsignedShort(request, 10), request[6], SECRET);
        return (NetUtil.hashAll(signature, header, key, body) & 0xffff) == NetUtil.readUnsignedShort(request, 14);
    }

    private byte[] upload(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            int kind = in.readUnsignedByte();
            int score = in.readInt();
            String name = in.readUTF();
            in.readUTF();
            synchronized (entries) {
                entries.add(new Entry(kind, score, name));
            }
        }
        return new byte[0];
    }

    private byte[] table(int kind) throws IOException {
        List<Entry> best = new ArrayList<>();
        synchronized (entries) {
            for (Entry e : entries) if (e.kind == (kind & 0xff)) best.add(e);
        }
        best.sort(Comparator.comparingInt((Entry e) -> e.score).reversed());
        best = best.subList(0, Math.min(5, best.size()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(kind);
        out.writeByte(best.size());
        for (Entry e : best) {
            out.writeInt(e.score);
            out.writeUTF(e.name);
        }
        return bytes.toByteArray();
    }

    /** A reply in the layout Packet reads: three header words, the type at offset 4. */
    private static byte[] packet(int type, byte[] payload) {
        byte[] data = new byte[6 + payload.length];
        data[0] = 1;
        data[1] = 3;
        NetUtil.writeBigEndian(payload.length, 2, data, 2);
        data[4] = (byte) type;
        System.arraycopy(payload, 0, data, 6, payload.length);
        return data;
    }
}
