// Replacement for the QuickGame SDK's HTTP request: URL, method and form parameters, answered
// through onSuccess (the response text) or onFailed; DataManager.requestHttp runs it.
package com.fenrotec.net;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class HttpRequest<T> {
    private final Map<String, String> params = new LinkedHashMap<>();
    private String url;
    private boolean post;

    public abstract void onSuccess(T bean);

    public abstract void onFailed(int id, String message);

    public HttpRequest<T> addParameter(Map<String, String> parameters) {
        params.putAll(parameters);
        return this;
    }

    public HttpRequest<T> post() {
        post = true;
        return this;
    }

    public HttpRequest<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPost() {
        return post;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
