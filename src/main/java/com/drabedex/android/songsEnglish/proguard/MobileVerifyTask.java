package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.MobileResponse;

import java.io.IOException;

/** Checks (phone): success when no account has it yet; otherwise the reply's msg says why. */
public class MobileVerifyTask extends ServerTask<String, MobileResponse> {

    public MobileVerifyTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, MobileResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        return post("user/check", "phone", params[0]);
    }
}
