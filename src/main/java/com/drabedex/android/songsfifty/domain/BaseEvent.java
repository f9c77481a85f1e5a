package com.drabedex.android.songsfifty.domain;

/**
 * EventBus event with a tag and a message; ServiceSongData posts tag "1" with msg "1" failed, "2" no update, "3" done.
 */
public class BaseEvent {

	String tag;
	String msg;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
