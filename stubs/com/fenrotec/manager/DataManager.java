// Replacement for the QuickGame SDK's data manager: keeps what the SDK learns (init data, the
// signed-in user) and runs HttpRequests through OkHttp.
package com.fenrotec.manager;

import com.fenrotec.net.HttpRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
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

    @SuppressWarnings("unchecked")
    public void requestHttp(final HttpRequest<?> request) {
        HttpUrl url = request.getUrl() == null ? null : HttpUrl.parse(request.getUrl());
        if (url == null) {
            request.onFailed(-1, "bad url: " + request.getUrl());
            return;
        }
        Request.Builder builder = new Request.Builder();
        if (request.isPost()) {
            FormBody.Builder form = new FormBody.Builder();
            request.getParams().forEach(form::add);
            builder.url(url).post(form.build());
        } else {
            HttpUrl.Builder query = url.newBuilder();
            request.getParams().forEach(query::addQueryParameter);
            builder.url(query.build());
        }
        final HttpRequest<String> textRequest = (HttpRequest<String>) request;
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                textRequest.onFailed(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String body = r.body() == null ? "" : r.body().string();
                    if (r.isSuccessful()) {
                        textRequest.onSuccess(body);
                    } else {
                        textRequest.onFailed(r.code(), body);
                    }
                }
            }
        });
    }
}
