/*
 * Reads and writes app settings in one private SharedPreferences file named by perfer_name, under
 * the key constants declared here. Every getter and setter looks the file up again through the
 * stored context, and each save commits synchronously before it returns. Missing keys fall back to
 * fixed defaults: true for booleans, 0 for ints and a set default text for strings.
 */
package com.drabedex.android.songsfifty.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 管理配置信息类
 * SurfingScene_prefenrences
 */
public class MysharePreferences {
	/********************* 文件名 *******************/
	public static final String perfer_name ="SurfingScene_prefenrences"; 
		
	/********************* 存储属性  *******************/
	public static final String IS3G="IS3G";//2/3/4g提示
	public static final String ISNOTIFICATION="ISNOTIFICATION";//通知提示
	public static final String ISSOUND="ISSOUND";//播放铃声
	public static final String ISANSOUND="ISANSOUND";//解析声音
	public static final String DISTANCT_SLEEP="DISTANCT_SLEEP";
	public static final String PRESENTGUANGAO="presentGuangao";
	public static final String WHATGUANGAO="WhatGuangao";
	/**
	 * Context used for every preference lookup; in the shared instance it is the one passed on the
	 * first getInstanc call.
	 */
	private Context mContext;
	private static  MysharePreferences instanc;
	public MysharePreferences(Context mContext){
		this.mContext=mContext;
	}
	public static MysharePreferences getInstanc(Context mContext) {
		// The instance is created on the first call and then reused, so contexts given in later
		// calls are ignored.
		if(instanc==null){
			instanc=new MysharePreferences(mContext);
		}
		return instanc;
	}
	public void saveBoolConfig(String key,boolean value){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean(key, value); 
		editor.commit();
	}
	public int getIntConfig(String key){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		return setting.getInt(key, 0);
	}
	public boolean getBoolConfig(String key){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		// An unset boolean reads as true, so a setting counts as on until saveBoolConfig stores
		// false.
		return setting.getBoolean(key, true);
	}
	public void saveIntConfig(String key,int value){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	public void saveStringConfig(String key,String value){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(key, value);
		editor.commit();
	}
	public String getStringConfig(String key){
		SharedPreferences setting = mContext.getSharedPreferences(perfer_name, 0);
		return setting.getString(key, "b30%,m30%,t30%");
	}
}
