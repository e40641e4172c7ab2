/*
 * Stand-in for the app's backend server and for the two Google Places calls the app makes, none
 * of which can be had here: a small in-memory HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) doing the real work of each endpoint. The app reaches it through the
 * "parkabled.server" setting of HTTPUtils; requests are routed by what follows "/resources/".
 * It starts with the spots of spots.json and the places of places.json. In place of a mail
 * server, a password reset mail is printed and kept in mails.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final int ACCESS_TOKEN_SECONDS = 1800;
    private static final int REFRESH_TOKEN_DAYS = 30;
    /** The link of a reset mail; the app's manifest opens it in MainActivity. */
    private static final String RESET_LINK = "parkabled://newpassword";
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    /** The spots by id, as they go on the wire. */
    public final Map<String, JsonObject> spots = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
    /** The password reset mails sent. */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
    /** The violation reports received, and their photos. */
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<byte[]> photos = Collections.synchronizedList(new ArrayList<byte[]>());

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JsonArray places;
    private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, Token> refreshTokens = new HashMap<String, Token>();
    /** One-time password reset tokens, each to the email it was sent to. */
    private final Map<String, String> resetTokens = new HashMap<String, String>();
    private int nextSpotId;

    private static class Token {
        final String username;
        final long expires;

        Token(String username, long expires) {
            this.username = username;
            this.expires = expires;
        }
    }

    private static class Reply {
        final int status;
        final String body;
        final Map<String, String> headers = new HashMap<String, String>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** @param port the port on 127.0.0.1, or 0 for any free one */
    public BackendServer(int port) throws IOException {
        for (JsonElement spot : read("/spots.json")) {
            JsonObject spotObject = spot.getAsJsonObject();
            spots.put(spotObject.get("id").getAsString(), spotObject);
            nextSpotId = Math.max(nextSpotId, spotObject.get("id").getAsInt());
        }
        places = read("/places.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the "parkabled.server" setting is set to, to reach this server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static JsonArray read(String resource) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    private void respond(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = message(400, "The request is not valid: " + e.getMessage());
        }
        byte[] out = reply.body != null ? reply.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getRawPath();
        int resources = path.indexOf("/resources/");
        String route = resources >= 0 ? path.substring(resources + "/resources/".length()) : path;
        if (route.equals("/maps/api/place/autocomplete/json")) {
            return autocomplete(query(exchange).get("input"));
        } else if (route.equals("/maps/api/place/details/json")) {
            return placeDetails(query(exchange).get("reference"));
        } else if (route.equals("user/create")) {
            return create(json(body));
        } else if (route.equals("user/login")) {
            return login(exchange.getRequestHeaders().getFirst("authorization"));
        } else if (route.equals("user/accesstoken")) {
            Token refresh = valid(refreshTokens, exchange.getRequestHeaders().getFirst("refresh_token"));
            return refresh == null ? new Reply(401, null) : new Reply(200, newAccessToken(refresh.username));
        } else if (route.startsWith("user/passwordreset/")) {
            return passwordReset(URLDecoder.decode(route.substring("user/passwordreset/".length()),
                    StandardCharsets.UTF_8));
        } else if (route.startsWith("user/newpassword/")) {
            return newPassword(route.substring("user/newpassword/".length()), json(body));
        } else if (route.equals("locations/query/radius")) {
            return radius(json(body));
        } else if (route.equals("locations/query/boundaries")) {
            return boundaries(json(body));
        }
        // Everything below needs a login.
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        Token access = valid(accessTokens, bearer != null ? bearer.replaceFirst("^Bearer ", "") : null);
        if (access == null && (route.equals("user/logout") || route.startsWith("locations/")
                || route.equals("report/send"))) {
            return new Reply(401, null);
        } else if (route.equals("user/logout")) {
            accessTokens.values().remove(access);
            return new Reply(200, null);
        } else if (route.equals("locations/add/coordinates")) {
            return addSpot(json(body));
        } else if (route.equals("locations/vote/add")) {
            return vote(json(body), -1);
        } else if (route.equals("locations/vote/remove")) {
            return vote(json(body), 1);
        } else if (route.equals("report/send")) {
            return report(multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body));
        }
        return new Reply(404, null);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query != null ? query.split("&") : new String[0]) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static Reply message(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new Reply(status, body.toString());
    }

    private static String text(JsonObject object, String member) {
        JsonElement value = object != null ? object.get(member) : null;
        return value != null && !value.isJsonNull() ? value.getAsString().trim() : "";
    }

    private String newToken() {
        return new BigInteger(130, random).toString(32);
    }

    private static Token valid(Map<String, Token> tokens, String token) {
        Token found = token != null ? tokens.get(token.trim()) : null;
        return found != null && found.expires > System.currentTimeMillis() ? found : null;
    }

    private String newAccessToken(String username) {
        String token = newToken();
        accessTokens.put(token, new Token(username, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L));
        JsonObject body = new JsonObject();
        body.addProperty("access_token", token);
        body.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        body.addProperty("token_type", "bearer");
        return body.toString();
    }

    private Reply loggedIn(String username) {
        String refreshToken = newToken();
        refreshTokens.put(refreshToken, new Token(username,
                System.currentTimeMillis() + REFRESH_TOKEN_DAYS * 24L * 3600 * 1000));
        Reply reply = new Reply(200, newAccessToken(username));
        reply.headers.put("Refresh_token", refreshToken);
        reply.headers.put("refresh_token_expires_in_days", String.valueOf(REFRESH_TOKEN_DAYS));
        return reply;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (text(user, "email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private Reply create(JsonObject user) {
        for (String field : new String[]{"username", "password", "email"}) {
            if (text(user, field).isEmpty()) {
                return message(400, "The " + field + " is missing.");
            }
        }
        if (users.containsKey(text(user, "username")) || userByEmail(text(user, "email")) != null) {
            return new Reply(409, null);
        }
        users.put(text(user, "username"), user);
        return loggedIn(text(user, "username"));
    }

    /** Refused credentials answer 403: the app reads a 401 as an expired session. */
    private Reply login(String authorization) {
        if (authorization == null || !authorization.trim().startsWith("Basic ")) {
            return new Reply(403, null);
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.trim().substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = users.get(credentials[0]);
        if (user == null || credentials.length < 2 || !text(user, "password").equals(credentials[1])) {
            return new Reply(403, null);
        }
        return loggedIn(credentials[0]);
    }

    private Reply passwordReset(String email) {
        JsonObject user = userByEmail(email);
        if (user == null) {
            return new Reply(404, null);
        }
        String sptoken = newToken();
        resetTokens.put(sptoken, text(user, "email"));
        String mail = "To: " + text(user, "email") + "\nSubject: Reset your password\n\n"
                + "Open this link to set a new password:\n" + RESET_LINK
                + "?username=" + URLEncoder.encode(text(user, "username"), StandardCharsets.UTF_8)
                + "&email=" + URLEncoder.encode(text(user, "email"), StandardCharsets.UTF_8)
                + "&sptoken=" + sptoken + "\n";
        System.out.println(mail);
        mails.add(mail);
        return new Reply(200, null);
    }

    private Reply newPassword(String sptoken, JsonObject request) {
        String email = resetTokens.get(sptoken);
        if (email == null || !email.equalsIgnoreCase(text(request, "email"))) {
            return message(400, "The reset link is not valid.");
        } else if (text(request, "password").isEmpty()) {
            return message(400, "The password is missing.");
        }
        resetTokens.remove(sptoken);
        JsonObject user = userByEmail(email);
        user.addProperty("password", text(request, "password"));
        return loggedIn(text(user, "username"));
    }

    private static double latitude(JsonObject spot) {
        return spot.getAsJsonObject("coordinates").get("latitude").getAsDouble();
    }

    private static double longitude(JsonObject spot) {
        return spot.getAsJsonObject("coordinates").get("longitude").getAsDouble();
    }

    /** The spots within the radius in metres, by great-circle distance. */
    private Reply radius(JsonObject query) {
        JsonObject center = query.getAsJsonObject("centralCoordinates");
        double lat = Math.toRadians(center.get("latitude").getAsDouble());
        double lng = Math.toRadians(center.get("longitude").getAsDouble());
        JsonArray found = new JsonArray();
        for (JsonObject spot : spots.values()) {
            double spotLat = Math.toRadians(latitude(spot));
            double a = Math.pow(Math.sin((spotLat - lat) / 2), 2) + Math.cos(lat) * Math.cos(spotLat)
                    * Math.pow(Math.sin((Math.toRadians(longitude(spot)) - lng) / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= query.get("radius").getAsDouble()) {
                found.add(spot);
            }
        }
        return new Reply(200, found.toString());
    }

    /** The spots inside the box, deleted ones included so that the map drops them. */
    private Reply boundaries(JsonObject query) {
        JsonObject topLeft = query.getAsJsonObject("topLeftCoordinates");
        JsonObject bottomRight = query.getAsJsonObject("bottomRightCoordinates");
        JsonArray found = new JsonArray();
        for (JsonObject spot : spots.values()) {
            if (latitude(spot) <= topLeft.get("latitude").getAsDouble()
                    && latitude(spot) >= bottomRight.get("latitude").getAsDouble()
                    && longitude(spot) >= topLeft.get("longitude").getAsDouble()
                    && longitude(spot) <= bottomRight.get("longitude").getAsDouble()) {
                found.add(spot);
            }
        }
        return new Reply(200, found.toString());
    }

    /** A new spot starts unverified: one removal vote of three. */
    private Reply addSpot(JsonObject request) {
        JsonObject metadata = request.getAsJsonObject("metadata");
        if (!request.has("coordinates") || text(metadata, "NAME").isEmpty()
                || text(metadata, "NUM_OF_LOCATIONS").isEmpty()) {
            return message(400, "The name, number of spaces and coordinates are needed.");
        }
        JsonObject spot = new JsonObject();
        spot.addProperty("id", String.valueOf(++nextSpotId));
        spot.add("coordinates", request.getAsJsonObject("coordinates"));
        metadata.addProperty("REMOVAL_VOTES", "1");
        metadata.addProperty("TOTAL_REMOVAL_VOTES_TO_DELETE", "3");
        spot.add("metadata", metadata);
        spots.put(spot.get("id").getAsString(), spot);
        return new Reply(200, spot.toString());
    }

    /** A vote that the spot exists takes one removal vote off (not below 0); one against adds one. */
    private Reply vote(JsonObject request, int change) {
        JsonObject spot = spots.get(text(request, "id"));
        if (spot == null) {
            return message(400, "The parking spot is not known.");
        }
        JsonObject metadata = spot.getAsJsonObject("metadata");
        int votes = Math.max(0, Integer.parseInt(text(metadata, "REMOVAL_VOTES")) + change);
        metadata.addProperty("REMOVAL_VOTES", String.valueOf(votes));
        return new Reply(200, spot.toString());
    }

    private Reply report(Map<String, byte[]> parts) {
        if (!parts.containsKey("reportRequest") || !parts.containsKey("file")) {
            return message(400, "The report and the photo are needed.");
        }
        reports.add(JsonParser.parseString(new String(parts.get("reportRequest"), StandardCharsets.UTF_8))
                .getAsJsonObject());
        photos.add(parts.get("file"));
        return new Reply(200, null);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        int boundaryAt = contentType != null ? contentType.indexOf("boundary=") : -1;
        if (boundaryAt < 0) {
            return parts;
        }
        String boundary = contentType.substring(boundaryAt + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // With a line break in front, the first delimiter looks like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(data, headersStart, headersEnd - headersStart,
                    StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Matches any place whose description holds the input anywhere, case aside, and ignores every
     * other query parameter, the key among them; the real Places autocomplete refuses a request
     * without a key and puts a status field in its answer, which this body lacks.
     */
    private Reply autocomplete(String input) {
        JsonArray predictions = new JsonArray();
        for (JsonElement place : places) {
            String description = text(place.getAsJsonObject(), "description");
            if (input != null && description.toLowerCase().contains(input.toLowerCase())) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", description);
                // Each prediction carries only description and reference, with no place_id or the
                // other fields the real service returns.
                prediction.add("reference", place.getAsJsonObject().get("reference"));
                predictions.add(prediction);
            }
        }
        JsonObject body = new JsonObject();
        body.add("predictions", predictions);
        return new Reply(200, body.toString());
    }

    private Reply placeDetails(String reference) {
        for (JsonElement place : places) {
            if (text(place.getAsJsonObject(), "reference").equals(reference)) {
                JsonObject location = new JsonObject();
                location.add("lat", place.getAsJsonObject().get("lat"));
                location.add("lng", place.getAsJsonObject().get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.add("geometry", geometry);
                // Only geometry.location is filled in, and no status field, unlike the real
                // details response.
                JsonObject body = new JsonObject();
                body.add("result", result);
                return new Reply(200, body.toString());
            }
        }
        // An unknown reference gives HTTP 404 here; the real Places details service answers 200
        // with an error status in the body.
        return new Reply(404, null);
    }
}
