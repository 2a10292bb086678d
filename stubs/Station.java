// Stand-in for the station's SHOUTcast DNAS v2 server (https://radios.blumhost.es/8210/), which
// can't be reached here. It serves HTTPS on 127.0.0.1:443 with the self-signed certificate for
// radios.blumhost.es in stubs/station.p12; state lives in memory. Run it from the project's
// folder with `java stubs/Station.java`, or call start().
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Station {
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 26 ms of sound. */
    static final byte[] FRAME = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 417);
    static String song = "";
    static byte[] art;
    /** The songs played before the current one, newest first, as JSON objects. */
    static final LinkedList<String> played = new LinkedList<>();

    public static void main(String[] args) throws Exception {
        start();
    }

    public static HttpsServer start() throws Exception {
        char[] password = "station".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File("stubs/station.p12"), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/8210/", Station::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String query = "&" + exchange.getRequestURI().getRawQuery();
        switch (exchange.getRequestURI().getPath()) {
            case "/8210/;" -> stream(exchange);
            // Returns only songtitle, while a real SHOUTcast DNAS stats reply also carries fields
            // such as listener counts and the server title.
            case "/8210/stats" -> send(exchange, 200, "{\"songtitle\":" + quote(song) + "}");
            case "/8210/played" -> send(exchange, 200, "[" + String.join(",", played) + "]");
            case "/8210/playingart" -> send(exchange, art == null ? 404 : 200, art);
            case "/8210/admin.cgi" -> {
                // Any caller may change the song here, since no password is checked, while a real
                // SHOUTcast DNAS admin.cgi request needs the admin or source password.
                if (!query.contains("&mode=updinfo") || !query.contains("&song=")) {
                    send(exchange, 400, "mode=updinfo&song= wanted");
                    return;
                }
                synchronized (Station.class) {
                    if (!song.isEmpty()) {
                        played.addFirst("{\"playedat\":" + System.currentTimeMillis() / 1000 + ",\"title\":" + quote(song) + "}");
                    }
                    song = URLDecoder.decode(query.split("&song=")[1].split("&")[0], StandardCharsets.UTF_8);
                    art = body.length > 0 ? body : null;
                }
                send(exchange, 200, "OK");
            }
            default -> send(exchange, 404, null);
        }
    }

    /** Sends silent frames for as long as the client listens: a few seconds at once, then in real time. */
    static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int frame = 0; ; frame++) {
                out.write(FRAME);
                if (frame > 150) {
                    out.flush();
                    Thread.sleep(26);
                }
            }
        } catch (IOException | InterruptedException listenerGone) {
            exchange.close();
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
