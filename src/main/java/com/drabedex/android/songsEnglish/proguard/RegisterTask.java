/*
 * Posts a registration form to user/register and, when the server answers with success, stores the
 * returned user before reporting success.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.RegisterResponse;

import java.io.IOException;

/** Registers (phone, SMS code, password) and saves the new user. */
public class RegisterTask extends ServerTask<String, RegisterResponse> {

    public RegisterTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, RegisterResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        // params are read as phone, code and password, in that order.
        return post("user/register", "phone", params[0], "code", params[1], "password", params[2]);
    }

    @Override
    protected int onSuccess() throws IOException {
        // Runs on the background thread only after retcode "0"; saving before super.onSuccess
        // means the callback finds the user already stored.
        saveUser(response.getData().getUser());
        return super.onSuccess();
    }
}
