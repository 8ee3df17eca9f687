/*
 * Answers only on the loopback address, with a generated feed, tone WAVs and listener-counted
 * streams; every other path, including the cover.png the feed names, gets 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the podcast host and the radio server that the app's track arrays point at
 * (http://localhost:17039/...). It serves an RSS feed built from its own episode list and each
 * episode's audio, generated here as a WAV tone; and live radio streams (an endless tone, sent in
 * real time) that count their listeners, with SHOUTcast-style statistics at /radio/NAME/7.html
 * computed from that count. The relay station has no statistics page, like a plain relay server.
 *
 * Run: java stubs/stub/StandInServer.java [port]
 */
public final class StandInServer {

    public static final int PORT = 17039;

    /** Title, description, days since publication, length in seconds, tone in Hz. */
    static final Object[][] EPISODES = {
        {"Episode 3: Night Sounds", "Field recordings after dark.", 1, 12, 523},
        {"Episode 2: Harbour", "Ships, gulls and ropes.", 8, 9, 440},
        {"Episode 1: Welcome", "What this podcast is about.", 15, 6, 330},
    };

    /** Station, tone in Hz, whether it has a statistics page, its songs (each plays for a minute). */
    static final Object[][] STATIONS = {
        {"jazz", 262, true, new String[] {"Blue Harbour", "Late Tram", "Rain on Brass"}},
        {"news", 196, true, new String[] {"News on the hour", "Weather"}},
        {"relay", 294, false, new String[] {"Relay"}},
    };

    private static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;

    /** Per station: current listeners, peak, and the listener addresses seen. */
    private final java.util.Map<String, int[]> listeners = new java.util.HashMap<String, int[]>();
    private final java.util.Map<String, java.util.Set<String>> uniqueListeners = new java.util.HashMap<String, java.util.Set<String>>();

    private final int port;
    private final HttpServer server;

    /**
     * Daemon threads let a test's JVM end; the command-line server keeps running.
     */
    private StandInServer(int port, boolean daemon) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(daemon);
            return thread;
        }));
        server.start();
    }

    private static StandInServer running;

    /**
     * Starts the server in this JVM unless it runs already.
     */
    public static synchronized void start(int port) throws IOException {
        if (running == null) {
            running = new StandInServer(port, true);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new StandInServer(port, false);
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/podcast/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/podcast/episode\\d+\\.wav") && episode(path) != null) {
                Object[] episode = episode(path);
                byte[] audio = wav((Integer) episode[3], (Integer) episode[4]);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, audio.length);
                // Episodes arrive paced at about 80 KB a second, and Range requests are not
                // honoured, so a client cannot seek or resume a download.
                sendSlowly(exchange.getResponseBody(), audio);
            } else if (path.matches("/radio/\\w+/7\\.html") && station(path) != null && (Boolean) station(path)[2]) {
                send(exchange, 200, "text/html", statistics(station(path)).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/radio/\\w+/") && station(path) != null) {
                stream(exchange, station(path));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static Object[] station(String path) {
        String name = path.split("/")[2];
        for (Object[] station : STATIONS) {
            if (station[0].equals(name)) {
                return station;
            }
        }
        return null;
    }

    /**
     * "listeners,status,peak,max,unique,bitrate,song" as SHOUTcast's /7.html gives it; the stream
     * is 8-bit mono PCM at 8 kHz, that is 64 kbps.
     */
    private synchronized String statistics(Object[] station) {
        int[] count = listeners.getOrDefault((String) station[0], new int[2]);
        // The server binds to loopback only, so every listener has the same address and the unique
        // count stays at 1 at most, unlike on a public server.
        int unique = uniqueListeners.getOrDefault((String) station[0], java.util.Collections.<String>emptySet()).size();
        // Stream status is always 1 and the maximum a fixed 32, whereas a SHOUTcast server reports
        // its configured limit and 0 when no source is connected.
        return "<html><body>" + count[0] + ",1," + count[1] + "," + MAX_LISTENERS + "," + unique + "," + (SAMPLE_RATE * 8 / 1000)
                + "," + song(station) + "</body></html>";
    }

    private static String song(Object[] station) {
        String[] songs = (String[]) station[3];
        // The title rotates with the wall clock each minute rather than following what is played,
        // so every listener sees the same song.
        return songs[(int) (System.currentTimeMillis() / 60000 % songs.length)];
    }

    /**
     * Sends the station's tone in real time until the listener goes, counting it meanwhile.
     */
    private void stream(HttpExchange exchange, Object[] station) throws IOException {
        String name = (String) station[0];
        synchronized (this) {
            int[] count = listeners.computeIfAbsent(name, k -> new int[2]);
            count[0]++;
            count[1] = Math.max(count[1], count[0]);
            uniqueListeners.computeIfAbsent(name, k -> new java.util.HashSet<String>())
                .add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", name);
            // Length 0 makes the body chunked under a plain HTTP 200; no icy-metaint in-stream
            // metadata is sent, only the icy-name header.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeWavHeader(header, Integer.MAX_VALUE - 36);
            out.write(header.toByteArray());
            byte[] second = wav(1, (Integer) station[1]);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener closed the stream
        } finally {
            synchronized (this) {
                listeners.get(name)[0]--;
            }
        }
    }

    private static Object[] episode(String path) {
        int number = Integer.parseInt(path.replaceAll("\\D", ""));
        return (number >= 1 && number <= EPISODES.length) ? EPISODES[EPISODES.length - number] : null;
    }

    private String feed() {
        String base = "http://localhost:" + port;
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
            .append("<title>Mivorio Sound Walks</title>\n")
            .append("<link>").append(base).append("/podcast/</link>\n")
            .append("<description>Short walks through the sounds of a town.</description>\n")
            .append("<itunes:author>Mivorio Studio</itunes:author>\n")
            .append("<image><url>").append(base).append("/podcast/cover.png</url><title>Mivorio Sound Walks</title></image>\n")
            .append("<category>Arts</category>\n");
        for (int i = 0; i < EPISODES.length; i++) {
            Object[] episode = EPISODES[i];
            int number = EPISODES.length - i;
            int seconds = (Integer) episode[3];
            byte[] audio = wav(seconds, (Integer) episode[4]);
            long published = System.currentTimeMillis() - (Integer) episode[2] * 86400000L;
            xml.append("<item>\n<title>").append(episode[0]).append("</title>\n")
                .append("<description>").append(episode[1]).append("</description>\n")
                .append("<pubDate>").append(rfc822.format(new Date(published))).append("</pubDate>\n")
                .append("<itunes:duration>").append(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60))
                .append("</itunes:duration>\n")
                .append("<enclosure url=\"").append(base).append("/podcast/episode").append(number)
                .append(".wav\" length=\"").append(audio.length).append("\" type=\"audio/x-wav\"/>\n")
                .append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /**
     * A mono, 8-bit PCM WAV file holding a sine tone.
     */
    public static byte[] wav(int seconds, int hertz) {
        int samples = seconds * SAMPLE_RATE;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeWavHeader(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeWavHeader(ByteArrayOutputStream out, int dataBytes) {
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + dataBytes);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE);
        writeShort(out, 1);
        writeShort(out, 8);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, dataBytes);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        writeShort(out, (value >>> 16) & 0xFFFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    /**
     * Like a host on a modest link: 4 KB every 50 ms.
     */
    private static void sendSlowly(OutputStream out, byte[] body) throws IOException {
        for (int offset = 0; offset < body.length; offset += 4096) {
            out.write(body, offset, Math.min(4096, body.length - offset));
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.close();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
