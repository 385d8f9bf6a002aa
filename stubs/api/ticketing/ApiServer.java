// Stand-in for the ticketing API behind BuildConfig.BASE_URL, which cannot be had here: the JDK's
// HTTP server on 127.0.0.1, seeded from stubs/api/events.json. It answers event-code, event-check
// and event-checkout from that state and changes it: a check-in marks the ticket used, with its
// date, and a check-out marks it out.
package ticketing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {

    private final JsonObject events;
    private final HttpServer server;

    /**
     * Serves the events of stubs/api/events.json (read from the project's folder) under /api/.
     */
    public ApiServer(int port) throws IOException {
        events = JsonParser.parseString(Files.readString(Path.of("stubs/api/events.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // /api/{call}/{event code}[/{qr}]: an unknown event or call answers 404.
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 5);
        JsonObject event = path.length > 3 ? events.getAsJsonObject(path[3]) : null;
        JsonObject answer = null;
        if (event != null && path[2].equals("event-code")) {
            answer = eventAnswer(event);
            JsonArray codes = new JsonArray();
            event.getAsJsonObject("tickets").keySet().forEach(codes::add);
            answer.add("tickets", codes);
        } else if (event != null && path.length == 5 && path[2].startsWith("event-check")) {
            JsonObject ticket = event.getAsJsonObject("tickets").getAsJsonObject(path[4]);
            answer = ticket == null ? error("This ticket is not for " + event.get("name").getAsString())
                    : path[2].equals("event-check") ? checkIn(event, path[4], ticket)
                    : path[2].equals("event-checkout") ? checkOut(event, path[4], ticket) : null;
        }
        byte[] body = (answer != null ? answer : error("Not found")).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject checkIn(JsonObject event, String qr, JsonObject ticket) {
        JsonObject answer = ticketAnswer(event, qr, ticket);
        if (!ticket.has("code_used_date")) {
            ticket.addProperty("code_used_date", System.currentTimeMillis() / 1000);
        }
        answer.add("validation", eventAnswer(event).get("validation"));
        return answer;
    }

    // Only a ticket that is in and not yet out can go out.
    private JsonObject checkOut(JsonObject event, String qr, JsonObject ticket) {
        boolean in = ticket.has("code_used_date") && !ticket.has("checkout_date");
        if (in) {
            ticket.addProperty("checkout_date", System.currentTimeMillis() / 1000);
        }
        JsonObject answer = ticketAnswer(event, qr, ticket);
        answer.addProperty("error", !in);
        if (!in) {
            answer.addProperty("message", "This ticket is not in");
        }
        return answer;
    }

    // The ticket as it stands: its enrollment, related items, event and validation.
    private JsonObject ticketAnswer(JsonObject event, String qr, JsonObject ticket) {
        JsonObject enrollment = ticket.deepCopy();
        enrollment.remove("related");
        JsonObject user = new JsonObject();
        user.add("name", enrollment.remove("user"));
        enrollment.add("user", user);
        enrollment.addProperty("code_used", ticket.has("code_used_date"));
        enrollment.addProperty("checkout", ticket.has("checkout_date"));
        JsonObject answer = eventAnswer(event);
        answer.addProperty("code", qr);
        answer.add("enrollment", enrollment);
        if (ticket.has("related")) {
            answer.add("related", ticket.get("related"));
        }
        return answer;
    }

    // The event with its counts: sold and used in the event, total, used and pending beside it.
    private JsonObject eventAnswer(JsonObject event) {
        JsonObject tickets = event.getAsJsonObject("tickets");
        int total = tickets.size();
        int used = (int) tickets.keySet().stream()
                .filter(qr -> tickets.getAsJsonObject(qr).has("code_used_date")).count();
        JsonObject eventJson = event.deepCopy();
        eventJson.remove("tickets");
        eventJson.addProperty("sold", total);
        eventJson.addProperty("used", used);
        JsonObject validation = new JsonObject();
        validation.addProperty("total", total);
        validation.addProperty("used", used);
        validation.addProperty("pending", total - used);
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("event", eventJson);
        answer.add("validation", validation);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("message", message);
        return answer;
    }
}
