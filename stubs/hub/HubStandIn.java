package hub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Stand-in for the event hub and Keen's collector, which can't be had here: a plain HTTP server on
 * this machine's loopback. It keeps devices, sessions, profiles and what is posted in memory and
 * answers from them and from its data file, stubs/hub/hub-data.json. It serves the JSON-RPC
 * endpoint (/rpc, one call or a batch), the REST endpoints (/rest/requestDemo, /rest/eventCards)
 * and Keen's event path (/keen/3.0/projects/{project}/events/{collection}), and prints a line for
 * each call. Calls carrying an access code other than those given at start get HTTP 403.
 */
public class HubStandIn {
    /** One call as the hub received it. */
    public static class Call {
        public final String method;
        public final JsonNode params;
        public final String session;
        public final String accessToken;

        Call(String method, JsonNode params, String session, String accessToken) {
            this.method = method;
            this.params = params;
            this.session = session;
            this.accessToken = accessToken;
        }
    }

    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Set<String> acceptedCodes = new HashSet<>();
    public final ObjectNode data;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonNode> keenEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonNode> demoRequests = Collections.synchronizedList(new ArrayList<>());
    public final AtomicInteger httpRequests = new AtomicInteger();
    /** session id to device id, and session id to profile user for a logged-in session */
    private final Map<String, String> sessionDevice = new HashMap<>();
    private final Map<String, String> sessionProfile = new HashMap<>();
    private final Map<String, ObjectNode> profiles = new HashMap<>();
    private final Map<String, List<ObjectNode>> stored = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private int nextId = 1;

    public HubStandIn(int port, String... accessCodes) throws Exception {
        data = (ObjectNode) mapper.readTree(new File("stubs/hub/hub-data.json"));
        for (String code : accessCodes) {
            acceptedCodes.add(sha256(code));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 500, mapper.createObjectNode().put("error", e.toString()).toString());
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        String[] codes = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
        new HubStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765, codes);
        System.out.println("hub stand-in listening");
    }

    public void stop() {
        server.stop(0);
    }

    private List<ObjectNode> stored(String kind) {
        synchronized (this) {
            return stored.computeIfAbsent(kind, k -> new ArrayList<>());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        httpRequests.incrementAndGet();
        JsonNode body = mapper.readTree(exchange.getRequestBody());
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        // Keen events are taken before any access-code check and with no write-key check, unlike
        // Keen's collector, which refuses a post without a valid write key.
        if (path.startsWith("/keen/")) {
            System.out.println("hub: keen " + path + " " + body);
            ((ObjectNode) body).put("collection", path.substring(path.lastIndexOf('/') + 1));
            keenEvents.add(body);
            respond(exchange, 201, "{\"created\":true}");
        } else if (token != null && !acceptedCodes.contains(token)) {
            System.out.println("hub: refused access code " + token);
            respond(exchange, 403, "{\"error\":\"Invalid Access Code\"}");
        } else if (path.equals("/rest/requestDemo")) {
            record(body, null, token);
            demoRequests.add(body.get("params"));
            respond(exchange, 200, "{\"requested\":true}");
        } else if (path.equals("/rest/eventCards")) {
            record(body, null, token);
            ObjectNode cards = mapper.createObjectNode();
            body.get("params").get(0).fieldNames().forEachRemaining(id -> {
                if (data.get("eventCards").has(id)) {
                    cards.set(id, data.get("eventCards").get(id));
                }
            });
            respond(exchange, 200, cards.toString());
        } else {
            String signature = exchange.getRequestHeaders().getFirst("X-Session-Signature");
            String sessionId = exchange.getRequestHeaders().getFirst("X-Session-Id");
            String eventKey = exchange.getRequestHeaders().getFirst("X-Event-Key");
            JsonNode answer;
            if (body.isArray()) {
                ArrayNode answers = mapper.createArrayNode();
                for (JsonNode request : body) {
                    answers.add(answer(request, signature, sessionId, eventKey, token));
                }
                answer = answers;
            } else {
                answer = answer(body, signature, sessionId, eventKey, token);
            }
            respond(exchange, 200, answer.toString());
        }
    }

    private void record(JsonNode request, String session, String token) {
        System.out.println("hub: " + request.path("method").asText() + " " + request.get("params")
                + " session=" + session + " token=" + token);
        calls.add(new Call(request.path("method").asText(), request.get("params"), session, token));
    }

    private ObjectNode answer(JsonNode request, String signature, String sessionId, String eventKey, String token) {
        String session = signature != null ? signature : sessionId;
        record(request, session, token);
        ObjectNode answer = mapper.createObjectNode().put("jsonrpc", "2.0");
        answer.set("id", request.get("id"));
        try {
            synchronized (this) {
                answer.set("result", mapper.valueToTree(
                        dispatch(request.path("method").asText(), request.get("params"), signature, sessionId, eventKey)));
            }
        } catch (RpcError e) {
            answer.set("error", mapper.createObjectNode().put("code", e.code).put("message", e.getMessage()));
        }
        return answer;
    }

    private Object dispatch(String method, JsonNode params, String session, String unregisteredId, String eventKey)
            throws RpcError {
        switch (method) {
            case "device.registerWithSession": {
                String device = newId("device");
                devices.add(device);
                return mapper.createObjectNode().put("device", device).put("session", newSession(device, null));
            }
            case "device.restoreSession":
                if (!devices.contains(unregisteredId)) {
                    throw new RpcError(404, "unknown device");
                }
                return newSession(unregisteredId, null);
            case "hub.snapshot.fetchPersonalized": {
                long hash = hash(data.get("config"));
                if (params.path(0).asText().equals(Long.toString(hash))) {
                    throw new RpcError(304, "Not Modified");
                }
                return mapper.createObjectNode().put("hash", hash).set("data", data.get("config"));
            }
        }
        if (!sessionDevice.containsKey(session)) {
            throw new RpcError(401, "unknown session");
        }
        String user = sessionProfile.get(session);
        switch (method) {
            // login, registration and logout
            case "device.loginIntoProfile":
            case "device.createOrAcceptProfile": {
                boolean own = params.path(0).asText().equals("brivivel");
                String name = own ? params.path(1).asText() : params.path(0).asText() + ":" + params.path(1).asText();
                ObjectNode profile = profiles.get(name);
                if (profile == null && own && method.equals("device.loginIntoProfile")) {
                    throw new RpcError(403, "unknown profile");
                } else if (profile == null) {
                    profile = mapper.createObjectNode().put("id", newId("profile")).put("user", name)
                            .put("password", own ? params.path(2).asText() : null);
                    profile.putObject("settings");
                    profile.putObject("connections");
                    profiles.put(name, profile);
                } else if (own && !profile.path("password").asText().equals(params.path(2).asText())) {
                    throw new RpcError(403, "wrong password");
                }
                return mapper.createObjectNode().put("session", newSession(sessionDevice.get(session), name));
            }
            case "device.logout":
                sessionDevice.remove(session);
                sessionProfile.remove(session);
                return session;
            case "device.logoutByToken": {
                // ends the session named by the token and lists it, marked current when it is the caller's
                String ended = params.path(0).asText();
                ArrayNode items = mapper.createArrayNode();
                if (user != null && user.equals(sessionProfile.get(ended))) {
                    sessionDevice.remove(ended);
                    sessionProfile.remove(ended);
                    items.addObject().put("session", ended).put("current", ended.equals(session));
                }
                return mapper.createObjectNode().set("items", items);
            }
            case "device.logoutAll": {
                List<String> ended = new ArrayList<>();
                for (Iterator<Map.Entry<String, String>> it = sessionProfile.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    if (entry.getValue().equals(user)) {
                        ended.add(entry.getKey());
                        sessionDevice.remove(entry.getKey());
                        it.remove();
                    }
                }
                return Integer.toString(ended.size());
            }
            case "device.subscribe":
            case "device.describe":
                store(method, params, user);
                return sessionDevice.get(session);
            // profile and account
            case "profile.me":
                return profileOf(user);
            case "profile.save":
                profileOf(user).set("attributes", params.get(0));
                return new String[]{profileOf(user).get("id").asText()};
            case "profile.connect":
                ((ObjectNode) profileOf(user).get("connections")).set(params.path(0).asText(), params.get(1));
                return params.path(0).asText();
            case "profile.disconnect":
                ((ObjectNode) profileOf(user).get("connections")).remove(params.path(0).asText());
                return params.path(0).asText();
            case "profile.settings":
                ((ObjectNode) profileOf(user).get("settings")).set(params.path(0).asText(), params.get(1));
                return params.path(0).asText();
            case "badge.listTags":
                return items(data.get("badgeTags"));
            case "account.resendVerificationEmail":
                store(method, params, user);
                return profileOf(user).get("user").asText();
            case "account.sendResetPasswordLink":
                store(method, params, user);
                return params.path(0).asText();
            case "account.changePassword":
            case "account.changeCredentials": {
                ObjectNode profile = profileOf(user);
                int check = method.equals("account.changePassword") ? 0 : 1;
                if (!profile.path("password").asText().equals(params.path(check).asText())) {
                    throw new RpcError(403, "wrong password");
                }
                profile.put(check == 0 ? "password" : "user", params.path(1 - check).asText());
                return profile.get("user").asText();
            }
            // event, check-in and attendees
            case "event.list":
                return items(data.get("events"));
            case "event.checkin":
                store("checkin", mapper.createArrayNode().add(eventKey), user);
                return new String[]{eventKey};
            case "event.checkout":
                stored("checkin").removeIf(item -> item.path("params").path(0).asText().equals(eventKey)
                        && item.path("profile").asText().equals(String.valueOf(user)));
                return eventKey;
            case "attendee.allWithCursor":
            case "attendee.top":
            case "recent.attendees":
                return items(data.get("attendees"));
            case "attendee.me":
                return attendee(profileOf(user).get("attendee").asText());
            case "attendee.fetch":
                return attendee(params.path(0).asText());
            case "activity.fetch":
                return items(byField("content", "attendee", params.path(0).asText()));
            // chat
            case "chat.send":
                return new String[]{store("chat", params, user).get("id").asText()};
            case "chat.fetch":
                return items(stored("chat"));
            // timeline
            case "content.post.create":
            case "content.photo.create":
            case "briefcase.save":
            case "poll.vote":
                return new String[]{store(kindOf(method), params, user).get("id").asText()};
            case "content.post.edit":
            case "content.photo.edit":
                find("content", params.path(0).asText()).set("params", params);
                return new String[]{params.path(0).asText()};
            case "content.replyTo":
                return new String[]{store("reply", params, user).put("content", params.path(0).asText())
                        .get("id").asText()};
            case "content.editReply":
                find("reply", params.path(2).asText()).set("params", params);
                return new String[]{params.path(2).asText()};
            case "timeline.fetch":
                return items(byField("content", "hide", null));
            case "content.post.fetchThread":
            case "content.photo.fetchThread":
                return mapper.createObjectNode().<ObjectNode>set("item", find("content", params.path(0).asText()))
                        .set("replies", mapper.valueToTree(byField("reply", "content", params.path(0).asText())));
            case "content.like":
            case "content.unlike":
            case "content.hide":
            case "content.unhide":
            case "content.markAsInappropriate": {
                String flag = method.substring("content.".length());
                find("content", params.path(0).asText()).put(flag.replaceFirst("^un", ""), !flag.startsWith("un"));
                return params.path(0).asText();
            }
            // notifications, briefcase, polls, ads, rating, hub settings, RSS
            case "notify.fetch":
                return items(data.get("notifications"));
            case "briefcase.sync":
                return items(stored("briefcase"));
            case "poll.linkedTo":
                return items(byField(data.get("polls"), "session", params.path(0).asText()));
            case "poll.linkedToTimeline":
                return items(byField(data.get("polls"), "timeline", "true"));
            case "ads.all":
                return items(data.get("ads"));
            case "rating.fetch":
                return mapper.createObjectNode().put("objectId", params.path(0).asText())
                        .put("votes", byField("vote", "object", params.path(0).asText()).size());
            case "hub.settings":
                return data.get("hubSettings");
            case "rss.fetchFeed":
                if (!data.get("rss").has(params.path(0).asText())) {
                    throw new RpcError(404, "unknown feed");
                }
                return data.get("rss").get(params.path(0).asText());
            default:
                throw new RpcError(-32601, "Method not found: " + method);
        }
    }

    private static String kindOf(String method) {
        return method.startsWith("content.") ? "content" : method.startsWith("poll.") ? "vote" : "briefcase";
    }

    private ObjectNode store(String kind, JsonNode params, String user) throws RpcError {
        ObjectNode item = mapper.createObjectNode().put("id", newId(kind)).put("profile", user);
        item.set("params", params);
        item.put("object", params.path(0).asText());
        if (user != null) {
            item.put("attendee", profileOf(user).get("attendee").asText());
        }
        stored(kind).add(item);
        return item;
    }

    private ObjectNode find(String kind, String id) throws RpcError {
        for (ObjectNode item : stored(kind)) {
            if (item.path("id").asText().equals(id)) {
                return item;
            }
        }
        throw new RpcError(404, "unknown " + kind + " " + id);
    }

    private List<JsonNode> byField(String kind, String field, String value) {
        return byField(mapper.valueToTree(stored(kind)), field, value);
    }

    /** The items whose field has the value; a null value picks those without the field set. */
    private List<JsonNode> byField(JsonNode items, String field, String value) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode item : items) {
            if (value == null ? !item.path(field).asBoolean() : item.path(field).asText().equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    private ObjectNode items(Object items) {
        return mapper.createObjectNode().set("items", mapper.valueToTree(items));
    }

    private ObjectNode profileOf(String user) throws RpcError {
        if (user == null) {
            throw new RpcError(401, "not logged in");
        }
        ObjectNode profile = profiles.get(user);
        if (!profile.has("attendee")) {
            ObjectNode attendee = ((ArrayNode) data.get("attendees")).addObject().put("id", profile.get("id").asText())
                    .put("name", user);
            attendee.putObject("profile").putObject("social");
            ((ObjectNode) attendee.get("profile")).putObject("settings");
            profile.put("attendee", attendee.get("id").asText());
        }
        return profile;
    }

    private JsonNode attendee(String id) throws RpcError {
        for (JsonNode attendee : data.get("attendees")) {
            if (attendee.path("id").asText().equals(id)) {
                return attendee;
            }
        }
        throw new RpcError(404, "unknown attendee " + id);
    }

    private String newSession(String device, String user) {
        String session = newId("session");
        sessionDevice.put(session, device);
        if (user != null) {
            sessionProfile.put(session, user);
        }
        return session;
    }

    private String newId(String kind) {
        return kind + "-" + (nextId++);
    }

    private long hash(JsonNode content) {
        CRC32 crc = new CRC32();
        crc.update(content.toString().getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static String sha256(String code) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
