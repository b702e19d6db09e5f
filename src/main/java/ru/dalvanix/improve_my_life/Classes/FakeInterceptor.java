/*
 * OkHttp interceptor that hands each request to the chain as it is and returns the real response.
 * It also holds a helper that reads a text file from the app's assets into one string.
 */
package ru.dalvanix.improve_my_life.Classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class FakeInterceptor  implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Passes every request through unchanged
        Request request = chain.request();

        return chain.proceed(request);
    }

    private static String readFromAssets(String fileName) throws IOException {
        // Reads through AppController's static context, so it needs AppController.onCreate to have
        // run first.
        BufferedReader reader = new BufferedReader(new InputStreamReader(AppController.getAppContext().getAssets().open(fileName)));

        // do reading, usually loop until end of file reading
        StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined with no separator, so line breaks are dropped; a file containing "a", a
        // newline and "b" gives "ab".
        String mLine = reader.readLine();
        while (mLine != null) {
            stringBuilder.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();

        return stringBuilder.toString();
    }
}
