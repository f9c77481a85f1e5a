package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.UpdateUserPointResponse;

import java.io.IOException;

/** Adds (reason, points) to the saved user's points; the reply holds the new total. */
public class PointUpdateTask extends ServerTask<String, UpdateUserPointResponse> {

    public PointUpdateTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, UpdateUserPointResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        return post("points/update", "uid", uid(), "oper", params[0], "point", params[1]);
    }
}
