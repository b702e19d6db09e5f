package backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account of the stand-in backend (see StubServer) and everything the server keeps for it.
 * Fields are public so tests can read them; paidSub is set only by test code, never by the
 * server itself.
 */
public final class User {

    /** A stored task: its JSON as the app will read it back, and the day the server got it. */
    public static final class Task {
        public JsonObject json;
        public LocalDate created;
    }

    /** An achievement the user has earned: how often, on which days, and whether it was seen. */
    public static final class Award {
        public int count;
        public final List<LocalDate> records = new ArrayList<>();
        public boolean seen;
    }

    public final String id;
    public final String email;
    /** md5 hex exactly as the app sent it. */
    public final String password;
    public String name = "";
    public String surname = "";
    public String img = "";
    public String aliceCode;
    public boolean circleFilled;
    public LocalDate lastInitTime;
    /** value1..value8 of the life circle, index 0 is category "1". */
    public final int[] balance = new int[8];
    /** The profile settings as the app reads them, locale included. */
    public final JsonObject settings = new JsonObject();
    /** Chosen label per category: catId to synonym id; a missing entry means the default. */
    public final Map<String, String> synonymIds = new HashMap<>();
    /** Set once the labels were read back after the circle was filled: the first setup is over. */
    public boolean labelsLocked;
    public volatile boolean paidSub;
    public final Map<String, Task> tasks = new LinkedHashMap<>();
    public final Map<String, Award> awards = new HashMap<>();
    public final Set<String> doneSuggestions = new HashSet<>();
    /** From the last event/new_events call; decides what "today" is for this user. */
    public ZoneId zone = ZoneId.systemDefault();
    public String avatarFile;

    User(String id, String email, String password, String locale) {
        this.id = id;
        this.email = email;
        this.password = password;
        settings.addProperty("draftLifetime", "three_days");
        settings.addProperty("draftNotifyType", "day");
        settings.addProperty("draftNotifyTime", "10:00");
        settings.addProperty("autorizePriority", false);
        settings.addProperty("sendRecommendations", true);
        settings.addProperty("usaWeek", false);
        settings.addProperty("showInfoIcons", true);
        settings.addProperty("hideCompletedTasks", false);
        settings.addProperty("lifeCircleSimpleSort", false);
        settings.addProperty("locale", locale == null ? "en" : locale);
    }
}
