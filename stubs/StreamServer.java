/*
 * Stand-in for the radio stations' stream servers: the stations in the screens' string arrays
 * point at it (http://localhost:18000/...). It is not part of the app.
 *
 * Start it with:  java stubs/StreamServer.java [port]      (port 18000 by default)
 *
 * On localhost it serves
 *   /radioNNNNNN/K          an endless MP3 stream (silent frames it makes itself, 128 kbit/s, paced
 *                           in real time) to each listener, up to MAX_LISTENERS at once;
 *   /7.html                 SHOUTcast-style stats of its own state:
 *                           current,status,peak,max,unique,bitrate,song title
 *                           (listeners connected now, 1 while on air, the most at once so far, the
 *                           most it allows, distinct addresses among those connected, the bitrate it
 *                           sends at, and the title of the made-up song it is "sending" now);
 *   /files/jazz-sample.mp3  a short MP3 with an ID3v2.3 tag (title, artist, album, year).
 * Tests start it in-process: new StreamServer(0).start(), port(), stop().
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StreamServer {
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;
    static final String[] SONGS = {"Loopback Blues", "Port 18000 Shuffle",
            "Midnight at the Localhost", "Silent Frames (Extended Mix)"};
    static final long SONG_MILLIS = 90_000;
    // MPEG-1 Layer III, 128 kbit/s, 48 kHz, mono: 384 bytes and 24 ms per frame. The side info
    // and main data are all zero, which decodes as silence.
    static final byte[] FRAME = new byte[384];
    static final long FRAME_MILLIS = 24;
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x94;
        FRAME[3] = (byte) 0xC0;
    }
    static final byte[] SAMPLE = sampleFile("Blue Porch Evening", "The Stand-in Trio",
            "Local Sessions", "2024");

    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final long startMillis = System.currentTimeMillis();
    // Listener figures, guarded by this.
    private final Map<InetAddress, Integer> listenersByAddress = new HashMap<>();
    private int current;
    private int peak;

    public StreamServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 18000);
        server.start();
        System.out.println("Stream server stand-in on http://localhost:" + server.port() + "/");
    }

    /** The port it listens on (the one chosen for it when constructed with 0). */
    public int port() {
        return serverSocket.getLocalPort();
    }

    public StreamServer start() {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    clients.add(socket);
                    Thread client = new Thread(() -> serve(socket));
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "StreamServer").start();
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : clients) {
            socket.close();
        }
    }

    /** The title of the song it is sending now: the made-up titles take turns. */
    String songTitle() {
        return SONGS[(int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % SONGS.length)];
    }

    synchronized String statsLine() {
        // The status field is fixed at 1; a SHOUTcast server reports 0 there when no source is
        // feeding the stream.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listenersByAddress.size() + ","
                + BITRATE + "," + songTitle();
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            // Headers are read and dropped, so a listener's Icy-MetaData request is ignored and
            // the stream carries no interleaved titles, unlike a SHOUTcast server, which inserts
            // them every icy-metaint bytes when asked.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // Headers: none matter here.
            }
            String path = request.length > 1 ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                reply(out, "200 OK", "text/html", html(statsLine()));
            } else if (path.equals("/files/jazz-sample.mp3")) {
                reply(out, "200 OK", "audio/mpeg", SAMPLE);
            } else if (path.matches("/radio\\d{6}/\\d+")) {
                stream(socket.getInetAddress(), out);
            } else {
                reply(out, "404 Not Found", "text/html", html("Not found: " + path));
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, or stop() closed its socket.
        } finally {
            clients.remove(socket);
        }
    }

    private void stream(InetAddress address, OutputStream out) throws IOException, InterruptedException {
        boolean full;
        synchronized (this) {
            full = current >= MAX_LISTENERS;
            if (!full) {
                current++;
                peak = Math.max(peak, current);
                listenersByAddress.merge(address, 1, Integer::sum);
            }
        }
        if (full) {
            reply(out, "503 Service Unavailable", "text/html", html("Server full"));
            return;
        }
        try {
            // The reply begins with an HTTP/1.0 status line; a SHOUTcast v1 server answers a
            // listener with an ICY 200 OK line instead.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long start = System.currentTimeMillis();
            for (long frames = 1; ; frames++) {
                out.write(FRAME);
                long wait = start + frames * FRAME_MILLIS - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } finally {
            synchronized (this) {
                current--;
                listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] html(String text) {
        return ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** An ID3v2.3 tag with the four text frames (ISO-8859-1), then three seconds of frames. */
    private static byte[] sampleFile(String title, String artist, String album, String year) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            int size = text.length + 1; // the encoding byte, 0, comes first
            frames.writeBytes(tag[0].getBytes(StandardCharsets.ISO_8859_1));
            frames.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
                    (byte) size, 0, 0, 0});
            frames.writeBytes(text);
        }
        int n = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f),
                (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        file.writeBytes(frames.toByteArray());
        for (int i = 0; i < 3000 / FRAME_MILLIS; i++) {
            file.writeBytes(FRAME);
        }
        return file.toByteArray();
    }
}
