/*
 * Holds a version and configuration reply. It carries the song list and ad version strings,
 * several ad slot values with an interval and a note, one category's fields, and a version number
 * and download address for each of Android, iOS and PC, plus a software name. Every field is a
 * String, so flags such as isapp and islast and numbers such as the interval arrive as text for
 * callers to interpret. It sits on ObjectResponse and has no logic beyond paired getters and
 * setters.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

/**
 * 儿歌版本信息
 */
public class MusicVerResponse extends ObjectResponse {
    /**
     * 儿歌版本
     */
    private String list_ver;
    /**
     * 广告版本
     */
    private String ads_ver;
    /**
     * 广告
     */
    private String ads;
    /**
     * 开屏广告
     */
    private String ads_kaiping;
    /**
     * 开屏广告链接
     */
    private String ads_kaiping_link;
    /**
     * 广告1
     */
    private String ads_1;
    /**
     * 广告2
     */
    private String ads_2;
    /**
     * 广告3
     */
    private String ads_3;
    /**
     * QQ广告
     */
    private String ads_qq;
    /**
     * 百度广告
     */
    private String ads_baidu;
    /**
     * 百度广告x
     */
    private String ads_baidux;
    /**
     * 广告时间间隔
     */
    private String ads_interval;
    /**
     * 广告说明
     */
    private String ads_note;
    /**
     * 分类名称
     */
    private String catname;
    /**
     * 排序
     */
    private String listorder;
    /**
     * 分类图片
     */
    private String catpic;
    /**
     * 是否为应用
     */
    private String isapp;
    /**
     * 栏目介绍
     */
    private String introduction;
    /**
     * 分类id
     */
    private String catid;
    /**
     * 父类ID
     */
    private String parentid;
    /**
     * 是否最后一级
     */
    private String islast;
    /**
     * 说明
     */
    private String notes;
    /**
     * 安卓版本
     */
    private String android_version;
    /**
     * 安卓下载地址
     */
    private String android_downurl;
    /**
     * 苹果版本
     */
    private String ios_version;
    /**
     * 苹果下载地址
     */
    private String ios_downurl;
    /**
     * 电脑版本
     */
    private String pc_version;
    /**
     * 电脑下载地址
     */
    private String pc_downurl;
    /**
     * 软件名称
     */
    private String softname;

    /**
     * Each ad slot is its own string (ads, ads_1 to ads_3, the QQ, Baidu and baidux variants, and
     * the splash ad with its link); this class neither picks among them nor checks them.
     */
    public String getAds() {
        return ads;
    }

    public String getAds_1() {
        return ads_1;
    }

    public String getAds_2() {
        return ads_2;
    }

    public String getAds_3() {
        return ads_3;
    }

    public String getAds_baidu() {
        return ads_baidu;
    }

    public String getAds_baidux() {
        return ads_baidux;
    }

    /**
     * The interval is text and must be parsed before numeric use; it reads as null when never set.
     */
    public String getAds_interval() {
        return ads_interval;
    }

    public String getAds_kaiping() {
        return ads_kaiping;
    }

    public String getAds_kaiping_link() {
        return ads_kaiping_link;
    }

    public String getAds_note() {
        return ads_note;
    }

    public String getAds_qq() {
        return ads_qq;
    }

    /**
     * Kept apart from list_ver, so the ad version and the song list version can change
     * independently.
     */
    public String getAds_ver() {
        return ads_ver;
    }

    /**
     * Android, iOS and PC each have a version and a download address in separate fields; nothing
     * here ties a version to its address or chooses a platform.
     */
    public String getAndroid_downurl() {
        return android_downurl;
    }

    public String getAndroid_version() {
        return android_version;
    }

    /**
     * These category fields mirror MusicSongMenu's catid, parentid, catname, catpic and
     * introduction, but listorder is a String here where MusicSongMenu's orders is an int.
     */
    public String getCatid() {
        return catid;
    }

    public String getCatname() {
        return catname;
    }

    public String getCatpic() {
        return catpic;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getIos_downurl() {
        return ios_downurl;
    }

    public String getIos_version() {
        return ios_version;
    }

    /**
     * isapp and islast are flags held as text; no accepted values are defined in this class.
     */
    public String getIsapp() {
        return isapp;
    }

    public String getIslast() {
        return islast;
    }

    public String getList_ver() {
        return list_ver;
    }

    public String getListorder() {
        return listorder;
    }

    public String getNotes() {
        return notes;
    }

    public String getParentid() {
        return parentid;
    }

    public String getPc_downurl() {
        return pc_downurl;
    }

    public String getPc_version() {
        return pc_version;
    }

    public String getSoftname() {
        return softname;
    }

    /**
     * Setters assign without checks, so null or empty values pass straight through to the getters.
     */
    public void setAds(String ads) {
        this.ads = ads;
    }

    public void setAds_1(String ads_1) {
        this.ads_1 = ads_1;
    }

    public void setAds_2(String ads_2) {
        this.ads_2 = ads_2;
    }

    public void setAds_3(String ads_3) {
        this.ads_3 = ads_3;
    }

    public void setAds_baidu(String ads_baidu) {
        this.ads_baidu = ads_baidu;
    }

    public void setAds_baidux(String ads_baidux) {
        this.ads_baidux = ads_baidux;
    }

    public void setAds_interval(String ads_interval) {
        this.ads_interval = ads_interval;
    }

    public void setAds_kaiping(String ads_kaiping) {
        this.ads_kaiping = ads_kaiping;
    }

    public void setAds_kaiping_link(String ads_kaiping_link) {
        this.ads_kaiping_link = ads_kaiping_link;
    }

    public void setAds_note(String ads_note) {
        this.ads_note = ads_note;
    }

    public void setAds_qq(String ads_qq) {
        this.ads_qq = ads_qq;
    }

    public void setAds_ver(String ads_ver) {
        this.ads_ver = ads_ver;
    }

    public void setAndroid_downurl(String android_downurl) {
        this.android_downurl = android_downurl;
    }

    public void setAndroid_version(String android_version) {
        this.android_version = android_version;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public void setCatpic(String catpic) {
        this.catpic = catpic;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setIos_downurl(String ios_downurl) {
        this.ios_downurl = ios_downurl;
    }

    public void setIos_version(String ios_version) {
        this.ios_version = ios_version;
    }

    public void setIsapp(String isapp) {
        this.isapp = isapp;
    }

    public void setIslast(String islast) {
        this.islast = islast;
    }

    public void setList_ver(String list_ver) {
        this.list_ver = list_ver;
    }

    public void setListorder(String listorder) {
        this.listorder = listorder;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setPc_downurl(String pc_downurl) {
        this.pc_downurl = pc_downurl;
    }

    public void setPc_version(String pc_version) {
        this.pc_version = pc_version;
    }

    public void setSoftname(String softname) {
        this.softname = softname;
    }
}
