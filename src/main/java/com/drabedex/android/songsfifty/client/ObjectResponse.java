package com.drabedex.android.songsfifty.client;

import java.io.Serializable;

/**
 * Common part of every server reply: retcode ("0" is success) and msg.
 */
public class ObjectResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * "0" means success.
	 */
	String retcode;

	String msg;

	public String getRetcode() {
		return retcode;
	}

	public void setRetcode(String retcode) {
		this.retcode = retcode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
