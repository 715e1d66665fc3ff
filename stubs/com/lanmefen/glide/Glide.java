// Replacement for the Glide image loader: fetches the image through OkHttp off the main thread
// and sets the decoded bitmap on the view on the main thread.
package com.lanmefen.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Glide {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Glide() {
    }

    public static RequestBuilder with(Context context) {
        return new RequestBuilder();
    }

    public static final class RequestBuilder {
        private String url;

        public RequestBuilder load(String url) {
            this.url = url;
            return this;
        }

        public void into(final ImageView view) {
            HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
            if (httpUrl == null) {
                Log.w("Glide", "not an http url: " + url);
                return;
            }
            CLIENT.newCall(new Request.Builder().url(httpUrl).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w("Glide", "load failed " + url + ": " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response r = response) {
                        byte[] bytes = r.body() == null ? new byte[0] : r.body().bytes();
                        final Bitmap bitmap = r.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                        if (bitmap == null) {
                            Log.w("Glide", "no image at " + url + " (" + r.code() + ")");
                            return;
                        }
                        MAIN.post(() -> view.setImageBitmap(bitmap));
                    }
                }
            });
        }
    }
}
