// Replacement for the QuickGame SDK's HTTP request: URL and form parameters, posted and answered
// through onSuccess (the response text) or onFailed; DataManager.requestHttp runs it.
package com.fenrotec.net;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpRequest<T> {
    private final Map<String, String> params = new LinkedHashMap<>();
    private String url;

    public abstract void onSuccess(T bean);

    public abstract void onFailed(int id, String message);

    public HttpRequest<T> addParameter(Map<String, String> parameters) {
        params.putAll(parameters);
        return this;
    }

    /** Marks the request a POST, the only kind DataManager.requestHttp runs. */
    public HttpRequest<T> post() {
        return this;
    }

    public HttpRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
