/*
 * Uploads a local image as the current user's avatar and stores the returned user. request reads
 * the whole first file into memory and sends it as image/png to user/avatar, with the uid
 * URL-encoded in the query. onSuccess saves the reply's user before returning the base class
 * result.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.UpdateUserResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/** Uploads (image file) as the saved user's avatar and saves the user with its new address. */
public class HeadUploadTask extends ServerTask<File, UpdateUserResponse> {

    public HeadUploadTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, UpdateUserResponse.class);
    }

    @Override
    protected String request(File[] params) throws IOException {
        byte[] image = readAll(new FileInputStream(params[0]));
        return send("POST", "user/avatar?uid=" + URLEncoder.encode(uid(), "UTF-8"), "image/png", image);
    }

    @Override
    protected int onSuccess() throws IOException {
        saveUser(response.getData().getUser());
        return super.onSuccess();
    }
}
