/*
 * Sends the app's requests to its HTTP API and reports each outcome through small callback
 * interfaces. One Gson instance and one Retrofit service are built lazily on first use and shared
 * by every call. Each public loader builds a request object, usually stamped with the session id
 * read from SettingsUtils at call time, enqueues it asynchronously and returns the Call so the
 * caller can cancel it. A reply counts as success only when the HTTP status is 2xx, a body was
 * parsed and its errorCode is 0. Some loaders first write the result into SettingsUtils,
 * DataHelper or WidgetHelper, and login stores the session id that later requests send.
 */
package ru.dalvanix.improve_my_life.Helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import ru.dalvanix.improve_my_life.Classes.API.AddTaskRequest;
import ru.dalvanix.improve_my_life.Classes.API.BaseResponse;
import ru.dalvanix.improve_my_life.Classes.API.DeleteAccountRequest;
import ru.dalvanix.improve_my_life.Classes.API.DeleteTaskRequest;
import ru.dalvanix.improve_my_life.Classes.API.EditProfileRequest;
import ru.dalvanix.improve_my_life.Classes.API.EditSegmentsInfoRequest;
import ru.dalvanix.improve_my_life.Classes.API.EditSubscriptionRequest;
import ru.dalvanix.improve_my_life.Classes.API.EditTaskRequest;
import ru.dalvanix.improve_my_life.Classes.API.EventDetailsRequest;
import ru.dalvanix.improve_my_life.Classes.API.EventDetailsResponse;
import ru.dalvanix.improve_my_life.Classes.API.EventsResponse;
import ru.dalvanix.improve_my_life.Classes.API.FeedbackRequest;
import ru.dalvanix.improve_my_life.Classes.API.GetCommentsRequest;
import ru.dalvanix.improve_my_life.Classes.API.GetCommentsResponse;
import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.API.InitBalanceRequest;
import ru.dalvanix.improve_my_life.Classes.API.LifeCircleResponse;
import ru.dalvanix.improve_my_life.Classes.API.LocaleProfileRequest;
import ru.dalvanix.improve_my_life.Classes.API.LoginRequest;
import ru.dalvanix.improve_my_life.Classes.API.LoginResponse;
import ru.dalvanix.improve_my_life.Classes.API.NewEventsRequest;
import ru.dalvanix.improve_my_life.Classes.API.ProfileResponse;
import ru.dalvanix.improve_my_life.Classes.API.RegisterRequest;
import ru.dalvanix.improve_my_life.Classes.API.ResetPasswordRequest;
import ru.dalvanix.improve_my_life.Classes.API.SessionRequest;
import ru.dalvanix.improve_my_life.Classes.API.TasksResponse;
import ru.dalvanix.improve_my_life.Classes.DateDeserializer;
import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.DraftLifetimeEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.LanguageEnum;
import ru.dalvanix.improve_my_life.Classes.Model.EventModel;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Classes.Model.SegmentInfoModel;
import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;
import ru.dalvanix.improve_my_life.Classes.Objects.CategorySynonymsInfo;

import timber.log.Timber;

/**
 * Holds no per-call state: the only mutable state is the two lazily filled static fields, and
 * every loader is static and independent, so calls may overlap freely from the caller's side.
 */
public class APILoaderHelper {

    //region Interface

    public interface resultRequestCompletedHandler {
        /**
         * errorCode is null when the HTTP status was not 2xx, the call failed or was never sent,
         * and it carries the server's code when a parsed body had a nonzero errorCode. On success
         * most loaders pass null, while register, resetPassword and deleteAccount pass the
         * server's 0 and login passes a literal 0.
         */
        void completed(Integer errorCode, boolean success);
    }

    public interface profileCompletedHandler {
        /**
         * On success circle is the profile's circle_filled flag and profileSettings is the
         * server's settings object. On any failure both are reset to false and null, and errorCode
         * follows the same null-or-server-code rule as the plain handler.
         */
        void completed(Integer errorCode, boolean circle, ProfileSettingsModel profileSettings, boolean success);
    }

    public interface lifeCircleCompletedHandler {
        /**
         * Receives the whole parsed reply only on success; a nonzero server errorCode is not
         * passed on, because both fields are reported as null and false.
         */
        void completed(LifeCircleResponse response, boolean success);
    }

    public interface getCommentsCompletedHandler {
        /**
         * Unlike the other result handlers, this one may get a non-null response together with
         * success false, when the body parsed but its errorCode was not 0.
         */
        void completed(GetCommentsResponse response,  boolean success);
    }

    public interface eventsCompletedHandler {
        /**
         * Used by both loadEvents and loadNewEvents; response is null whenever success is false.
         */
        void completed(EventsResponse response,  boolean success);
    }

    public interface eventDetailsCompletedHandler {
        /**
         * Gets only the event taken out of the details reply, not the reply itself, and null
         * whenever success is false.
         */
        void completed(EventModel event,  boolean success);
    }

    public interface getSegmentsInfoCompletedHandler {
        /**
         * On failure the response can still be non-null: loadSegmentsInfo passes the parsed body
         * when its data is null or its errorCode is nonzero, and null only when the HTTP status or
         * the transport failed.
         */
        void completed(GetSegmentsInfoResponse response,  boolean success);
    }

    //region DI

    private static final String BASE_API_URL = System.getProperty("api.base_url", "https://api.improve-my.life/");

    /**
     * Created once by getMainAPIService and reused by every request, so the base URL, timeouts and
     * converter in force on the first call apply for the life of the process.
     */
    private static MainAPI mainAPIService;
    /**
     * Shared by the Retrofit converter and by the profile loaders that turn a request into JSON by
     * hand, so both paths follow the same Date and TaskModel rules.
     */
    private static Gson gson;

    /**
     * Builds the instance on the first call only. Dates go through DateDeserializer and TaskModel
     * objects through TaskModel.Serializer, which is why task requests are shaped by that
     * serializer rather than by Gson's field reflection.
     */
    private static Gson getGson(){
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateDeserializer())
                    .registerTypeAdapter(TaskModel.class, new TaskModel.Serializer())
                    .create();
        }
        return gson;
    }

    /**
     * The server's errorCode, or null when a successful reply has no body.
     */
    private static Integer errorCodeOf(BaseResponse body) {
        // The loaders call this only after a failed check, where the body may be null, so this
        // guard is what keeps those failure branches from throwing. For example, a body with
        // errorCode 7 yields 7, and no body yields null.
        return body != null ? body.errorCode : null;
    }

    /**
     * Builds the OkHttp client, the Retrofit instance and the service proxy on first use, then
     * returns the cached proxy. It is called from inside each loader's try block, so if building
     * throws, that loader reports (null, false) synchronously and returns null.
     */
    private static MainAPI getMainAPIService() {
        if (mainAPIService == null) {

            // The logging interceptor is configured but not attached to the client
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    // Sends each log line to Timber under the tag "OkHttp" at debug level.
                    Timber.tag("OkHttp").d(message);
                }
            });

            // BODY is OkHttp's most verbose level: request and response lines, headers and full
            // bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Each of the connect, read and write phases may take up to 30 seconds. A phase that
            // runs longer fails the call, which then reaches onFailure and is reported as a
            // failure with a null or zero code.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Retrofit rejects a base URL that does not end in "/", so an "api.base_url" system
            // property without the trailing slash makes this build throw on first use. Every
            // loader then reports failure at once.
            Retrofit retrofit = new retrofit2.Retrofit.Builder()
                    .baseUrl(BASE_API_URL)
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .client(httpClient)
                    .build();

            // Retrofit generates an implementation of MainAPI whose methods turn their annotations
            // and arguments into HTTP requests on the client above.
            mainAPIService = retrofit.create(MainAPI.class);
        }
        return mainAPIService;
    }

    //endregion

    //region Interface

    public interface MainAPI {

        /**
         * Every endpoint here is a POST whose path has no leading slash, so Retrofit resolves it
         * under the path of the base URL. This endpoint replies with only the shared BaseResponse,
         * whose errorCode decides the outcome.
         */
        @POST("auth/register/")
        Call<BaseResponse> register(@Body RegisterRequest request);

        /**
         * The reply adds the sessionId that login stores and that later requests send back.
         */
        @POST("auth/login/")
        Call<LoginResponse> login(@Body LoginRequest request);

        /**
         * Sends only the session id; the reply carries the task list that loadTasks hands to
         * DataHelper.
         */
        @POST("task/tasks/")
        Call<TasksResponse> loadTasks(@Body SessionRequest request);

        /**
         * The body's task field is written by the TaskModel serializer registered in getGson.
         */
        @POST("task/add_task/")
        Call<BaseResponse> addTask(@Body AddTaskRequest request);

        /**
         * Takes a list of tasks in one request; updateTasks is the loader that uses it.
         */
        @POST("task/edit_task/")
        Call<BaseResponse> editTask(@Body EditTaskRequest request);

        /**
         * The body holds a session id plus task ids set through initWithTaskIds.
         */
        @POST("task/delete_task/")
        Call<BaseResponse> deleteTask(@Body DeleteTaskRequest request);

        /**
         * Reuses the DeleteTaskRequest shape, session id plus task ids, but posts to the
         * completion path, so the two calls differ only in their URL.
         */
        @POST("task/complete_task/")
        Call<BaseResponse> completeTask(@Body DeleteTaskRequest request);

        /**
         * The "Circle" paths keep their capital letter as written. URL paths are sent exactly as
         * written, so the case has to match the server's routes.
         */
        @POST("Circle/init_balance/")
        Call<BaseResponse> initBalance(@Body InitBalanceRequest request);

        /**
         * Returns the life circle data as a whole LifeCircleResponse, handed unchanged to
         * loadLifeCircle's handler.
         */
        @POST("Circle/life_circle/")
        Call<LifeCircleResponse> lifeCircle(@Body SessionRequest request);

        /**
         * The ProfileResponse body nests profile, settings, subscription and events, which
         * loadProfile copies into local storage.
         */
        @POST("profile/get_profile/")
        Call<ProfileResponse> loadProfile(@Body SessionRequest request);

        /**
         * Sends only an email in the body, with no session id.
         */
        @POST("auth/reset_pwd/")
        Call<BaseResponse> resetPassword(@Body ResetPasswordRequest request);

        @Multipart
        @POST("profile/edit_profile/")
        Call<BaseResponse> editProfile(@Part("data") RequestBody requestBody, @Part("locale") RequestBody requestBody2, @Part() MultipartBody.Part image);

        /**
         * Posts to the same path as editProfile but declares only the "data" part, so a settings
         * update never sends a locale or image part.
         */
        @Multipart
        @POST("profile/edit_profile/")
        Call<BaseResponse> editProfileSettings(@Part("data") RequestBody requestBody);

        /**
         * The body carries the session id, feedback text and app version set by sendFeedback.
         */
        @POST("feedback/")
        Call<BaseResponse> feedback(@Body FeedbackRequest request);

        /**
         * Replies with a GetCommentsResponse, handed to the caller even when its errorCode is
         * nonzero.
         */
        @POST("getComments/")
        Call<GetCommentsResponse> getComments(@Body GetCommentsRequest request);

        /**
         * The body carries the session id together with the locally stored email.
         */
        @POST("profile/delete_account/")
        Call<BaseResponse> deleteAccount(@Body DeleteAccountRequest request);

        /**
         * The body carries the session id, the purchase token and the "year" or "month" plan
         * string.
         */
        @POST("edit_subscription/")
        Call<BaseResponse> editSubscription(@Body EditSubscriptionRequest request);

        /**
         * Sends only the session id and expects only the shared BaseResponse.
         */
        @POST("refresh_alice/")
        Call<BaseResponse> refreshAliceCode(@Body SessionRequest request);

        /**
         * Both events and newEvents reply with EventsResponse; they differ in the request, since
         * newEvents also sends a time zone offset.
         */
        @POST("event/events/")
        Call<EventsResponse> events(@Body SessionRequest request);

        @POST("event/new_events/")
        Call<EventsResponse> newEvents(@Body NewEventsRequest request);

        /**
         * EventDetailsRequest carries a session id and an event id and is reused by completeEvent.
         */
        @POST("event/get_event/")
        Call<EventDetailsResponse> getEvent(@Body EventDetailsRequest request);

        @POST("event/complete_event/")
        Call<BaseResponse> completeEvent(@Body EventDetailsRequest request);

        /**
         * Replies with raw segment info, which DataHelper parses into a map keyed by category.
         */
        @POST("Circle/get_segments_info/")
        Call<GetSegmentsInfoResponse> getSegmentsInfo(@Body SessionRequest request);

        /**
         * The body carries the session id and the list of SegmentInfoModel to save.
         */
        @POST("Circle/edit_segments_info/")
        Call<BaseResponse> editSegmentsInfo(@Body EditSegmentsInfoRequest request);
    }

    //endregion

    //endregion

    //region Loaders

    //region Login Screen

    public static Call<BaseResponse> register(final Context context, String email, String password, String locale, final resultRequestCompletedHandler onCompleted) {
        // The try covers building the request, creating the service and enqueueing. If any of
        // these throws, the handler runs synchronously on the caller's thread with (null, false)
        // and the method returns null. Otherwise the result arrives later through the callback,
        // which Retrofit on Android delivers on the main thread.
        try {
            RegisterRequest request = new RegisterRequest();
            // Takes no session id, since the account does not exist yet; the request carries
            // email, password and locale.
            request.initWithArgs(email, password, locale);

            Call<BaseResponse> call = getMainAPIService().register(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // isSuccessful is true only for HTTP statuses 200 to 299. Other statuses take
                    // the else branch without a parsed body.
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        // The server reports its own outcome in errorCode, 0 meaning success. For
                        // example, a 200 reply with errorCode 4 goes to the else branch and
                        // reaches the handler as (4, false).
                        if (response1 != null && response1.errorCode == 0) {
                            // Passes the server's code, always 0 here, where most other loaders
                            // pass null on success.
                            onCompleted.completed(response1.errorCode, true);
                        } else {
                            Timber.v("ErrorCode: %d", errorCodeOf(response1));
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        // For a status such as 500 only the HTTP code is logged, and the handler
                        // gets a null error code because no BaseResponse was read.
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                // Retrofit also calls onFailure when the reply cannot be converted by Gson, so a
                // malformed 2xx body ends here rather than in onResponse.
                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    // A call cancelled through the returned Call reaches onFailure too. Skipping
                    // the handler for it means a caller that cancelled never hears back. Timeouts
                    // and network errors are still reported.
                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            // Returned so the caller can cancel the request, for example when its screen is
            // closed.
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Reset Password Screen

    public static Call<BaseResponse> resetPassword(final Context context, String email, final resultRequestCompletedHandler onCompleted) {
        try {
            ResetPasswordRequest request = new ResetPasswordRequest();
            // Only the email is sent; no session id is read, so this works while logged out.
            request.email = email;

            Call<BaseResponse> call = getMainAPIService().resetPassword(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(response1.errorCode, true);
                        } else {
                            Timber.v("ErrorCode: %d", errorCodeOf(response1));
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Splash Screen

    public static Call<LoginResponse> login(final Context context, String email, String password, String deviceId, String locale, final resultRequestCompletedHandler onCompleted) {
        try {
            LoginRequest request = new LoginRequest();
            // Unlike register, the request is also given the Context and a device id, so
            // LoginRequest can read what it needs from the app itself.
            request.initWithArgs(context, email, password, deviceId, locale);

            Call<LoginResponse> call = getMainAPIService().login(request);
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if (response.isSuccessful()){
                        LoginResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // A reply with errorCode 0 but a null or empty sessionId is still a
                            // failure. It is reported as (0, false), so callers must check the
                            // flag and not the code.
                            if (response1.sessionId == null || response1.sessionId.length() == 0) {
                                Timber.v("Сервер отдал пустой sessionId !");
                                onCompleted.completed(0, false);
                                return;
                            }
                            // The session id is stored before the handler runs, so any request the
                            // handler starts already reads the new id through
                            // SettingsUtils.getSessionId.
                            SettingsUtils.setSessionId(context, response1.sessionId);
                            onCompleted.completed(0, true);
                        } else {
                            // Here the HTTP status was 2xx and the server refused the login; the
                            // handler gets the server's errorCode, or null if the body was
                            // missing.
                            Timber.v("isSuccessful: 0, code: %d", response.code());
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        // Login reports transport failures with code 0, where most other loaders
                        // here pass null, so a login caller cannot tell a network error from the
                        // empty-session case by the code.
                        onCompleted.completed(0, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Also reports 0 instead of null, matching the login onFailure branch above.
            onCompleted.completed(0, false);
        }
        return null;
    }

    //endregion

    //region Splash Screen 2

    public static Call<BaseResponse> initBalance(final Context context, ArrayList<Integer> pins, final resultRequestCompletedHandler onCompleted) {
        try {
            InitBalanceRequest request = new InitBalanceRequest();
            // The session id is read at call time, so this must run after login has stored one.
            request.sessionId = SettingsUtils.getSessionId(context);
            // The chosen pins are handed to the request's initWithArgs, which lays them out in the
            // body.
            request.initWithArgs(pins);

            Call<BaseResponse> call = getMainAPIService().initBalance(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Success carries no code here; callers read only the flag.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Compass

    public static Call<BaseResponse> deleteAccount(final Context context, final resultRequestCompletedHandler onCompleted) {
        try {
            DeleteAccountRequest request = new DeleteAccountRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The email comes from local settings, where loadProfile stores it, not from the
            // server at this point.
            request.email = SettingsUtils.getUserEmail(context);

            Call<BaseResponse> call = getMainAPIService().deleteAccount(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // As in register, the success path passes the server's 0 rather than
                            // null.
                            onCompleted.completed(response1.errorCode, true);
                        } else {
                            Timber.v("ErrorCode: %d", errorCodeOf(response1));
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Life Compass Screen

    public static Call<TasksResponse> loadTasks(final Context context, final resultRequestCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            Call<TasksResponse> call = getMainAPIService().loadTasks(request);
            call.enqueue(new Callback<TasksResponse>() {
                @Override
                public void onResponse(Call<TasksResponse> call, Response<TasksResponse> response) {
                    if (response.isSuccessful()){
                        TasksResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {

                            // The parsed tasks are stored before the widget is refreshed, so the
                            // widget redraws from the new data. Both steps finish before the
                            // handler runs, so the handler can read the stored tasks.
                            DataHelper.updateTasks(response1);
                            // Runs on the callback thread right after the store update, with the
                            // Context captured when loadTasks was called.
                            WidgetHelper.updateWidget(context);

                            onCompleted.completed(null, true);
                        } else {
                            // The task list is dropped on failure; only the server's code, or
                            // null, reaches the caller.
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<TasksResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> addTask(final Context context, TaskModel task, final resultRequestCompletedHandler onCompleted) {
        try {
            AddTaskRequest request = new AddTaskRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The task object is serialized by TaskModel.Serializer, registered in getGson, not by
            // plain field reflection.
            request.task = task;

            Call<BaseResponse> call = getMainAPIService().addTask(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Nothing is stored locally for an added task; callers that need the
                            // server copy can call loadTasks afterwards.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> updateTasks(final Context context, List<TaskModel> tasks, final resultRequestCompletedHandler onCompleted) {
        try {
            // Declared final so the anonymous callback can read the same request object once the
            // server confirms, with no separate copy of the task list.
            final EditTaskRequest request = new EditTaskRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The caller's list is stored in the request object, not copied here, so changes made
            // to that list before the call is serialized would be sent too.
            request.tasks = tasks;

            Call<BaseResponse> call = getMainAPIService().editTask(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // The local completion state is updated from the request first, so
                            // the handler sees the new values.
                            SettingsUtils.updateTaskCompletedByRequest(context, request);
                            onCompleted.completed(null, true);
                        } else {
                            // On failure the local completion state is left as it was, so it stays
                            // in line with the server.
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> deleteTask(final Context context, List<String> idsTasksDeleting, final resultRequestCompletedHandler onCompleted) {
        try {
            DeleteTaskRequest request = new DeleteTaskRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The ids go through initWithTaskIds, not a plain field, so the request object decides
            // how they appear in the body.
            request.initWithTaskIds(idsTasksDeleting);

            Call<BaseResponse> call = getMainAPIService().deleteTask(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // No local data is changed on success; removing the tasks locally is
                            // left to the caller or to a later loadTasks.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> completeTask(final Context context, List<String> idsTasksCompleted, final resultRequestCompletedHandler onCompleted) {
        try {
            DeleteTaskRequest request = new DeleteTaskRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // Builds the same kind of request as deleteTask; only the endpoint called below
            // differs.
            request.initWithTaskIds(idsTasksCompleted);

            // Posts the ids to the completion endpoint, so the server marks these tasks complete
            // instead of removing them.
            Call<BaseResponse> call = getMainAPIService().completeTask(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<LifeCircleResponse> loadLifeCircle(final Context context, final lifeCircleCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            Call<LifeCircleResponse> call = getMainAPIService().lifeCircle(request);
            call.enqueue(new Callback<LifeCircleResponse>() {
                @Override
                public void onResponse(Call<LifeCircleResponse> call, Response<LifeCircleResponse> response) {
                    if (response.isSuccessful()){
                        LifeCircleResponse response1 = response.body();
                        // Both a non-null body and errorCode 0 are required; the whole body is
                        // then handed over untouched.
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(response1, true);
                        } else {
                            // The server's nonzero code is dropped here, so callers see only
                            // (null, false).
                            onCompleted.completed(null, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<LifeCircleResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<ProfileResponse> loadProfile(final Context context, final profileCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            Call<ProfileResponse> call = getMainAPIService().loadProfile(request);
            call.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                    if (response.isSuccessful()){
                        ProfileResponse response1 = response.body();
                        // A body whose profile is null is treated like a server error, because
                        // everything below reads fields of profile.
                        if (response1 != null && response1.profile != null && response1.errorCode == 0) {

                            // Each profile value is written to SettingsUtils before the handler
                            // runs, so screens opened from the handler read the fresh values.
                            // Email stored here is what deleteAccount later sends.
                            SettingsUtils.setUserName(context, response1.profile.name);
                            SettingsUtils.setUserSurname(context, response1.profile.surname);
                            SettingsUtils.setUserEmail(context, response1.profile.email);
                            SettingsUtils.setUserAvatar(context, response1.profile.img);
                            SettingsUtils.setShowSuggestion(context, response1.profile.settings.sendRecommendations);
                            SettingsUtils.setShowInfoIcon(context, response1.profile.settings.showInfoIcons);
                            // The subscription flag comes from the nested subscription object, not
                            // from settings.
                            SettingsUtils.setSubscriptionPurchased(context, response1.profile.subscription.paidSub);
                            SettingsUtils.setAliceCode(context, response1.profile.aliceCode);
                            SettingsUtils.setHideCompletedTasks(context, response1.profile.settings.hideCompletedTasks);
                            SettingsUtils.setCircleSimpleSort(context, response1.profile.settings.lifeCircleSimpleSort);
                            SettingsUtils.setUsaWeek(context, response1.profile.settings.usaWeek);

                            // The events that come with the profile are handed to DataHelper, so a
                            // profile load also refreshes the stored events.
                            DataHelper.updateEvents(response1.profile.events);

                            // circle_filled tells the caller whether the life circle has been set
                            // up; the settings object is passed on as the server sent it.
                            onCompleted.completed(null, response1.profile.circle_filled, response1.profile.settings, true);
                        } else {
                            // The server's code reaches the caller here, unlike in loadLifeCircle
                            // and loadEvents.
                            onCompleted.completed(errorCodeOf(response1), false, null, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false, null, false);
                    }

                }

                @Override
                public void onFailure(Call<ProfileResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false, null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false, null, false);
        }
        return null;
    }

    public static Call<EventsResponse> loadEvents(final Context context, final eventsCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            Call<EventsResponse> call = getMainAPIService().events(request);
            call.enqueue(new Callback<EventsResponse>() {
                @Override
                public void onResponse(Call<EventsResponse> call, Response<EventsResponse> response) {
                    if (response.isSuccessful()){
                        EventsResponse response1 = response.body();
                        // On success the whole EventsResponse is handed over; nothing is stored
                        // locally here.
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(response1, true);
                        } else {
                            // As in loadLifeCircle, a nonzero server code is not passed on.
                            onCompleted.completed(null, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<EventsResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<EventsResponse> loadNewEvents(final Context context, final eventsCompletedHandler onCompleted) {
        try {
            NewEventsRequest request = new NewEventsRequest();
            // Besides the session id, this request carries the device's time zone offset, set
            // next.
            request.sessionId = SettingsUtils.getSessionId(context);

            // The offset is sent in seconds east of UTC. For example, UTC+3 gives 10800000 ms /
            // 1000 = 10800. The offset in force now is sent, daylight saving included.
            request.timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

            // Same reply type and handler as loadEvents, so callers can use one handler for both.
            Call<EventsResponse> call = getMainAPIService().newEvents(request);
            call.enqueue(new Callback<EventsResponse>() {
                @Override
                public void onResponse(Call<EventsResponse> call, Response<EventsResponse> response) {
                    if (response.isSuccessful()){
                        EventsResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(response1, true);
                        } else {
                            onCompleted.completed(null, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<EventsResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> updateProfile(final Context context, String name, String surname, Bitmap avatar,final resultRequestCompletedHandler onCompleted) {
        try {
            MultipartBody.Part fileToUpload = null;
            // With no avatar, fileToUpload stays null, and Retrofit then leaves the image part out
            // of the request.
            if (avatar != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encodes the bitmap as JPEG at quality 90 into memory. The whole image is held as
                // a byte array before upload.
                avatar.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                byte[] byteArray = stream.toByteArray();

                // The part is named "image" with file name "image.jpg", and its content type is
                // image/jpeg.
                fileToUpload = MultipartBody.Part.createFormData("image", "image.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), byteArray));
            }

            EditProfileRequest request = new EditProfileRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            request.name = name;
            request.surname = surname;

            // The request object is serialized to JSON with the shared Gson and sent as the "data"
            // part. Its media type is multipart/form-data even though the content is JSON.
            RequestBody data = RequestBody.create(getGson().toJson(request), MediaType.parse("multipart/form-data"));

            // The locale part is passed as null, so only the data part and, if an avatar was
            // given, the image are sent.
            Call<BaseResponse> call = getMainAPIService().editProfile(data, null, fileToUpload);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> updateProfileLocale(final Context context, final resultRequestCompletedHandler onCompleted) {
        try {

            // Sends the current locale string from settings along with the session id.
            LocaleProfileRequest request = new LocaleProfileRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            request.locale = SettingsUtils.getCurrentLocaleString(context);

            // The JSON is built the same way as in updateProfile, but this body goes into the
            // "locale" part.
            RequestBody data = RequestBody.create(getGson().toJson(request), MediaType.parse("multipart/form-data"));

            // The data and image parts are null and left out, so this request changes only the
            // locale.
            Call<BaseResponse> call = getMainAPIService().editProfile(null, data, null);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> updateProfileSettings(final Context context, boolean autorizePriority, boolean sendRecommendations, boolean showInfoIcons,
                                                           LanguageEnum locale, boolean hideCompletedTasks, boolean lifeCircleSimpleSort,
                                                           DraftLifetimeEnum draftLifetime, DraftLifetimeEnum draftNotifyType, int notifHour, int notifMin,
                                                           boolean usaWeek, final resultRequestCompletedHandler onCompleted) {
        try {

            // Converts the language choice to the code string that SettingsUtils uses for it.
            String localeString = SettingsUtils.getLanguageCodeForEnum(locale);

            // Both draft fields are formatted with the same helper, so both take DraftLifetimeEnum
            // values.
            String draftLifetimeString = EnumUtils.formatDraftLifetimeString(draftLifetime);
            String draftNotifyTypeString =  EnumUtils.formatDraftLifetimeString(draftNotifyType);
            // Zero-pads hour and minute to two digits each. For example, hour 9 and minute 5 give
            // "09:05", and 21 and 30 give "21:30".
            String draftNotifyTime = String.format("%02d:%02d", notifHour, notifMin);

            // Fills a fresh settings model, so every field below is sent whether or not it
            // changed.
            ProfileSettingsModel model = new ProfileSettingsModel();

            model.autorizePriority = autorizePriority;
            model.sendRecommendations = sendRecommendations;
            model.locale = localeString;
            model.showInfoIcons = showInfoIcons;
            model.hideCompletedTasks = hideCompletedTasks;
            model.lifeCircleSimpleSort = lifeCircleSimpleSort;
            model.draftLifetime = draftLifetimeString;
            model.draftNotifyType = draftNotifyTypeString;
            model.draftNotifyTime = draftNotifyTime;
            model.usaWeek = usaWeek;

            EditProfileRequest request = new EditProfileRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // Only session id and settings are set, so name, surname and locale are not set on
            // this request.
            request.settings = model;

            String jsonData = getGson().toJson(request);

            // Same JSON-in-multipart form as updateProfile, built with the other
            // RequestBody.create order that takes the media type first.
            RequestBody data = RequestBody.create(MediaType.parse("multipart/form-data"), jsonData);

            // Sends only the data part through editProfileSettings. Local settings are not updated
            // on success; callers do that themselves.
            Call<BaseResponse> call = getMainAPIService().editProfileSettings(data);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> sendFeedback(final Context context, String text, String version, final resultRequestCompletedHandler onCompleted) {
        try {
            FeedbackRequest request = new FeedbackRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            request.text = text;
            // The app version goes with the text in the same request.
            request.version = version;

            Call<BaseResponse> call = getMainAPIService().feedback(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Success carries no data back; callers read only the flag.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<GetCommentsResponse> getComments(final Context context, final getCommentsCompletedHandler onCompleted) {
        try {
            GetCommentsRequest request = new GetCommentsRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The locale comes from getSelectedLocale, unlike updateProfileLocale, which reads
            // getCurrentLocaleString.
            request.locale = SettingsUtils.getSelectedLocale(context);

            Call<GetCommentsResponse> call = getMainAPIService().getComments(request);
            call.enqueue(new Callback<GetCommentsResponse>() {
                @Override
                public void onResponse(Call<GetCommentsResponse> call, Response<GetCommentsResponse> response) {
                    if (response.isSuccessful()){
                        GetCommentsResponse response1 = response.body();
                        // The parsed body is passed even when errorCode is nonzero, with success
                        // false. A missing body gives (null, false).
                        onCompleted.completed(response1, response1 != null && response1.errorCode == 0);
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<GetCommentsResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Settings Activity

    public static Call<BaseResponse> editSubscription(final Context context, String googleToken, boolean isYearSubscribe, final resultRequestCompletedHandler onCompleted) {
        try {
            EditSubscriptionRequest request = new EditSubscriptionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            request.googleToken = googleToken;
            // The boolean picks the plan string: true sends "year", false sends "month".
            request.subscriptionType = isYearSubscribe ? "year" : "month";


            // The purchase token is sent to the server as is; this method does not check it.
            Call<BaseResponse> call = getMainAPIService().editSubscription(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // The local subscription flag is not changed here; loadProfile is what
                            // stores it from the server.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> refreshAliceCode(final Context context, final resultRequestCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            // Only the session id is sent.
            Call<BaseResponse> call = getMainAPIService().refreshAliceCode(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Nothing from the body is stored on success; the new code reaches
                            // local settings when loadProfile next runs setAliceCode.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Events Tab

    public static Call<EventDetailsResponse> loadEventDetails(final Context context, String eventId, final eventDetailsCompletedHandler onCompleted) {
        try {
            EventDetailsRequest request = new EventDetailsRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The event id the caller passes is sent as is with the session id.
            request.eventId = eventId;

            Call<EventDetailsResponse> call = getMainAPIService().getEvent(request);
            call.enqueue(new Callback<EventDetailsResponse>() {
                @Override
                public void onResponse(Call<EventDetailsResponse> call, Response<EventDetailsResponse> response) {
                    if (response.isSuccessful()){
                        EventDetailsResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Only the event is handed over; the rest of the reply is dropped.
                            onCompleted.completed(response1.event, true);
                        } else {
                            onCompleted.completed(null, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }

                }

                @Override
                public void onFailure(Call<EventDetailsResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> completeEvent(final Context context, String eventId, final resultRequestCompletedHandler onCompleted) {
        try {
            EventDetailsRequest request = new EventDetailsRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            request.eventId = eventId;

            // Uses the same request type as loadEventDetails, with a different endpoint and a
            // plain result handler.
            Call<BaseResponse> call = getMainAPIService().completeEvent(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Local event data is not changed on success; callers refresh it
                            // themselves, for example through loadEvents.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //region Edit Life Compass Segments

    public static Call<GetSegmentsInfoResponse> loadSegmentsInfo(final Context context, final getSegmentsInfoCompletedHandler onCompleted) {
        try {
            SessionRequest request = new SessionRequest();
            request.sessionId = SettingsUtils.getSessionId(context);

            Call<GetSegmentsInfoResponse> call = getMainAPIService().getSegmentsInfo(request);
            call.enqueue(new Callback<GetSegmentsInfoResponse>() {
                @Override
                public void onResponse(Call<GetSegmentsInfoResponse> call, Response<GetSegmentsInfoResponse> response) {
                    if (response.isSuccessful()){
                        GetSegmentsInfoResponse response1 = response.body();
                        // A reply whose data is null fails even with errorCode 0, because the
                        // parsing step below needs it.
                        if (response1 != null && response1.data != null &&  response1.errorCode == 0) {
                            // The raw reply is parsed into an ordered map from category to its
                            // synonyms info, and then stored. Both steps finish before the handler
                            // runs.
                            LinkedHashMap<CategoryEnum, CategorySynonymsInfo> data = DataHelper.parseSegmentsInfo(response1);
                            DataHelper.updateSegmentsInfo(context, data);
                            onCompleted.completed(response1, true);
                        } else {
                            // The parsed body, possibly null, is still passed with success false,
                            // so the caller can inspect the server's errorCode.
                            onCompleted.completed(response1, false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<GetSegmentsInfoResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    public static Call<BaseResponse> editSegmentsInfo(final Context context, List<SegmentInfoModel> data, final resultRequestCompletedHandler onCompleted) {
        try {
            EditSegmentsInfoRequest request = new EditSegmentsInfoRequest();
            request.sessionId = SettingsUtils.getSessionId(context);
            // The caller's segment list is stored as the request's data field, so Gson writes it
            // straight into the body.
            request.data = data;

            Call<BaseResponse> call = getMainAPIService().editSegmentsInfo(request);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (response.isSuccessful()){
                        BaseResponse response1 = response.body();
                        if (response1 != null && response1.errorCode == 0) {
                            // Stored segment info is not refreshed here; a later loadSegmentsInfo
                            // brings it up to date.
                            onCompleted.completed(null, true);
                        } else {
                            onCompleted.completed(errorCodeOf(response1), false);
                        }
                    } else {
                        Timber.v("isSuccessful: 0, code: %d", response.code());
                        onCompleted.completed(null, false);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        onCompleted.completed(null, false);
                    }
                }
            });
            return call;
        } catch (Exception ex) {
            ex.printStackTrace();
            onCompleted.completed(null, false);
        }
        return null;
    }

    //endregion

    //endregion

}
