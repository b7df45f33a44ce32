// Stand-in for the stations' SHOUTcast (v1) servers: one station per port, serving an endless
// silent MP3 stream (ICY 200 OK to non-browsers, HTTP to browsers), the /7.html status line,
// and /listen.pls and /listen.m3u playlists. Every figure it reports comes from what it saw.
// Run alone with `java stubs/server/RadioServer.java [port ...]` (default ports 8000 and 8001),
// or start it in-process from tests with RadioServer.start(...).

package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RadioServer {

    private static final int[] MP3_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int CHUNKS_PER_SECOND = 10;

    private final ServerSocket serverSocket;
    private final String stationName;
    private final int bitrateKbps;
    private final int maxListeners;
    private final byte[] silentFrame;
    private final Set<Socket> openSockets = new HashSet<>();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private final Map<String, StaticFile> files = new HashMap<>();
    private volatile String songTitle;
    private volatile boolean closed;
    private Thread acceptor;
    private int currentListeners;
    private int peakListeners;

    private record StaticFile(byte[] data, String contentType) {
    }

    private RadioServer(ServerSocket serverSocket, String stationName, int bitrateKbps,
                        String songTitle, int maxListeners) {
        this.serverSocket = serverSocket;
        this.stationName = stationName;
        this.bitrateKbps = bitrateKbps;
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.silentFrame = silentFrame(bitrateKbps);
    }

    public static RadioServer start(int port, String stationName, int bitrateKbps, String songTitle,
                                    int maxListeners) throws IOException {
        RadioServer server = new RadioServer(new ServerSocket(port), stationName, bitrateKbps,
                songTitle, maxListeners);
        server.acceptor = new Thread(server::acceptLoop, "radio-accept-" + server.port());
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void serveFile(String path, byte[] data, String contentType) {
        synchronized (files) {
            files.put(path, new StaticFile(data.clone(), contentType));
        }
    }

    public void close() {
        closed = true;
        closeQuietly(serverSocket);
        // The port is released only once the accept thread has left accept().
        try {
            acceptor.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (openSockets) {
            for (Socket socket : openSockets) {
                closeQuietly(socket);
            }
            openSockets.clear();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                synchronized (openSockets) {
                    if (closed) {
                        closeQuietly(socket);
                        continue;
                    }
                    openSockets.add(socket);
                }
                Thread worker = new Thread(() -> handle(socket), "radio-client-" + port());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("RadioServer accept failed: " + e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            String host = headers.getOrDefault("host", "localhost:" + port());
            OutputStream out = socket.getOutputStream();
            StaticFile file;
            synchronized (files) {
                file = files.get(path);
            }
            if (path.equals("/stream") || path.endsWith(";stream.mp3")) {
                boolean browser = headers.getOrDefault("user-agent", "").contains("Mozilla");
                stream(socket, out, browser);
            } else if (path.equals("/7.html")) {
                respond(out, "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else if (path.equals("/listen.pls")) {
                respond(out, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host
                        + "/stream\nTitle1=" + stationName + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/listen.m3u")) {
                respond(out, "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:-1," + stationName + "\nhttp://" + host + "/stream\n");
            } else if (file != null) {
                respond(out, file.contentType(), file.data());
            } else {
                out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n"
                        + "Connection: close\r\n\r\nNot Found").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server was closed; nothing more to do for it.
        } finally {
            synchronized (openSockets) {
                openSockets.remove(socket);
            }
        }
    }

    private void stream(Socket socket, OutputStream out, boolean browser)
            throws IOException, InterruptedException {
        // maxListeners is only reported here, never enforced. A real SHOUTcast server refuses
        // listeners once it is full; this one accepts every connection.
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            InetAddress address = socket.getInetAddress();
            uniqueAddresses.add(address.getHostAddress());
        }
        try {
            // A real SHOUTcast v1 server answers an Icy-MetaData: 1 request with an icy-metaint
            // header and song titles mixed into the audio. This one ignores that header and sends
            // audio only, so the song is available only from /7.html.
            String head = (browser ? "HTTP/1.0 200 OK" : "ICY 200 OK") + "\r\n"
                    + "content-type: audio/mpeg\r\n"
                    + "icy-name: " + stationName + "\r\n"
                    + "icy-br: " + bitrateKbps + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.flush();
            int chunkSize = Math.max(1, bitrateKbps * 1000 / 8 / CHUNKS_PER_SECOND);
            byte[] chunk = new byte[chunkSize];
            int offset = 0;
            while (!closed) {
                for (int i = 0; i < chunkSize; i++) {
                    chunk[i] = silentFrame[offset];
                    offset = (offset + 1) % silentFrame.length;
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + uniqueAddresses.size() + "," + bitrateKbps + "," + escapeHtml(songTitle);
    }

    private static void respond(OutputStream out, String contentType, String body) throws IOException {
        respond(out, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, String contentType, byte[] body) throws IOException {
        String head = "HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One silent MPEG-1 Layer III mono frame at 44.1 kHz, using the nearest standard bitrate. */
    private static byte[] silentFrame(int bitrateKbps) {
        int index = 1;
        for (int i = 1; i < MP3_BITRATES.length; i++) {
            if (Math.abs(MP3_BITRATES[i] - bitrateKbps) < Math.abs(MP3_BITRATES[index] - bitrateKbps)) {
                index = i;
            }
        }
        byte[] frame = new byte[144 * MP3_BITRATES[index] * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        return frame;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Already closed.
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String[] names = {"Station One", "Station Two"};
        String[] songs = {"Morning Show - Opening Theme", "Evening News & Weather"};
        int[] bitrates = {128, 64};
        String[] ports = args.length > 0 ? args : new String[] {"8000", "8001"};
        for (int i = 0; i < ports.length; i++) {
            int k = Math.min(i, 1);
            String name = i < names.length ? names[i] : "Station " + (i + 1);
            RadioServer server = start(Integer.parseInt(ports[i]), name, bitrates[k], songs[k], 100);
            System.out.println(name + " listening on port " + server.port());
        }
        Thread.currentThread().join();
    }
}
