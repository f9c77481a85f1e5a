/*
 * Sends a login request and, on success, stores the user from the reply before returning the base
 * class result.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.LoginResponse;

import java.io.IOException;

/** Logs in with (phone, password) and saves the returned user. */
public class LoginTask extends ServerTask<String, LoginResponse> {

    public LoginTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, LoginResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        // params[0] is the phone and params[1] the password; passing fewer than two values throws
        // ArrayIndexOutOfBoundsException.
        return post("user/login", "phone", params[0], "password", params[1]);
    }

    @Override
    protected int onSuccess() throws IOException {
        saveUser(response.getData().getUser());
        return super.onSuccess();
    }
}
