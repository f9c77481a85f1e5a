package com.drabedex.android.songsEnglish.proguard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.client.ObjectResponse;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.net.NetUtil;
import com.drabedex.android.songsfifty.task.AsyncUpdate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One request to the app's server (the client_url setting), run like an AsyncTask. The reply is
 * read into the response type; retcode "0" is success. The result code goes to the TaskCallback
 * on the main thread, together with the id the task was created with.
 */
public abstract class ServerTask<P, T extends ObjectResponse> extends AsyncTask<P, Void, Integer> {

    protected final Context context;
    protected final Gson gson = new GsonBuilder().create();
    private final TaskCallback callback;
    private final int taskId;
    private final Class<T> responseType;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    protected T response;

    protected ServerTask(TaskCallback callback, Context context, int taskId, Class<T> responseType) {
        this.callback = callback;
        this.context = context;
        this.taskId = taskId;
        this.responseType = responseType;
    }

    /** Whether a progress dialog shows while the request runs. */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /** The server's reply, or null when none was read. */
    public T getResponse() {
        return response;
    }

    /** Sends the request and returns the reply text; runs in the background. */
    protected abstract String request(P[] params) throws IOException;

    /** Runs in the background after a successful reply; returns the result code. */
    protected int onSuccess() throws IOException {
        return AsyncUpdate.SUCCESS;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, false);
        }
    }

    @Override
    protected Integer doInBackground(P... params) {
        if (!NetUtil.isConnected(context)) {
            return AsyncUpdate.NO_NETWORK;
        }
        try {
            response = gson.fromJson(request(params), responseType);
            if (response == null) {
                return AsyncUpdate.ERROR;
            }
            return "0".equals(response.getRetcode()) ? onSuccess() : AsyncUpdate.FAIL;
        } catch (IOException e) {
            return AsyncUpdate.ERROR;
        } catch (JsonParseException e) {
            return AsyncUpdate.ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            callback.onTaskResult(taskId, result);
        }
    }

    /** The saved user's id, which the server needs for the user's own data. */
    protected String uid() {
        UserEntity user = AppUtils.getUser(context);
        return user == null ? "" : user.getUid();
    }

    protected void saveUser(UserEntity user) throws IOException {
        if (user != null) {
            AppUtils.saveUser(context, gson, user);
        }
    }

    /** GET path?key=value&...; keyValues alternate names and values. */
    protected String get(String path, String... keyValues) throws IOException {
        String query = form(keyValues);
        return send("GET", path + (query.length() > 0 ? "?" + query : ""), null, null);
    }

    /** POST of a form; keyValues alternate names and values. */
    protected String post(String path, String... keyValues) throws IOException {
        return send("POST", path, "application/x-www-form-urlencoded", form(keyValues).getBytes("UTF-8"));
    }

    protected String send(String method, String path, String contentType, byte[] body) throws IOException {
        URL url = new URL(context.getString(R.string.client_url) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + path);
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static String form(String... keyValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            sb.append(keyValues[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }
}
