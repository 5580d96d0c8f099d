// Stands in for the AQuery Android library's com.aquery.AQuery (ajax requests only).
package com.aquery;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AQuery {
    private final Context context;

    public AQuery(Context context) {
        this.context = context;
    }

    public Ajax ajax(String url) {
        return new Ajax(url);
    }

    public interface Callback {
        void response(String body, Exception error);
    }

    public class Ajax {
        private final String url;
        private String form;
        private boolean loading;

        Ajax(String url) {
            this.url = url;
        }

        public Ajax get() {
            form = null;
            return this;
        }

        public Ajax postForm(Map<String, String> params) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            form = sb.toString();
            return this;
        }

        public Ajax showLoading() {
            loading = true;
            return this;
        }

        public void response(Callback callback) {
            ProgressDialog dialog = loading ? ProgressDialog.show(context, "", "Cargando...", true) : null;
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String body = null;
                Exception error = null;
                try {
                    body = request();
                } catch (Exception e) {
                    error = e;
                }
                String b = body;
                Exception err = error;
                main.post(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    callback.response(b, err);
                });
            }).start();
        }

        private String request() throws IOException {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            try {
                if (form != null) {
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream os = con.getOutputStream()) {
                        os.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = con.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + con.getResponseMessage() + ": " + url);
                }
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8);
                }
            } finally {
                con.disconnect();
            }
        }
    }
}
