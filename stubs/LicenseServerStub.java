/*
 * Stand-in for the licence server (not the real one): answers the calls that
 * de.jalletix.domain.licensing.HttpLicenseClient sends - POST /api/v1/activate,
 * /api/v1/deactivate and /api/v1/validate with a JSON body - and always refuses, with a message.
 * It issues no licence and knows no activation.
 *
 * Start: java stubs/LicenseServerStub.java [port]   (port 0 or none picks a free one)
 * It prints "listening on <port>"; point the program at it in a development build with
 * -Drd.licenseServer=http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class LicenseServerStub {
    private static final String REFUSED = "Dieser Lizenzserver ist ein Platzhalter für Entwicklung und Tests "
        + "und gibt keine Lizenzen aus.";

    /** The fields each call's body must hold, as HttpLicenseClient sends them. */
    private static final Map<String, List<String>> FIELDS = Map.of(
        "/api/v1/activate", List.of("key", "deviceId", "deviceName", "platform", "appVersion"),
        "/api/v1/deactivate", List.of("activationId", "deviceId"),
        "/api/v1/validate", List.of("activationId", "deviceId"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStub::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> fields = FIELDS.get(path);
        int status;
        String answer;
        if (fields == null || !ex.getRequestMethod().equals("POST")) {
            status = 404;
            answer = refusal("not_found", "Unbekannte Anfrage: " + ex.getRequestMethod() + " " + path);
        } else if (!fields.stream().allMatch(f -> body.contains("\"" + f + "\""))) {
            status = 400;
            answer = refusal("bad_request", "Die Anfrage ist unvollständig (erwartet: " + String.join(", ", fields) + ").");
        } else if (path.endsWith("/activate")) {
            status = 403;
            answer = refusal("invalid_key", "Der Lizenzschlüssel wurde nicht angenommen. " + REFUSED);
        } else {
            // No activation was ever issued here, so every reference is unknown.
            status = 404;
            answer = refusal("unknown_activation", "Diese Aktivierung ist nicht bekannt. " + REFUSED);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String refusal(String code, String message) {
        return "{\"ok\":false,\"code\":\"" + code + "\",\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
