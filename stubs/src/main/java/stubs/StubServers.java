/*
 * Each request on the one loopback port goes through handle, which is synchronized, so the
 * records, uploads and sessions change for one request at a time. It strips the context prefix
 * from the path, URL-decodes the query and reads the body, and it answers a RuntimeException with
 * 400 and any other exception with 500. The constructor reads the data file and turns day offsets
 * into dates from the current clock before the server starts, so due times and history dates move
 * along with the current day.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the three servers the app talks to, on one loopback port: a small working data
 * server (/data/), file server (/files/) and a plain sign-in stand-in for the SSO server (/sso/).
 * Records come from stubs/data.json and change with what the app sends; files are served from
 * stubs/files/ and from what the app uploads. Run: see README.md.
 */
public class StubServers {
    public static final String DATA_FILE = "stubs/data.json";
    private static final String FILES_DIR = "stubs/files";
    private static final String DAY_TIME = "dd.MM.yyyy HH:mm";

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private long nextId = 1000;

    public StubServers(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        placeTasksInTime();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sso/", exchange -> handle(exchange, this::sso));
        server.createContext("/data/", exchange -> handle(exchange, this::data));
        server.createContext("/files/", exchange -> handle(exchange, this::files));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServers stubs = new StubServers(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub servers listening on " + stubs.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A list of the server's records, such as the posted "controls" and "alerts". */
    public synchronized JsonArray records(String list) {
        return data.getAsJsonArray(list);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The data file gives each task a day offset and a time, and each history entry its age in
     * days; this fixes their times from today.
     */
    private void placeTasksInTime() {
        for (JsonElement element : data.getAsJsonArray("history")) {
            JsonObject entry = element.getAsJsonObject();
            String day = new SimpleDateFormat(DAY_TIME).format(new Date(System.currentTimeMillis() - entry.get("daysAgo").getAsLong() * 86_400_000L));
            entry.addProperty("due", day);
            entry.addProperty("completed", day);
        }
        for (JsonElement element : data.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            String[] time = task.get("time").getAsString().split(":");
            Calendar due = Calendar.getInstance();
            due.add(Calendar.DAY_OF_YEAR, task.get("inDays").getAsInt());
            due.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            due.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            due.set(Calendar.SECOND, 0);
            due.set(Calendar.MILLISECOND, 0);
            task.addProperty("dueMillis", due.getTimeInMillis());
            task.addProperty("completed", false);
        }
    }

    private interface Handler {
        Response serve(Request request) throws Exception;
    }

    private static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange exchange;

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        String param(String name) {
            return query.get(name);
        }
    }

    private static class Response {
        final int code;
        final byte[] body;
        final String type;

        Response(int code, String text) {
            this(code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        Response(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Response json(JsonElement element) {
            return new Response(200, new Gson().toJson(element).getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private synchronized void handle(HttpExchange exchange, Handler handler) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            String context = exchange.getHttpContext().getPath();
            request.path = exchange.getRequestURI().getRawPath().substring(context.length());
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    request.query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
            }
            request.body = readAll(exchange.getRequestBody());
            response = handler.serve(request);
        } catch (RuntimeException e) {
            response = new Response(400, "bad request: " + e);
        } catch (Exception e) {
            response = new Response(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- SSO (sign-in stand-in)

    private Response sso(Request request) {
        if (request.path.equals("login") && request.method.equals("POST")) {
            JsonObject credentials = request.json();
            JsonObject user = findUser("username", string(credentials, "username"));
            if (user == null || !user.get("password").getAsString().equals(string(credentials, "password"))) {
                return new Response(401, "Unauthorized");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user.get("userId").getAsString());
            request.exchange.getResponseHeaders().add("Set-Cookie", ".KEYCLOAK_SESSION=" + session + "; Path=/");
            request.exchange.getResponseHeaders().add("Set-Cookie", ".REALM_SESSION=" + session + "; Path=/");
            JsonObject body = new JsonObject();
            for (String field : new String[]{"userName", "name", "lastName", "userId"}) {
                body.add(field, user.get(field));
            }
            return Response.json(body);
        }
        if (request.path.equals("validate") && request.method.equals("GET")) {
            String cookies = request.exchange.getRequestHeaders().getFirst("Cookie");
            String userId = cookies == null ? null : sessions.get(cookieValue(cookies, ".KEYCLOAK_SESSION"));
            if (userId == null || !sessions.containsKey(cookieValue(cookies, ".REALM_SESSION"))) {
                return new Response(401, "Unauthorized");
            }
            JsonObject body = new JsonObject();
            body.addProperty("clientId", "leanqm-app");
            body.addProperty("userId", userId);
            return Response.json(body);
        }
        if (request.path.equals("forgotPassword") && request.method.equals("POST")) {
            return findUser("email", request.param("email")) != null ? new Response(200, "") : new Response(404, "User not found in forgot Password");
        }
        return new Response(404, "Not Found");
    }

    private JsonObject findUser(String field, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get(field).getAsString().equals(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static String cookieValue(String cookies, String name) {
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals(name) && pair.length == 2) {
                return pair[1];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- data server

    private Response data(Request request) throws Exception {
        String route = request.method + " " + request.path.replaceAll("/\\d+$", "/{id}");
        switch (route) {
            case "GET identities":
                return Response.json(data.get("identities"));
            case "GET affiliates":
                return Response.json(filter("affiliates", "archived", "true".equals(request.param("inUse")) ? false : null));
            case "GET controlpoints":
                JsonArray controlpoints = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("controlpoints")) {
                    controlpoints.add(controlpoint(element.getAsJsonObject().get("id").getAsLong(), request));
                }
                return Response.json(controlpoints);
            case "GET standardmessage":
                return Response.json(filter("standardMessages", "archived", Boolean.valueOf(request.param("archived"))));
            case "GET dataLogger":
                JsonArray loggers = new JsonArray();
                for (JsonElement logger : filter("dataLoggers", "archived", Boolean.valueOf(request.param("archived")))) {
                    if (logger.getAsJsonObject().get("active").getAsBoolean() == Boolean.parseBoolean(request.param("active"))) {
                        loggers.add(logger);
                    }
                }
                return Response.json(loggers);
            case "GET tasks":
                return tasks(request);
            case "GET controls":
                return partiallyDoneControls(request);
            case "POST controls":
                return postControl(request.json());
            case "GET historyTask":
                return history(request);
            case "POST alerts":
                JsonObject alert = request.json();
                if (alert.get("affiliateId") == null || alert.get("text") == null) {
                    return new Response(400, "affiliateId and text are required");
                }
                data.getAsJsonArray("alerts").add(alert);
                return new Response(200, "");
            case "GET inboxNotification":
                return Response.json(filter("inbox", "affiliateId", Long.valueOf(request.param("affiliateId"))));
            case "DELETE inboxNotification/{id}":
                long id = Long.parseLong(request.path.substring(request.path.lastIndexOf('/') + 1));
                return remove(data.getAsJsonArray("inbox"), id) ? new Response(200, "") : new Response(404, "Not Found");
            default:
                return new Response(404, "Not Found");
        }
    }

    /** The records of a list whose field equals the value; all of them for a null value. */
    private JsonArray filter(String list, String field, Object value) {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(list)) {
            JsonElement actual = element.getAsJsonObject().get(field);
            if (value == null || (value instanceof Boolean ? actual.getAsBoolean() == (Boolean) value : actual.getAsLong() == (Long) value)) {
                result.add(element);
            }
        }
        return result;
    }

    private static boolean remove(JsonArray list, long id) {
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("id").getAsLong() == id) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private JsonObject byId(String list, long id) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private String filesUrl(Request request) {
        return "http://" + request.exchange.getRequestHeaders().getFirst("Host") + "/files/";
    }

    private JsonObject controlpoint(long id, Request request) {
        JsonObject controlpoint = byId("controlpoints", id).deepCopy();
        controlpoint.addProperty("imageUrl", filesUrl(request) + controlpoint.remove("image").getAsString());
        return controlpoint;
    }

    private Response tasks(Request request) throws Exception {
        long before = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(request.param("dueDateBefore")).getTime();
        long affiliateId = Long.parseLong(request.param("filterAffiliateId"));
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("tasks")) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("completed").getAsBoolean() || task.get("affiliateId").getAsLong() != affiliateId || task.get("dueMillis").getAsLong() >= before) {
                continue;
            }
            JsonObject template = byId("templates", task.get("templateId").getAsLong()).deepCopy();
            for (JsonElement fileupload : template.getAsJsonArray("fileuploads")) {
                JsonObject file = fileupload.getAsJsonObject();
                file.addProperty("url", filesUrl(request) + "templates/" + file.get("name").getAsString());
            }
            JsonObject scheduling = new JsonObject();
            scheduling.add("id", task.get("schedulingId"));
            scheduling.add("cycleText", task.get("cycleText"));
            scheduling.add("tasktemplate", template);
            JsonObject json = new JsonObject();
            json.add("id", task.get("id"));
            json.add("controlpoint", controlpoint(task.get("controlpointId").getAsLong(), request));
            json.add("affiliate", byId("affiliates", affiliateId));
            json.add("taskScheduling", scheduling);
            json.addProperty("due", task.get("dueMillis").getAsLong() / 1000);
            json.add("doableBefore", task.get("doableBefore"));
            result.add(json);
        }
        return Response.json(result);
    }

    /**
     * A completed control completes its task and enters the history; a partially done one is
     * kept, with its items in the one list that the app reads back.
     */
    private Response postControl(JsonObject control) {
        JsonObject task = byId("tasks", control.get("taskId").getAsLong());
        if (task == null || task.get("completed").getAsBoolean() || control.get("type") == null) {
            return new Response(404, "Task not found");
        }
        data.getAsJsonArray("controls").add(control.deepCopy());
        remove(data.getAsJsonArray("partiallyDone"), task.get("id").getAsLong());
        if (control.get("partiallyDone").getAsBoolean()) {
            JsonArray items = new JsonArray();
            if (control.has("selectedItem")) {
                control.getAsJsonObject("selectedItem").addProperty("selected", true);
                items.add(control.get("selectedItem"));
            }
            for (String list : new String[]{"unselectedItems", "items"}) {
                if (control.has(list)) {
                    items.addAll(control.getAsJsonArray(list));
                }
            }
            control.add("controlSelectableItems", items);
            control.add("id", task.get("id"));
            data.getAsJsonArray("partiallyDone").add(control);
            return new Response(200, "");
        }
        task.addProperty("completed", true);
        SimpleDateFormat format = new SimpleDateFormat(DAY_TIME);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId++);
        entry.add("affiliateId", task.get("affiliateId"));
        entry.add("controlpointId", task.get("controlpointId"));
        entry.addProperty("controlpoint", byId("controlpoints", task.get("controlpointId").getAsLong()).get("name").getAsString());
        entry.addProperty("name", byId("templates", task.get("templateId").getAsLong()).get("name").getAsString());
        entry.add("status", data.getAsJsonObject("ratingNames").get(control.get("ratingId").getAsString()));
        entry.addProperty("due", format.format(new Date(task.get("dueMillis").getAsLong())));
        entry.addProperty("completed", format.format(new Date(control.get("completed").getAsLong())));
        entry.add("user", control.get("userName"));
        data.getAsJsonArray("history").add(entry);
        return new Response(200, "");
    }

    private Response partiallyDoneControls(Request request) {
        long affiliateId = Long.parseLong(request.param("filterAffiliateId"));
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("partiallyDone")) {
            JsonObject control = element.getAsJsonObject();
            JsonObject task = byId("tasks", control.get("taskId").getAsLong());
            if (task.get("affiliateId").getAsLong() == affiliateId && control.get("type").getAsString().equalsIgnoreCase(request.param("filterType"))) {
                result.add(control);
            }
        }
        return Response.json(result);
    }

    private Response history(Request request) throws Exception {
        long from = Long.parseLong(request.param("fromDate"));
        String controlpoint = request.param("controlpoint");
        boolean onlyWithDataLogger = Boolean.parseBoolean(request.param("filterOnlyIsWithDataLogger"));
        JsonArray result = new JsonArray();
        for (JsonElement element : filter("history", "affiliateId", Long.valueOf(request.param("affiliateId")))) {
            JsonObject entry = element.getAsJsonObject();
            if (new SimpleDateFormat(DAY_TIME).parse(entry.get("completed").getAsString()).getTime() >= from
                    && (controlpoint == null || entry.get("controlpointId").getAsString().equals(controlpoint))
                    && (!onlyWithDataLogger || entry.has("dataLoggerId"))) {
                result.add(entry);
            }
        }
        return Response.json(result);
    }

    // ---------------------------------------------------------------- file server

    private Response files(Request request) throws IOException {
        if (request.method.equals("PUT")) {
            byte[] file = multipartFile(request);
            if (file == null) {
                return new Response(400, "no file part");
            }
            uploads.put(request.path, file);
            return new Response(200, "");
        }
        if (uploads.containsKey(request.path)) {
            return new Response(200, uploads.get(request.path), "application/octet-stream");
        }
        Path file = Paths.get(FILES_DIR).resolve(request.path).normalize();
        if (request.method.equals("GET") && file.startsWith(Paths.get(FILES_DIR)) && Files.isRegularFile(file)) {
            return new Response(200, Files.readAllBytes(file), "application/octet-stream");
        }
        return new Response(404, "Not Found");
    }

    /** The content of the first part of a multipart/form-data body. */
    private static byte[] multipartFile(Request request) {
        String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = start < 0 ? -1 : indexOf(body, boundary, start);
        return end < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, end);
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

    private static String string(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }
}
