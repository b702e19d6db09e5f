/*
 * Calls APILoaderHelper's methods as the app's screens do, against StubServer, and checks both the
 * callbacks and what lands in Realm and SettingsUtils. await turns any callback-style loader into
 * a blocking call by idling the main looper until the callback has fired. result narrows the
 * shared success and error-code handler to one int. Tasks are built the way the task editor builds
 * them, and stored queries Realm the way the task list and drafts page do. Each test uses its own
 * e-mail, so accounts on the one shared server stay apart.
 */
package ru.dalvanix.improve_my_life.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import backend.StubServer;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalvanix.improve_my_life.Classes.API.EventsResponse;
import ru.dalvanix.improve_my_life.Classes.API.LifeCircleResponse;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.DraftLifetimeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.LanguageEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.TaskWeightEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;
import ru.dalvanix.improve_my_life.Classes.Model.ChecklistElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleTableElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Database.TaskEntity;
import ru.dalvanix.improve_my_life.Host;

/** The app's loaders, called as its screens call them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class APILoaderHelperTest {

    /** inDays for a task left incomplete: no importance, urgency or date, so a draft. */
    private static final int DRAFT = Integer.MIN_VALUE;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Callbacks arrive on the main looper, so waiting must keep idling it, as Host.waitFor does,
     * rather than block the thread. A separate done flag is needed because the delivered value may
     * be null.
     */
    private static <T> T await(Consumer<Consumer<T>> loader) {
        AtomicReference<T> value = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        loader.accept(v -> {
            value.set(v);
            done.set(true);
        });
        Host.waitFor(done::get);
        return value.get();
    }

    /** 0 on success, else the server's error code (-1 when there was none). */
    private static int result(Consumer<APILoaderHelper.resultRequestCompletedHandler> loader) {
        // Success is tested first, so any code sent with a successful reply is dropped. For
        // example, failure with 310 gives 310, and failure with a null code gives -1.
        return APILoaderHelperTest.<Integer>await(h -> loader.accept((code, ok) -> h.accept(ok ? 0 : code == null ? -1 : code)));
    }

    /** A task as TaskDetailsAdapter.formatTaskModelFromFields builds it, with the ids TaskDetailsActivity adds. */
    private static TaskModel task(String title, CategoryEnum category, int inDays, boolean key) {
        TaskModel model = new TaskModel();
        // Each call gets a fresh UUID, so two tasks built from the same title are still distinct
        // on the server.
        model.taskId = UUID.randomUUID().toString();
        model.idString = TaskEntity.autoincrimentId();
        model.title = title;
        model.comment = "";
        model.keyTask = key;
        model.keyTaskWeight = EnumUtils.formatTaskWeightInteger(TaskWeightEnum.Medium);
        if (category != null) {
            model.catId = EnumUtils.formatCatIdString(category);
        }
        // Any value other than DRAFT is a day offset from now; for example, -2 dates the task two
        // days ago, giving it an importance, an urgency and a date.
        if (inDays != DRAFT) {
            model.importance = EnumUtils.formatImportanceInteger(ImportanceEnum.Important);
            model.urgency = EnumUtils.formatUrgencyInteger(UrgencyEnum.Urgent);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, inDays);
            model.date = day.getTime();
        }
        return model;
    }

    private void add(TaskModel task) {
        assertEquals(0, result(h -> APILoaderHelper.addTask(context, task, h)));
    }

    private void reloadTasks() {
        assertEquals(0, result(h -> APILoaderHelper.loadTasks(context, h)));
    }

    /** The task list's (TasksFragment) or the drafts page's (DraftsFragment) query. */
    private static List<TaskEntity> stored(boolean drafts) {
        // Sorted by ORDER_ID so that index 0 is the first row the screen shows.
        return Realm.getDefaultInstance().where(TaskEntity.class).equalTo(TaskEntity.IS_DRAFT, drafts)
                .sort(TaskEntity.ORDER_ID).findAll();
    }

    private ProfileSettingsModel loadProfile() {
        // Only the settings part of the reply is returned. The tests also read profile fields from
        // SettingsUtils after this call.
        return await(h -> APILoaderHelper.loadProfile(context, (code, circle, settings, ok) -> h.accept(settings)));
    }

    private int saveSettings(DraftLifetimeEnum draftLifetime) {
        // Only the draft lifetime varies between calls. The fixed 7 and 5 come back as the notify
        // time "07:05", and the Day notify type comes back as "day".
        return result(h -> APILoaderHelper.updateProfileSettings(context, true, false, false, LanguageEnum.English,
                true, true, draftLifetime, DraftLifetimeEnum.Day, 7, 5, true, h));
    }

    private EventsResponse events(boolean onlyNew) {
        return await(h -> {
            // loadNewEvents leaves out events already completed, while loadEvents lists them all.
            // The achievement test relies on this difference.
            if (onlyNew) APILoaderHelper.loadNewEvents(context, (r, ok) -> h.accept(r));
            else APILoaderHelper.loadEvents(context, (r, ok) -> h.accept(r));
        });
    }

    private static EventModel event(EventsResponse response, String eventId) {
        return response.events.stream().filter(e -> e.eventId.equals(eventId)).findFirst().orElse(null);
    }

    @Test
    public void registerAndLogInStoreTheSessionAndRefuseBadInput() {
        assertEquals(0, result(h -> APILoaderHelper.register(context, "acc@loaders.example.org", "pw1", "en", h)));
        // The second registration differs only in letter case and is refused with EMAIL_TAKEN, so
        // the server compares e-mails without regard to case.
        assertEquals(StubServer.EMAIL_TAKEN, result(h -> APILoaderHelper.register(context, "Acc@loaders.example.org", "pw2", "en", h)));

        assertEquals(StubServer.BAD_LOGIN, result(h -> APILoaderHelper.login(context, "acc@loaders.example.org", "pw2", "device", "en", h)));
        // A failed login stores no session.
        assertNull(SettingsUtils.getSessionId(context));

        assertEquals(0, result(h -> APILoaderHelper.login(context, "acc@loaders.example.org", "pw1", "device", "en", h)));
        assertNotNull(SettingsUtils.getSessionId(context));
        // Loading the profile fills the stored e-mail that is checked next.
        assertNotNull(loadProfile());
        assertEquals("acc@loaders.example.org", SettingsUtils.getUserEmail(context));
    }

    @Test
    public void aSuccessfulReplyWithoutABodyIsReportedAsAFailure() throws Exception {
        // The StubServer's private HttpServer is reached by reflection to add an extra handler.
        // The finally block removes it so later tests reach the usual handlers.
        Field field = StubServer.class.getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(Host.server());
        // Each auth call gets status 204 with no body. All three loaders must report this as a
        // failure with no code, which result turns into -1.
        http.createContext("/auth/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        try {
            assertEquals(-1, result(h -> APILoaderHelper.register(context, "empty@loaders.example.org", "pw", "en", h)));
            assertEquals(-1, result(h -> APILoaderHelper.resetPassword(context, "empty@loaders.example.org", h)));
            assertEquals(-1, result(h -> APILoaderHelper.login(context, "empty@loaders.example.org", "pw", "device", "en", h)));
        } finally {
            http.removeContext("/auth/");
        }
    }

    @Test
    public void tasksAddedEditedCompletedAndDeletedComeBackIntoTheLocalStore() {
        Host.signIn(context, "tasks@loaders.example.org");
        TaskModel task = task("Run", CategoryEnum.Health, 1, false);
        ChecklistElementModel step = new ChecklistElementModel();
        step.orderId = 0;
        step.text = "Shoes";
        task.checkList = new ArrayList<>(Arrays.asList(step));
        add(task);
        add(task("Idea", null, DRAFT, false));
        reloadTasks();
        // The draft is filtered out of the task-list query and shows up only in the drafts query.
        assertEquals(1, stored(false).size());
        assertEquals("Idea", stored(true).get(0).getTitle());

        // TasksFragment.saveTaskEntityToAPI sends the stored task's model.
        TaskModel edited = stored(false).get(0).formatModel();
        edited.title = "Run 5 km";
        assertEquals(0, result(h -> APILoaderHelper.updateTasks(context, Arrays.asList(edited), h)));
        // completeTask and deleteTask take lists of ids. A one-element list acts on one task.
        assertEquals(0, result(h -> APILoaderHelper.completeTask(context, new ArrayList<>(Arrays.asList(task.taskId)), h)));
        reloadTasks();
        TaskEntity back = DataHelper.getTaskEntityById(task.taskId);
        assertEquals("Run 5 km", back.getTitle());
        assertTrue(back.isCompleted());
        assertEquals(CategoryEnum.Health, back.getCategory());
        assertEquals("Shoes", back.getChecklistElements().get(0).getText());
        // Dates are compared to the day because they travel as dd.MM.yy, which drops the time of
        // day.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy");
        assertEquals(day.format(task.date), day.format(back.getDate()));

        assertEquals(0, result(h -> APILoaderHelper.deleteTask(context, new ArrayList<>(Arrays.asList(task.taskId)), h)));
        reloadTasks();
        // After the delete the task list is empty, while the draft added earlier is still stored.
        assertEquals(0, stored(false).size());
        assertEquals(1, stored(true).size());
    }

    @Test
    public void lifeCircleCountsTheTasksPerCategory() {
        // The eight circle values seed the balance in category order: 3 through 9, then 2.
        Host.signIn(context, "circle@loaders.example.org", 3, 4, 5, 6, 7, 8, 9, 2);
        add(task("Walk", CategoryEnum.Health, 1, false));
        add(task("Doctor", CategoryEnum.Health, -2, false));
        add(task("Note", CategoryEnum.Health, DRAFT, false));
        TaskModel call = task("Call mom", CategoryEnum.Relations, 0, false);
        add(call);
        // Call mom, dated today, is completed before the circle is loaded.
        assertEquals(0, result(h -> APILoaderHelper.completeTask(context, new ArrayList<>(Arrays.asList(call.taskId)), h)));

        LifeCircleResponse circle = await(h -> APILoaderHelper.loadLifeCircle(context, (r, ok) -> h.accept(r)));
        assertEquals(3f, circle.balance.value1, 0);
        assertEquals(2f, circle.balance.value8, 0);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy");
        assertEquals(day.format(new Date()), day.format(circle.lastInitTime));
        // Each row is planned, outdated and total for one category. In Health, Walk and Doctor are
        // planned, Doctor is past its date, and the draft Note is not counted, giving 2, 1, 2. In
        // Relations the completed call counts only toward the total, giving 0, 0, 1. The third
        // category has no tasks.
        int[][] expected = {{2, 1, 2}, {0, 0, 1}, {0, 0, 0}};
        for (int i = 0; i < 3; i++) {
            LifeCircleTableElementModel row = circle.table.get(i);
            assertEquals(String.valueOf(i + 1), row.catId);
            // Each row's value is the balance set at sign-in for that category: 3, 4 and 5.
            assertEquals(3f + i, row.value, 0);
            assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[]{row.planned, row.outdated, row.total}));
        }
    }

    @Test
    public void profilePartsAreReadBackThroughLoadProfile() {
        Host.signIn(context, "profile@loaders.example.org");
        // An 8x8 bitmap is enough. The profile later gives its URL under the server's avatars
        // path.
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        assertEquals(0, result(h -> APILoaderHelper.updateProfile(context, "Anna", "Lee", avatar, h)));
        assertEquals(0, saveSettings(DraftLifetimeEnum.Week));
        // The locale is changed locally first. updateProfileLocale then sends the stored one,
        // which comes back as "de".
        SettingsUtils.setSelectedLocale(context, LanguageEnum.German);
        assertEquals(0, result(h -> APILoaderHelper.updateProfileLocale(context, h)));

        ProfileSettingsModel settings = loadProfile();
        assertEquals("Anna", SettingsUtils.getUserName(context));
        assertEquals("Lee", SettingsUtils.getUserSurname(context));
        assertTrue(SettingsUtils.getUserAvatar(context).startsWith(Host.server().baseUrl() + "avatars/"));
        assertTrue(SettingsUtils.getHideCompletedTasks(context) && SettingsUtils.getCircleSimpleSort(context)
                && SettingsUtils.getUsaWeek(context));
        assertTrue(!SettingsUtils.getShowSuggestion(context) && !SettingsUtils.getShowInfoIcon(context));
        assertEquals("week", settings.draftLifetime);
        assertEquals("day", settings.draftNotifyType);
        assertEquals("07:05", settings.draftNotifyTime);
        assertEquals("de", settings.locale);
    }

    @Test
    public void earnedAchievementIsListedFetchedAndCompleted() {
        Host.signIn(context, "events@loaders.example.org", 5, 5, 5, 5, 5, 5, 5, 5);
        List<EventModel> earned = new ArrayList<>();
        // With every category at 5, exactly one achievement has a positive count.
        events(false).events.stream().filter(e -> e.count > 0).forEach(earned::add);
        assertEquals(1, earned.size());
        EventModel award = earned.get(0);
        assertEquals("0", award.eventType);
        assertEquals(1, award.records.size());

        EventModel details = await(h -> APILoaderHelper.loadEventDetails(context, award.eventId, (e, ok) -> h.accept(e)));
        assertEquals(award.title, details.title);
        assertNotNull(event(events(true), award.eventId));
        // Completing the event removes it from the new-events list but keeps it in the full list
        // with count 1.
        assertEquals(0, result(h -> APILoaderHelper.completeEvent(context, award.eventId, h)));
        assertNull(event(events(true), award.eventId));
        assertEquals(1, event(events(false), award.eventId).count.intValue());
    }

    @Test
    public void paidFeaturesAnswer310UntilTheUserIsPaid() {
        Host.signIn(context, "paid@loaders.example.org");
        // FREE_KEY_TASKS key tasks fit the free plan. One more key task, or an unlimited draft
        // lifetime, is answered with NEED_SUBSCRIPTION.
        for (int i = 0; i < StubServer.FREE_KEY_TASKS; i++) {
            add(task("Key " + i, CategoryEnum.Money, 1, true));
        }
        TaskModel oneMore = task("Key more", CategoryEnum.Money, 1, true);
        assertEquals(StubServer.NEED_SUBSCRIPTION, result(h -> APILoaderHelper.addTask(context, oneMore, h)));
        assertEquals(StubServer.NEED_SUBSCRIPTION, saveSettings(DraftLifetimeEnum.Unlimited));

        // Only the server's user record is changed, with no new login, yet the same calls now
        // succeed. Loading the profile then marks the subscription as purchased in SettingsUtils.
        Host.server().user("paid@loaders.example.org").paidSub = true;
        add(oneMore);
        assertEquals(0, saveSettings(DraftLifetimeEnum.Unlimited));
        assertEquals("unlim", loadProfile().draftLifetime);
        assertTrue(SettingsUtils.isSubscriptionPurchased(context));
    }
}
