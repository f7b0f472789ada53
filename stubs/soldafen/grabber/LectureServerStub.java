/*
 * Stand-in for the lecture server, which can't be had here: a small working replacement that
 * answers only the calls Grabber makes (login, live lectures, screenshot), on localhost only.
 *
 * Arguments: port email password pin imageFile lecture...
 * where each lecture is machineIdentifier:uuid:live, e.g. 4862473:lecture-1:true.
 * Port 0 picks a free port; the port taken is printed.
 */
package soldafen.grabber;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LectureServerStub {

    public static HttpServer start(String[] args) throws IOException {
        String email = args[1], password = args[2], pin = args[3];
        Path image = Path.of(args[4]);
        String[][] lectures = new String[args.length - 5][];
        for (int i = 5; i < args.length; i++)
            lectures[i - 5] = args[i].split(":");
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

        server.createContext("/api/user/login", ex -> {
            JsonObject login = Json.createReader(new StringReader(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).readObject();
            if (!login.getString("email", "").equals(email) || !login.getString("password", "").equals(password)) {
                send(ex, 401, "wrong email or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, Json.createObjectBuilder().add("token", token).build().toString());
        });

        server.createContext("/api/lecture", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                send(ex, 401, "unknown token");
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api/lecture")) {
                String query = ex.getRequestURI().getQuery();
                boolean live = query != null && query.contains("live=true");
                JsonArrayBuilder list = Json.createArrayBuilder();
                for (String[] l : lectures)
                    if (Boolean.parseBoolean(l[2]) == live)
                        list.add(Json.createObjectBuilder().add("uuid", l[1]).add("_id",
                                Json.createObjectBuilder().add("machineIdentifier", Long.parseLong(l[0]))));
                send(ex, 200, list.build().toString());
                return;
            }
            String[] parts = path.split("/"); // "", api, lecture, uuid, screenshot
            boolean known = false;
            for (String[] l : lectures)
                known |= parts.length == 5 && parts[3].equals(l[1]) && parts[4].equals("screenshot");
            if (!known) {
                send(ex, 404, "no such lecture");
            } else if (!pin.equals(ex.getRequestHeaders().getFirst("pin"))) {
                send(ex, 403, "wrong pin");
            } else {
                send(ex, 200, Json.createObjectBuilder()
                        .add("img", Base64.getEncoder().encodeToString(Files.readAllBytes(image)))
                        .add("timestamp", Instant.now().toString())
                        .add("fileName", image.getFileName().toString())
                        .build().toString());
            }
        });

        server.start();
        return server;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args);
        System.out.println("Lecture server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
