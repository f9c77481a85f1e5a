/*
 * A Serializable record of the logged-in user. Every field is a String, including the numeric
 * points and the VIP expiry, and no accessor checks or converts a value.
 */
package com.drabedex.android.songsfifty.domain;

import java.io.Serializable;

/**
 * The logged-in user as the server returns it and the app stores it.
 */
public class UserEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 用户id
	 */
	String uid;
	/**
	 * 宝宝昵称
	 */
	String baby_nikename;
	/**
	 * 宝宝生日
	 */
	String baby_birth;
	/**
	 * 宝宝性别(0男)
	 */
	String baby_sex;
	/**
	 * 头像地址
	 */
	String avater;
	/**
	 * 积分
	 */
	String point;
	/**
	 * 会员到期时间(毫秒)
	 */
	String vip_time;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getBaby_nikename() {
		return baby_nikename;
	}

	public void setBaby_nikename(String baby_nikename) {
		this.baby_nikename = baby_nikename;
	}

	public String getBaby_birth() {
		return baby_birth;
	}

	public void setBaby_birth(String baby_birth) {
		this.baby_birth = baby_birth;
	}

	/**
	 * Per the field note, "0" means boy. The value is a String, so it should be compared with
	 * "0".equals(...) rather than ==.
	 */
	public String getBaby_sex() {
		return baby_sex;
	}

	public void setBaby_sex(String baby_sex) {
		this.baby_sex = baby_sex;
	}

	public String getAvater() {
		return avater;
	}

	public void setAvater(String avater) {
		this.avater = avater;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * Holds epoch milliseconds as text, so a membership check needs Long.parseLong before
	 * comparing with System.currentTimeMillis(). Compared as strings, "999" would sort after
	 * "1000".
	 */
	public String getVip_time() {
		return vip_time;
	}

	public void setVip_time(String vip_time) {
		this.vip_time = vip_time;
	}

}
