package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.UpdateUserResponse;

import java.io.IOException;

/**
 * Changes the saved user's (nickname, birthday, sex, extra); empty values stay unchanged. The
 * reply holds the updated user, which the caller saves.
 */
public class UpdateUserTask extends ServerTask<String, UpdateUserResponse> {

    public UpdateUserTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, UpdateUserResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        return post("user/update", "uid", uid(), "nickname", params[0], "birth", params[1], "sex", params[2],
                "extra", params[3]);
    }
}
