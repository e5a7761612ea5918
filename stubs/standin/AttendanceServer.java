// Stand-in for the maker's attendance server (the API behind APIInterface, under /api/v1/): a small working
// replacement bound to 127.0.0.1, because the maker's server cannot be reached from these machines. It serves
// the data file (stubs/attendance-data.json) and keeps in memory what it is sent: photos, capture logs, time
// checks and temperature registrations. Face recognition is a byte comparison with the registered photos.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AttendanceServer {

    private static final String PREFIX = "/api/v1/";

    /** A failed request: answered with HTTP code and {"status":"error","error":{...}}. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason, suggestion;

        Fail(int code, String description, String reason, String suggestion) {
            super(description);
            this.code = code;
            this.reason = reason;
            this.suggestion = suggestion;
        }
    }

    /** One multipart part; filename is null for text parts. */
    private record Part(String name, String filename, byte[] data) { }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final JsonArray users, branches;
    private final JsonObject covid;
    private final Map<Integer, byte[]> photos = new TreeMap<>();
    private final List<Map<String, String>> timeChecks = new ArrayList<>();
    private final List<Map<String, String>> temperatures = new ArrayList<>();
    private final List<Map<String, String>> captureLogs = new ArrayList<>();

    private AttendanceServer(int port, File dataFile) throws IOException {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), UTF_8))
                .getAsJsonObject();
        users = data.getAsJsonArray("users");
        branches = data.getAsJsonArray("branch_offices");
        covid = data.getAsJsonObject("covid");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts serving dataFile on 127.0.0.1:port (0 = any free port). */
    public static AttendanceServer start(int port, File dataFile) throws IOException {
        AttendanceServer s = new AttendanceServer(port, dataFile);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, String>> timeChecks() {
        return new ArrayList<>(timeChecks);
    }

    public synchronized List<Map<String, String>> temperatureRegistrations() {
        return new ArrayList<>(temperatures);
    }

    public synchronized List<Map<String, String>> captureLogs() {
        return new ArrayList<>(captureLogs);
    }

    /** The photo registered for the user, or null. */
    public synchronized byte[] photoOf(int userId) {
        byte[] photo = photos.get(userId);
        return photo == null ? null : photo.clone();
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        JsonObject answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) throw notFound(ex.getRequestMethod(), path);
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path.substring(PREFIX.length()),
                        form(ex.getRequestURI().getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (Fail f) {
            code = f.code;
            answer = error(f.getMessage(), f.reason, f.suggestion);
        } catch (Exception e) {
            code = 500;
            answer = error("Error en el servidor", String.valueOf(e), "Por favor, intente de nuevo más tarde.");
        }
        reply(ex, code, answer);
    }

    /** Sends the answer as JSON and ends the exchange (the sensor answers the same way). */
    static void reply(HttpExchange ex, int code, JsonObject answer) {
        try {
            byte[] out = answer.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (IOException ignored) {
            // The client went away; nothing left to answer.
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String method, String path, Map<String, String> query, byte[] body, String type) {
        String[] segments = path.split("/");
        int id = 0;
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < segments.length; i++) {
            boolean number = segments[i].matches("\\d{1,9}");
            if (number) id = Integer.parseInt(segments[i]);
            key.append(i > 0 ? "/" : "").append(number ? "#" : segments[i]);
        }
        switch (key.toString()) {
            case "POST sessions/start_session": return startSession(form(body));
            case "GET users": return listUsers(query);
            case "POST users/#/admin_authorization": return adminAuthorization(id, form(body));
            case "PATCH users/#/register_photo": return registerPhoto(id, multipart(body, type));
            case "POST users/compare_face": return compareFace(multipart(body, type));
            case "GET branch_offices": return listBranches(query);
            case "GET branch_offices/should_apply_covid": return success("question", covid);
            case "GET branch_offices/#": return success("data", branch(id));
            case "POST branch_offices/#/time_checks": return timeCheck(id, form(body));
            case "POST branch_offices/#/temperature_registration": return temperature(id, form(body));
            default: throw notFound(method, PREFIX + path);
        }
    }

    private JsonObject startSession(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (text(u, "email").equalsIgnoreCase(email) && text(u, "password").equals(f.get("password"))) {
                JsonObject data = new JsonObject();
                data.add("user", publicUser(u));
                return success("data", data);
            }
        }
        throw new Fail(401, "Credenciales incorrectas", "El correo o la contraseña no son válidos.",
                "Por favor, verifique sus datos e intente de nuevo.");
    }

    private JsonObject listUsers(Map<String, String> query) {
        int organization = number(query.get("organization_id"), "organization_id");
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            String name = (text(u, "first_name") + " " + text(u, "last_name")).toLowerCase(Locale.ROOT);
            if (u.get("organization_id").getAsInt() == organization
                    && (name.contains(q) || text(u, "email").toLowerCase(Locale.ROOT).contains(q))) {
                list.add(publicUser(u));
            }
        }
        return success("data", list);
    }

    private JsonObject adminAuthorization(int userId, Map<String, String> f) {
        JsonObject u = user(userId);
        if (u == null) throw unknownUser(404);
        if (!u.has("admin") || !u.get("admin").getAsBoolean()) {
            throw new Fail(403, "Acceso denegado", "El usuario no tiene permisos de administrador.",
                    "Solicite la autorización a un administrador.");
        }
        if (!text(u, "password").equals(f.get("password"))) {
            throw new Fail(401, "Contraseña incorrecta", "La contraseña del administrador no es válida.",
                    "Por favor, verifique la contraseña e intente de nuevo.");
        }
        return success(null, null);
    }

    private JsonObject registerPhoto(int userId, List<Part> parts) {
        if (user(userId) == null) throw unknownUser(404);
        for (Part p : parts) {
            if (p.filename() != null && p.data().length > 0) {
                photos.put(userId, p.data());
                return success(null, null);
            }
        }
        throw new Fail(422, "Foto no recibida", "La solicitud no contiene ninguna foto.",
                "Por favor, tome la foto de nuevo.");
    }

    private JsonObject compareFace(List<Part> parts) {
        Map<String, byte[]> named = new HashMap<>();
        for (Part p : parts) named.put(p.name(), p.data());
        byte[] branchId = named.get("capture_log[branch_office_id]");
        JsonObject branch = branch(number(branchId == null ? null : new String(branchId, UTF_8).trim(),
                "capture_log[branch_office_id]"));
        byte[] picture = named.getOrDefault("capture_log[picture]", new byte[0]);
        Integer match = null;
        for (Map.Entry<Integer, byte[]> e : photos.entrySet()) {
            if (match == null && picture.length > 0 && Arrays.equals(e.getValue(), picture)) match = e.getKey();
        }
        if (match == null) {
            throw new Fail(422, "Rostro no reconocido", picture.length == 0 ? "No se recibió ninguna foto."
                    : "La foto no coincide con ningún usuario registrado.",
                    "Por favor, vuelva a intentarlo mirando de frente a la cámara.");
        }
        Map<String, String> log = new LinkedHashMap<>();
        log.put("id", String.valueOf(captureLogs.size() + 1));
        log.put("branch_office_id", branch.get("id").getAsString());
        log.put("user_id", String.valueOf(match));
        byte[] orientation = named.get("capture_log[exif_orientation]");
        if (orientation != null) log.put("exif_orientation", new String(orientation, UTF_8));
        captureLogs.add(log);
        JsonObject data = new JsonObject(), captureLog = new JsonObject();
        captureLog.addProperty("id", log.get("id"));
        captureLog.addProperty("branch_office_id", log.get("branch_office_id"));
        data.add("user", publicUser(user(match)));
        data.add("capture_log", captureLog);
        return success("data", data);
    }

    private JsonObject listBranches(Map<String, String> query) {
        int organization = number(query.get("organization_id"), "organization_id");
        JsonArray list = new JsonArray();
        for (JsonElement e : branches) {
            if (e.getAsJsonObject().get("organization_id").getAsInt() == organization) list.add(e);
        }
        return success("data", list);
    }

    private JsonObject timeCheck(int branchId, Map<String, String> f) {
        JsonObject branch = branch(branchId);
        JsonObject u = user(f.get("user_id"));
        if (u == null) throw unknownUser(422);
        String checkType = f.get("check_type");
        if (!"check_in".equals(checkType) && !"check_out".equals(checkType)) {
            throw new Fail(422, "Tipo de marcación no válido", "El tipo de marcación debe ser entrada o salida.",
                    "Por favor, elija Entrada o Salida.");
        }
        boolean captured = false;
        for (Map<String, String> log : captureLogs) {
            captured |= log.get("id").equals(f.get("capture_log_id"))
                    && log.get("branch_office_id").equals(String.valueOf(branchId))
                    && log.get("user_id").equals(u.get("id").getAsString());
        }
        if (!captured) {
            throw new Fail(422, "Captura no válida", "La captura indicada no existe para este usuario y sucursal.",
                    "Por favor, vuelva a tomarse la foto.");
        }
        Map<String, String> check = new LinkedHashMap<>();
        check.put("id", String.valueOf(timeChecks.size() + 1));
        check.put("time", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        check.put("branch_office_id", String.valueOf(branchId));
        check.put("user_id", u.get("id").getAsString());
        check.put("check_type", checkType);
        for (String field : new String[] {"temperature", "covid_answers", "capture_log_id"}) {
            if (f.containsKey(field)) check.put(field, f.get(field));
        }
        timeChecks.add(check);
        JsonObject data = new JsonObject();
        data.addProperty("id", check.get("id"));
        data.addProperty("time", check.get("time"));
        data.addProperty("check_type", checkType);
        data.addProperty("status", "success");
        data.add("branch_office", branch);
        return success("data", data);
    }

    private JsonObject temperature(int branchId, Map<String, String> f) {
        branch(branchId);
        JsonObject u = user(f.get("user_id"));
        if (u == null) throw unknownUser(422);
        String temperature = f.getOrDefault("temperature", "").trim();
        if (temperature.isEmpty()) {
            throw new Fail(422, "Temperatura no recibida", "La solicitud no contiene la temperatura.",
                    "Por favor, vuelva a tomarse la temperatura.");
        }
        Map<String, String> record = new LinkedHashMap<>();
        record.put("branch_office_id", String.valueOf(branchId));
        record.put("user_id", u.get("id").getAsString());
        record.put("temperature", temperature);
        temperatures.add(record);
        return success(null, null);
    }

    // ---- data helpers ----

    private JsonObject user(String id) {
        return id != null && id.trim().matches("\\d{1,9}") ? user(Integer.parseInt(id.trim())) : null;
    }

    private JsonObject user(int id) {
        for (JsonElement e : users) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject branch(int id) {
        for (JsonElement e : branches) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new Fail(404, "Sucursal no encontrada", "No existe la sucursal " + id + ".",
                "Por favor, verifique la sucursal configurada en el equipo.");
    }

    /** The user as the app sees it: no email, password or admin flag. */
    private static JsonObject publicUser(JsonObject u) {
        JsonObject out = new JsonObject();
        for (String field : new String[] {"id", "first_name", "last_name", "organization_id"}) {
            out.add(field, u.get(field));
        }
        return out;
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static int number(String value, String field) {
        if (value == null || !value.trim().matches("-?\\d{1,9}")) {
            throw new Fail(422, "Parámetros inválidos", "Falta el valor numérico de " + field + ".",
                    "Por favor, verifique los datos enviados.");
        }
        return Integer.parseInt(value.trim());
    }

    private static Fail unknownUser(int code) {
        return new Fail(code, "Usuario no encontrado", "El usuario indicado no existe.",
                "Por favor, verifique el usuario e intente de nuevo.");
    }

    private static Fail notFound(String method, String path) {
        return new Fail(404, "Recurso no encontrado", "La ruta " + method + " " + path + " no existe.",
                "Por favor, verifique la dirección del servidor.");
    }

    private static JsonObject success(String field, JsonElement value) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "success");
        if (field != null) out.add(field, value);
        return out;
    }

    private static JsonObject error(String description, String reason, String suggestion) {
        JsonObject error = new JsonObject();
        error.addProperty("description", description);
        error.addProperty("reason", reason);
        error.addProperty("suggestion", suggestion);
        JsonObject out = new JsonObject();
        out.addProperty("status", "error");
        out.add("error", error);
        return out;
    }

    // ---- request bodies ----

    private static Map<String, String> form(byte[] body) {
        return form(new String(body, UTF_8));
    }

    /** application/x-www-form-urlencoded (also used for query strings). */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            out.put(URLDecoder.decode(name, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return out;
    }

    /** multipart/form-data, binary-safe: the part data are the raw bytes between the delimiters. */
    private static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return parts;
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') break;
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(all, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(all, start, headersEnd - start, UTF_8);
            Matcher name = Pattern.compile("(?i);\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.add(new Part(name.group(1), file.find() ? file.group(1) : null,
                        Arrays.copyOfRange(all, headersEnd + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Args: [port, default 8089] [data file, default stubs/attendance-data.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/attendance-data.json");
        AttendanceServer server = start(port, data);
        System.out.println("Servidor de asistencia (stand-in): http://127.0.0.1:" + server.port() + PREFIX);
        Thread.currentThread().join();
    }
}
