// Replacement for the QuickGame SDK's data manager: keeps what the SDK learns (init data, the
// signed-in user) and runs HttpRequests through OkHttp on the calling thread.
package com.fenrotec.manager;

import com.fenrotec.net.HttpRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final OkHttpClient client = new OkHttpClient();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void setData(String key, Object value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /** Runs the POST on the calling thread and answers onSuccess / onFailed before it returns. */
    @SuppressWarnings("unchecked")
    public void requestHttp(final HttpRequest<?> request) {
        final HttpRequest<String> textRequest = (HttpRequest<String>) request;
        HttpUrl url = request.getUrl() == null ? null : HttpUrl.parse(request.getUrl());
        if (url == null) {
            request.onFailed(-1, "bad url: " + request.getUrl());
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        request.getParams().forEach(form::add);
        try (Response r = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            String body = r.body() == null ? "" : r.body().string();
            if (r.isSuccessful()) {
                textRequest.onSuccess(body);
            } else {
                textRequest.onFailed(r.code(), body);
            }
        } catch (IOException e) {
            textRequest.onFailed(-1, String.valueOf(e.getMessage()));
        }
    }
}
