package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.domain.Points;
import com.drabedex.android.songsfifty.response.PointsResponse;

import java.io.IOException;
import java.util.List;

/** Loads the saved user's points history, newest first, and the server's time. */
public class PointsQueryTask extends ServerTask<Void, PointsResponse> {

    public PointsQueryTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, PointsResponse.class);
    }

    @Override
    protected String request(Void[] params) throws IOException {
        return get("points/list", "uid", uid());
    }

    /** The server's time in seconds, or null before a reply. */
    public String getDate() {
        return response == null ? null : response.getDate();
    }

    public List<Points> getPointsList() {
        return response == null ? null : response.getData();
    }
}
