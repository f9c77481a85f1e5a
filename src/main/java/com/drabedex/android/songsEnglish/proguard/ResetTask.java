package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.LoginResponse;

import java.io.IOException;

/** Sets a new password with (phone, SMS code, password) and saves the user, who is then logged in. */
public class ResetTask extends ServerTask<String, LoginResponse> {

    public ResetTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, LoginResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        return post("user/reset", "phone", params[0], "code", params[1], "password", params[2]);
    }

    @Override
    protected int onSuccess() throws IOException {
        saveUser(response.getData().getUser());
        return super.onSuccess();
    }
}
