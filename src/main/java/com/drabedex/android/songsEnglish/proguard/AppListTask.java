package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.response.ContentsResponse;

import java.io.IOException;

/** Loads the recommended apps: one content whose entries are the apps (pic_b holds the package). */
public class AppListTask extends ServerTask<Void, ContentsResponse> {

    public AppListTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, ContentsResponse.class);
    }

    @Override
    protected String request(Void[] params) throws IOException {
        return get("app/list");
    }
}
