/*
 * Holds one points entry as three unparsed strings. To turn update_time into a java.util.Date, a
 * reader must multiply its Unix seconds by 1000; for example, 1500000000 becomes 1500000000000 ms.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * One entry of the user's points ledger.
 */
public class Points implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 操作说明
	 */
	String oper;
	/**
	 * 积分
	 */
	String point;
	/**
	 * 时间(Unix 秒)
	 */
	String update_time;

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

}
