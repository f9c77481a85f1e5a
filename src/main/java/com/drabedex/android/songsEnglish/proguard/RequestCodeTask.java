package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.widget.Toast;

import com.drabedex.android.songsfifty.response.MobileResponse;

import java.io.IOException;

/** Asks the server to send an SMS code to (phone). */
public class RequestCodeTask extends ServerTask<String, MobileResponse> {

    public RequestCodeTask(TaskCallback callback, Context context, int taskId) {
        super(callback, context, taskId, MobileResponse.class);
    }

    @Override
    protected String request(String[] params) throws IOException {
        return post("user/code", "phone", params[0]);
    }

    /** Tells the user what the server answered, e.g. that the code was sent. */
    public void showResult() {
        if (response != null && response.getMsg() != null && response.getMsg().length() > 0) {
            Toast.makeText(context, response.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }
}
