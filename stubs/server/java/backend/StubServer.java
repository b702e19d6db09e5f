/*
 * A stand-in for the app's backend (the calls of APILoaderHelper.MainAPI), for tests and the start
 * command. It keeps everything in memory (users, sessions, tasks, circle values, labels, settings,
 * events, comments, feedback, avatars) and computes every answer from what it was sent before.
 * It listens on 127.0.0.1 only. No user is ever made paid here: only test code may set
 * User.paidSub.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StubServer {

    public static final int OK = 0;
    public static final int NO_SESSION = 101;
    public static final int BAD_LOGIN = 102;
    public static final int EMAIL_TAKEN = 103;
    public static final int NO_EMAIL = 104;
    public static final int BAD_REQUEST = 105;
    public static final int NOT_VERIFIED = 106;
    public static final int NEED_SUBSCRIPTION = 310;

    /** Unpaid users may hold this many key tasks (UIUtils.checkForSubscription). */
    public static final int FREE_KEY_TASKS = 5;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yy");

    /** Label choices per category "1".."8"; the first one is the default. */
    private static final String[][] LABELS = {
            {"Health", "Body", "Fitness"},
            {"Relationships", "Love", "Family"},
            {"Friends", "People around", "Community"},
            {"Career", "Work", "Calling"},
            {"Finance", "Money", "Wealth"},
            {"Self-development", "Growth", "Learning"},
            {"Leisure", "Fun", "Bright moments"},
            {"Spirituality", "Inner world", "Mindfulness"}};

    /** Achievements: id, title, comment. Their sortId is the position + 1. */
    private static final String[][] ACHIEVEMENTS = {
            {"circle", "Self-assessment", "You rated every area of your life circle."},
            {"first_task", "First step", "You completed your first task."},
            {"ten_tasks", "Ten done", "You completed ten tasks."}};

    private final HttpServer http;
    private final String baseUrl;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, BiFunction<User, JsonObject, JsonObject>> calls = new HashMap<>();
    /** Users by lower-case e-mail. */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public final List<JsonObject> comments = new CopyOnWriteArrayList<>();
    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    private int lastId;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        comments.add(comment(5, "Anna", "Helps me keep every part of my life in view.", 1));
        comments.add(comment(5, "Mark", "The matrix made my week much calmer.", 2));
        comments.add(comment(4, "Olga", "Simple and clear. I rate my circle every month.", 3));

        calls.put("task/tasks/", (u, q) -> tasks(u));
        calls.put("task/add_task/", this::addTask);
        calls.put("task/edit_task/", this::editTasks);
        calls.put("task/delete_task/", (u, q) -> forTaskIds(u, q, false));
        calls.put("task/complete_task/", (u, q) -> forTaskIds(u, q, true));
        calls.put("Circle/init_balance/", this::initBalance);
        calls.put("Circle/life_circle/", (u, q) -> lifeCircle(u));
        calls.put("Circle/get_segments_info/", (u, q) -> segmentsInfo(u));
        calls.put("Circle/edit_segments_info/", this::editSegments);
        calls.put("profile/get_profile/", (u, q) -> profile(u));
        calls.put("profile/delete_account/", this::deleteAccount);
        calls.put("refresh_alice/", (u, q) -> {
            u.aliceCode = aliceCode();
            return code(OK);
        });
        calls.put("feedback/", (u, q) -> {
            JsonObject f = new JsonObject();
            f.addProperty("email", u.email);
            f.addProperty("version", str(q, "version"));
            f.addProperty("text", str(q, "text"));
            feedback.add(f);
            return code(OK);
        });
        calls.put("getComments/", (u, q) -> {
            JsonObject answer = code(OK);
            JsonArray list = new JsonArray();
            comments.forEach(list::add);
            answer.add("comments", list);
            return answer;
        });
        // A store purchase cannot be verified here, so the subscription is always refused.
        calls.put("edit_subscription/", (u, q) -> code(NOT_VERIFIED));
        calls.put("event/events/", (u, q) -> events(u, false));
        calls.put("event/new_events/", (u, q) -> {
            try {
                if (has(q, "timeZone")) u.zone = ZoneOffset.ofTotalSeconds(q.get("timeZone").getAsInt());
            } catch (java.time.DateTimeException ignored) {
            }
            return events(u, true);
        });
        calls.put("event/get_event/", (u, q) -> {
            JsonObject e = findEvent(u, str(q, "eventId"));
            if (e == null) return code(BAD_REQUEST);
            JsonObject answer = code(OK);
            answer.add("event", e);
            return answer;
        });
        calls.put("event/complete_event/", this::completeEvent);
    }

    //region Public API

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
    }

    /** The user registered with this e-mail (any case), or null. */
    public User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public Collection<User> users() {
        return users.values();
    }

    //endregion

    //region HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] bytes = path.startsWith("avatars/") ? avatars.get(path.substring(8))
                        : path.startsWith("img/") && path.endsWith(".png") ? image(path.substring(4)) : null;
                if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.startsWith("img/") ? "image/png" : "image/jpeg", bytes);
                return;
            }
            JsonObject answer;
            if (path.equals("profile/edit_profile/")) {
                answer = editProfile(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                JsonObject q = parse(new String(body, StandardCharsets.UTF_8));
                switch (path) {
                    case "auth/register/":
                        answer = register(q);
                        break;
                    case "auth/login/":
                        answer = login(q);
                        break;
                    case "auth/reset_pwd/":
                        // No mail can be sent from here; only the e-mail is checked.
                        answer = code(user(str(q, "email")) == null ? NO_EMAIL : OK);
                        break;
                    default:
                        BiFunction<User, JsonObject, JsonObject> call = calls.get(path);
                        if (call == null) {
                            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                        User u = session(str(q, "sessionId"));
                        answer = u == null ? code(NO_SESSION) : call.apply(u, q);
                }
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Malformed JSON or a field of the wrong kind
            e.printStackTrace();
            send(ex, 400, "application/json; charset=utf-8", gson.toJson(code(BAD_REQUEST)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A small one-colour PNG per name, so every image URL the server hands out resolves. */
    private byte[] image(String name) {
        return images.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x404040 | (n.hashCode() & 0xBFBFBF)));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(body, nextDelimiter, headEnd);
            if (next < 0) break;
            Matcher m = name.matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    //endregion

    //region JSON helpers

    private static JsonObject parse(String text) {
        if (text.trim().isEmpty()) return new JsonObject();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static String strOr(JsonObject o, String key, String def) {
        return has(o, key) ? o.get(key).getAsString() : def;
    }

    private static int num(JsonObject o, String key, int def) {
        return has(o, key) ? o.get(key).getAsInt() : def;
    }

    private static boolean bool(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject code(int errorCode) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", errorCode);
        return o;
    }

    //endregion

    //region Accounts and profile

    private User session(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    private LocalDate today(User u) {
        return LocalDate.now(u.zone);
    }

    private String aliceCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 9; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private synchronized JsonObject register(JsonObject q) {
        String email = str(q, "email");
        String password = str(q, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) return code(BAD_REQUEST);
        if (user(email) != null) return code(EMAIL_TAKEN);
        User u = new User("u" + (++lastId), email.trim(), password, str(q, "locale"));
        u.aliceCode = aliceCode();
        users.put(email.trim().toLowerCase(Locale.ROOT), u);
        return code(OK);
    }

    private JsonObject login(JsonObject q) {
        User u = user(str(q, "email"));
        String password = str(q, "password");
        // Google and Facebook tokens cannot be checked here; only the password logs in.
        if (u == null || password == null || !password.equalsIgnoreCase(u.password)) return code(BAD_LOGIN);
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, u);
        JsonObject answer = code(OK);
        answer.addProperty("sessionId", sessionId);
        return answer;
    }

    private JsonObject profile(User u) {
        JsonObject p = new JsonObject();
        p.addProperty("name", u.name);
        p.addProperty("surname", u.surname);
        p.addProperty("img", u.img);
        p.addProperty("aliceCode", u.aliceCode);
        p.addProperty("email", u.email);
        p.addProperty("circle_filled", u.circleFilled);
        JsonObject subscription = new JsonObject();
        subscription.addProperty("paidSub", u.paidSub);
        p.add("subscription", subscription);
        JsonArray events = achievements(u);
        for (JsonObject s : suggestions(u)) {
            if (!u.doneSuggestions.contains(s.get("eventId").getAsString())) events.add(s);
        }
        p.add("events", events);
        p.add("settings", u.settings.deepCopy());
        JsonObject answer = code(OK);
        answer.add("profile", p);
        return answer;
    }

    /**
     * Part "data" {sessionId, name, surname} or {sessionId, settings}, part "locale" {sessionId,
     * locale}, and any other part is the avatar's bytes. Only the keys sent change.
     */
    private JsonObject editProfile(String contentType, byte[] body) {
        Map<String, byte[]> parts = parts(contentType, body);
        JsonObject data = parts.containsKey("data") ? parse(new String(parts.remove("data"), StandardCharsets.UTF_8)) : null;
        JsonObject locale = parts.containsKey("locale") ? parse(new String(parts.remove("locale"), StandardCharsets.UTF_8)) : null;
        User u = session(data != null ? str(data, "sessionId") : str(locale, "sessionId"));
        if (u == null) return code(NO_SESSION);
        JsonObject settings = obj(data, "settings");
        // SettingsFragment: an unlimited draft lifetime needs a subscription.
        if (settings != null && !u.paidSub && "unlim".equals(str(settings, "draftLifetime"))) return code(NEED_SUBSCRIPTION);

        if (has(data, "name")) u.name = str(data, "name");
        if (has(data, "surname")) u.surname = str(data, "surname");
        if (settings != null) {
            for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
                if (u.settings.has(e.getKey()) && !e.getValue().isJsonNull()) u.settings.add(e.getKey(), e.getValue());
            }
        }
        if (has(locale, "locale")) u.settings.addProperty("locale", str(locale, "locale"));
        for (byte[] image : parts.values()) {
            if (image.length == 0) continue;
            if (u.avatarFile != null) avatars.remove(u.avatarFile);
            // ProfileFragment.removePhoto sends a 1x1 picture: the avatar is removed.
            if (isDot(image)) {
                u.avatarFile = null;
                u.img = "";
                continue;
            }
            u.avatarFile = u.id + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
            avatars.put(u.avatarFile, image);
            u.img = baseUrl + "avatars/" + u.avatarFile;
        }
        return code(OK);
    }

    private static boolean isDot(byte[] image) {
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            return picture != null && picture.getWidth() == 1 && picture.getHeight() == 1;
        } catch (IOException e) {
            return false;
        }
    }

    private JsonObject deleteAccount(User u, JsonObject q) {
        String email = str(q, "email");
        if (email != null && !email.trim().equalsIgnoreCase(u.email)) return code(BAD_REQUEST);
        users.values().remove(u);
        sessions.values().removeIf(s -> s == u);
        if (u.avatarFile != null) avatars.remove(u.avatarFile);
        return code(OK);
    }

    //endregion

    //region Tasks

    /** A task is a draft while it lacks what TaskDetailsAdapter.isDataValid asks for. */
    private static boolean isDraft(JsonObject t) {
        int importance = t.get("importance").getAsInt();
        int urgency = t.get("urgency").getAsInt();
        return t.get("title").getAsString().isEmpty() || t.get("catId").getAsString().isEmpty()
                || (importance != 1 && importance != 2) || (urgency != 1 && urgency != 2)
                || (t.get("date").getAsString().isEmpty() && !t.has("periodicInfo"));
    }

    private static boolean isOutdated(JsonObject t, LocalDate today) {
        if (t.get("completed").getAsBoolean() || t.get("date").getAsString().isEmpty()) return false;
        try {
            return LocalDate.parse(t.get("date").getAsString(), DAY).isBefore(today);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String periodicKey(JsonObject t) {
        JsonObject p = obj(t, "periodicInfo");
        return p == null ? "" : str(p, "type") + "|" + num(p, "count", 1) + "|" + strOr(p, "weekDays", "");
    }

    /**
     * The popup's fixed choices (TaskDetailsAdapter.showPeriodicPopupMenu) repeat every 1 day,
     * week, month or year, a weekly one on a single day. Anything else came from the custom
     * dialog, which needs a subscription.
     */
    private static boolean isCustomPeriodic(JsonObject t) {
        JsonObject p = obj(t, "periodicInfo");
        if (p == null) return false;
        String weekDays = strOr(p, "weekDays", "");
        return num(p, "count", 1) != 1 || ("Week".equals(str(p, "type")) ? weekDays.length() != 1 : !weekDays.isEmpty());
    }

    /** The task as stored and sent back: every field present, as TaskModel.Serializer reads it. */
    private JsonObject normalizeTask(JsonObject in, String taskId, User.Task old, User u) {
        JsonObject t = new JsonObject();
        t.addProperty("taskId", taskId);
        int order = old != null ? old.json.get("orderId").getAsInt()
                : u.tasks.values().stream().mapToInt(x -> x.json.get("orderId").getAsInt() + 1).max().orElse(0);
        t.addProperty("orderId", num(in, "orderId", order));
        t.addProperty("catId", strOr(in, "catId", ""));
        t.addProperty("keyTask", bool(in, "keyTask"));
        t.addProperty("importance", num(in, "importance", 0));
        t.addProperty("urgency", num(in, "urgency", 0));
        t.addProperty("title", strOr(in, "title", ""));
        t.addProperty("comment", strOr(in, "comment", ""));
        t.addProperty("completed", bool(in, "completed"));
        t.addProperty("keyTaskWeight", num(in, "keyTaskWeight", 2));
        t.addProperty("date", strOr(in, "date", ""));
        if (has(in, "notifyDate") && !str(in, "notifyDate").isEmpty()) t.addProperty("notifyDate", str(in, "notifyDate"));
        if (has(in, "checkList")) t.add("checkList", in.get("checkList").deepCopy());
        JsonObject p = obj(in, "periodicInfo");
        // The serializer sends {"type":"none"} for a task that does not repeat.
        String type = str(p, "type");
        if (type != null && (type.equals("Day") || type.equals("Week") || type.equals("Month") || type.equals("Year"))) {
            t.add("periodicInfo", p.deepCopy());
        }
        return t;
    }

    private JsonObject tasks(User u) {
        JsonArray list = new JsonArray();
        for (User.Task t : u.tasks.values()) {
            // With "hide completed tasks" on, the list leaves completed tasks out (TasksFragment
            // reloads after a completion to make the row go).
            if (u.settings.get("hideCompletedTasks").getAsBoolean() && t.json.get("completed").getAsBoolean()) continue;
            JsonObject json = t.json.deepCopy();
            json.addProperty("isDraft", isDraft(t.json));
            list.add(json);
        }
        JsonObject answer = code(OK);
        answer.add("tasks", list);
        return answer;
    }

    private static long keyTaskCount(User u) {
        return u.tasks.values().stream().filter(t -> t.json.get("keyTask").getAsBoolean()).count();
    }

    private JsonObject addTask(User u, JsonObject q) {
        JsonObject in = obj(q, "task");
        if (in == null) return code(BAD_REQUEST);
        // The app makes the id itself (a UUID) and keeps it until the next task/tasks.
        String taskId = has(in, "taskId") && !str(in, "taskId").isEmpty() ? str(in, "taskId") : UUID.randomUUID().toString();
        if (u.tasks.containsKey(taskId)) return code(BAD_REQUEST);
        User.Task task = new User.Task();
        task.json = normalizeTask(in, taskId, null, u);
        task.created = today(u);
        if (!u.paidSub && ((task.json.get("keyTask").getAsBoolean() && keyTaskCount(u) >= FREE_KEY_TASKS) || isCustomPeriodic(task.json))) {
            return code(NEED_SUBSCRIPTION);
        }
        u.tasks.put(taskId, task);
        taskAwards(u);
        return code(OK);
    }

    /** Either every task of the request is saved or none. */
    private JsonObject editTasks(User u, JsonObject q) {
        List<JsonObject> edited = new ArrayList<>();
        long keyTasks = keyTaskCount(u);
        for (JsonElement e : arr(q, "tasks")) {
            JsonObject in = e.getAsJsonObject();
            User.Task old = u.tasks.get(strOr(in, "taskId", ""));
            if (old == null) return code(BAD_REQUEST);
            JsonObject t = normalizeTask(in, str(in, "taskId"), old, u);
            boolean wasKey = old.json.get("keyTask").getAsBoolean();
            boolean isKey = t.get("keyTask").getAsBoolean();
            // Only turning a task key or choosing a new custom repeat is checked, as in the app.
            if (!u.paidSub && ((isKey && !wasKey && keyTasks >= FREE_KEY_TASKS)
                    || (isCustomPeriodic(t) && !periodicKey(t).equals(periodicKey(old.json))))) {
                return code(NEED_SUBSCRIPTION);
            }
            keyTasks += (isKey ? 1 : 0) - (wasKey ? 1 : 0);
            if (!old.json.get("completed").getAsBoolean()) repeat(t, u);
            edited.add(t);
        }
        for (JsonObject t : edited) u.tasks.get(t.get("taskId").getAsString()).json = t;
        taskAwards(u);
        return code(OK);
    }

    /** task/delete_task and task/complete_task; unknown ids are skipped. */
    private JsonObject forTaskIds(User u, JsonObject q, boolean complete) {
        for (JsonElement e : arr(q, "tasks")) {
            String taskId = strOr(e.getAsJsonObject(), "taskId", "");
            User.Task task = u.tasks.get(taskId);
            if (!complete) u.tasks.remove(taskId);
            else if (task != null) {
                task.json.addProperty("completed", true);
                repeat(task.json, u);
            }
        }
        if (complete) taskAwards(u);
        return code(OK);
    }

    /**
     * A completed repeating task moves to its next repeat after its date (or today, when it has
     * none) and is open again: every count days, months or years, or for weeks the next flagged
     * week day (digits 1..7 from Monday), past the old date's week by count weeks.
     */
    private void repeat(JsonObject t, User u) {
        JsonObject p = obj(t, "periodicInfo");
        if (p == null || !t.get("completed").getAsBoolean()) return;
        String old = t.get("date").getAsString();
        LocalDate date = old.isEmpty() ? today(u) : LocalDate.parse(old, DAY);
        int count = Math.max(1, num(p, "count", 1));
        String weekDays = strOr(p, "weekDays", "");
        switch (str(p, "type")) {
            case "Day": date = date.plusDays(count); break;
            case "Month": date = date.plusMonths(count); break;
            case "Year": date = date.plusYears(count); break;
            default:
                if (weekDays.isEmpty()) {
                    date = date.plusWeeks(count);
                    break;
                }
                LocalDate next = date.plusDays(1);
                while (!weekDays.contains(String.valueOf(next.getDayOfWeek().getValue()))) next = next.plusDays(1);
                // Past the end of the old date's week, the repeat skips count - 1 more weeks.
                if (next.getDayOfWeek().getValue() <= date.getDayOfWeek().getValue()) next = next.plusWeeks(count - 1);
                date = next;
        }
        t.addProperty("date", date.format(DAY));
        t.addProperty("completed", false);
    }

    //endregion

    //region Life circle and labels

    private JsonObject initBalance(User u, JsonObject q) {
        JsonObject balance = obj(q, "balance");
        if (balance == null) return code(BAD_REQUEST);
        for (int i = 0; i < 8; i++) {
            if (!has(balance, "value" + (i + 1))) return code(BAD_REQUEST);
        }
        for (int i = 0; i < 8; i++) u.balance[i] = balance.get("value" + (i + 1)).getAsInt();
        u.circleFilled = true;
        u.lastInitTime = today(u);
        award(u, "circle");
        return code(OK);
    }

    private JsonObject lifeCircle(User u) {
        JsonObject balance = new JsonObject();
        JsonArray table = new JsonArray();
        LocalDate today = today(u);
        for (int i = 0; i < 8; i++) {
            String catId = String.valueOf(i + 1);
            balance.addProperty("value" + catId, u.balance[i]);
            int planned = 0, outdated = 0, total = 0;
            for (User.Task t : u.tasks.values()) {
                // Drafts stay out: a row opens the category's task list, which leaves them out.
                if (!catId.equals(t.json.get("catId").getAsString()) || isDraft(t.json)) continue;
                total++;
                if (!t.json.get("completed").getAsBoolean()) planned++;
                if (isOutdated(t.json, today)) outdated++;
            }
            JsonObject row = new JsonObject();
            row.addProperty("catId", catId);
            row.addProperty("value", (float) u.balance[i]);
            row.addProperty("planned", planned);
            row.addProperty("outdated", outdated);
            row.addProperty("total", total);
            table.add(row);
        }
        JsonObject answer = code(OK);
        answer.add("balance", balance);
        if (u.lastInitTime != null) answer.addProperty("lastInitTime", DAY.format(u.lastInitTime));
        answer.add("table", table);
        return answer;
    }

    private static String synonymId(int cat, int choice) {
        return (cat + 1) + "-" + (choice + 1);
    }

    private static String label(User u, int cat) {
        String chosen = u.synonymIds.getOrDefault(String.valueOf(cat + 1), synonymId(cat, 0));
        for (int k = 0; k < LABELS[cat].length; k++) {
            if (synonymId(cat, k).equals(chosen)) return LABELS[cat][k];
        }
        return LABELS[cat][0];
    }

    private JsonObject segmentsInfo(User u) {
        JsonArray data = new JsonArray();
        for (int cat = 0; cat < 8; cat++) {
            JsonArray synonyms = new JsonArray();
            for (int k = 0; k < LABELS[cat].length; k++) {
                JsonObject s = new JsonObject();
                s.addProperty("text", LABELS[cat][k]);
                s.addProperty("orderId", k);
                s.addProperty("id", synonymId(cat, k));
                synonyms.add(s);
            }
            JsonObject c = new JsonObject();
            c.addProperty("catId", String.valueOf(cat + 1));
            c.add("synonyms", synonyms);
            c.addProperty("synonymId", u.synonymIds.getOrDefault(String.valueOf(cat + 1), synonymId(cat, 0)));
            c.addProperty("defSynonymId", synonymId(cat, 0));
            data.add(c);
        }
        // InitCircleActivity reads the labels back once the first setup is saved.
        if (u.circleFilled) u.labelsLocked = true;
        JsonObject answer = code(OK);
        answer.add("data", data);
        return answer;
    }

    /**
     * Custom labels need a subscription (SettingsFragment.canEditSegmentsInfo), except during the
     * first circle setup (InitCircleActivity.canEditSegmentsInfo), which sends them together with
     * Circle/init_balance.
     */
    private JsonObject editSegments(User u, JsonObject q) {
        if (!u.paidSub && u.labelsLocked) return code(NEED_SUBSCRIPTION);
        Map<String, String> chosen = new HashMap<>();
        for (JsonElement e : arr(q, "data")) {
            String catId = strOr(e.getAsJsonObject(), "catId", "");
            String synonymId = strOr(e.getAsJsonObject(), "synonymId", "");
            int cat = catId.length() == 1 ? catId.charAt(0) - '1' : -1;
            if (cat < 0 || cat > 7 || !synonymId.matches(catId + "-[1-" + LABELS[cat].length + "]")) return code(BAD_REQUEST);
            chosen.put(catId, synonymId);
        }
        u.synonymIds.putAll(chosen);
        return code(OK);
    }

    //endregion

    //region Events

    private void award(User u, String id) {
        User.Award a = u.awards.computeIfAbsent(id, k -> new User.Award());
        a.count++;
        a.records.add(today(u));
        a.seen = false;
    }

    private void taskAwards(User u) {
        long done = u.tasks.values().stream().filter(t -> t.json.get("completed").getAsBoolean()).count();
        if (done >= 1 && !u.awards.containsKey("first_task")) award(u, "first_task");
        if (done >= 10 && !u.awards.containsKey("ten_tasks")) award(u, "ten_tasks");
    }

    private JsonObject event(String id, int sortId, String type, String title, String comment, int count,
                             List<LocalDate> records, float rarity, String image) {
        JsonObject e = new JsonObject();
        e.addProperty("eventId", id);
        e.addProperty("sortId", sortId);
        e.addProperty("type", type);
        e.addProperty("title", title);
        e.addProperty("comment", comment);
        e.addProperty("img", baseUrl + "img/" + image + ".png");
        e.addProperty("href", baseUrl + "img/" + image + "-share.png");
        e.addProperty("count", count);
        e.addProperty("rarity", rarity);
        JsonArray list = new JsonArray();
        for (LocalDate d : records) {
            JsonObject r = new JsonObject();
            r.addProperty("date", DAY.format(d));
            list.add(r);
        }
        e.add("records", list);
        return e;
    }

    /** Every achievement, earned or not (count 0), as the achievements grid shows them. */
    private JsonArray achievements(User u) {
        JsonArray list = new JsonArray();
        for (int i = 0; i < ACHIEVEMENTS.length; i++) {
            String id = ACHIEVEMENTS[i][0];
            User.Award a = u.awards.get(id);
            long owners = users.values().stream().filter(x -> x.awards.containsKey(id)).count();
            float rarity = users.isEmpty() ? 0 : owners * 100f / users.size();
            list.add(event(id, i + 1, "0", ACHIEVEMENTS[i][1], ACHIEVEMENTS[i][2], a == null ? 0 : a.count,
                    a == null ? List.of() : a.records, rarity, "achievement-" + id));
        }
        return list;
    }

    private JsonObject suggestion(User u, String id, int sortId, String title, JsonObject push) {
        JsonObject e = event(id, sortId, "1", title, push.get("text").getAsString(), 1, List.of(today(u)), 0, "suggestion-" + push.get("recommendationId").getAsString());
        e.addProperty("push_data", Base64.getEncoder().encodeToString(gson.toJson(push).getBytes(StandardCharsets.UTF_8)));
        return e;
    }

    private static JsonObject push(String type, String recommendationId, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("recommendationId", recommendationId);
        p.addProperty("text", text);
        return p;
    }

    /** Suggestions that follow from the user's data now, done or not; none when they are off. */
    private List<JsonObject> suggestions(User u) {
        List<JsonObject> list = new ArrayList<>();
        if (!bool(u.settings, "sendRecommendations")) return list;
        if (u.circleFilled) {
            int low = 0;
            for (int i = 1; i < 8; i++) if (u.balance[i] < u.balance[low]) low = i;
            String label = label(u, low);
            JsonObject p = push("list", "lowest_category", "You rated <b>" + label + "</b> lowest. Plan a task for it.");
            p.addProperty("category", String.valueOf(low + 1));
            int rated = u.awards.containsKey("circle") ? u.awards.get("circle").count : 0;
            list.add(suggestion(u, "low-" + (low + 1) + "-" + rated, 101, "Work on " + label, p));
        }
        LocalDate today = today(u);
        long outdated = u.tasks.values().stream().filter(t -> isOutdated(t.json, today)).count();
        if (outdated > 0) {
            JsonObject p = push("list", "outdated_tasks", "You have " + outdated + " outdated task(s). Review them.");
            p.addProperty("outdated", true);
            list.add(suggestion(u, "outdated-" + outdated, 102, "Outdated tasks", p));
        }
        long drafts = u.tasks.values().stream().filter(t -> isDraft(t.json) && !t.json.get("completed").getAsBoolean()).count();
        if (drafts > 0) {
            list.add(suggestion(u, "inbox-" + drafts, 103, "Sort your drafts",
                    push("inbox", "drafts", "You have " + drafts + " draft(s). Finish or delete them.")));
        }
        return list;
    }

    /** Deletes the drafts kept longer than the draft lifetime setting allows and counts them. */
    private int outdatedDrafts(User u) {
        String lifetime = strOr(u.settings, "draftLifetime", "");
        int days = lifetime.equals("day") ? 1 : lifetime.equals("three_days") ? 3 : lifetime.equals("week") ? 7 : -1;
        if (days < 0) return 0;
        LocalDate today = today(u);
        int before = u.tasks.size();
        u.tasks.values().removeIf(t -> isDraft(t.json) && !t.json.get("completed").getAsBoolean() && t.created.plusDays(days).isBefore(today));
        return before - u.tasks.size();
    }

    /** event/events: the achievements; event/new_events: what the user has not seen yet. */
    private JsonObject events(User u, boolean onlyNew) {
        JsonArray list = new JsonArray();
        for (JsonElement e : achievements(u)) {
            User.Award a = u.awards.get(e.getAsJsonObject().get("eventId").getAsString());
            if (!onlyNew || (a != null && !a.seen)) list.add(e);
        }
        if (onlyNew) {
            for (JsonObject s : suggestions(u)) {
                if (!u.doneSuggestions.contains(s.get("eventId").getAsString())) list.add(s);
            }
        }
        JsonObject answer = code(OK);
        answer.add("events", list);
        answer.addProperty("outdatedDrafts", outdatedDrafts(u));
        return answer;
    }

    private JsonObject findEvent(User u, String eventId) {
        List<JsonElement> all = new ArrayList<>();
        achievements(u).forEach(all::add);
        all.addAll(suggestions(u));
        for (JsonElement e : all) {
            if (Objects.equals(eventId, e.getAsJsonObject().get("eventId").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject completeEvent(User u, JsonObject q) {
        String eventId = str(q, "eventId");
        if (findEvent(u, eventId) == null) return code(BAD_REQUEST);
        if (u.awards.containsKey(eventId)) u.awards.get(eventId).seen = true;
        else u.doneSuggestions.add(eventId);
        return code(OK);
    }

    //endregion

    private JsonObject comment(int rating, String author, String text, int n) {
        JsonObject c = new JsonObject();
        c.addProperty("rating", rating);
        c.addProperty("author", author);
        c.addProperty("text", text);
        c.addProperty("avatarImg", baseUrl + "img/comment-" + n + ".png");
        return c;
    }
}
