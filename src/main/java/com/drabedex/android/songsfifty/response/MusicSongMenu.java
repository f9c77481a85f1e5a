/*
 * One music category entry: id, parent id, name, sort order, picture, introduction and ad text,
 * exposed through getters and setters on an ObjectResponse subclass. SongPageFragment reads catid,
 * catname and catpic from these objects to fill its slots and its broadcasts.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

/**
 * @brief 音乐类型
 */
public class MusicSongMenu extends ObjectResponse {
    /**
     * categoryid
     */
    private String catid;
    /**
     * 父类id
     */
    private String parentid;
    /**
     * 分类名称
     */
    private String catname;
    /**
     * 排序
     */
    private int orders;
    /**
     * 分类图片
     */
    private String catpic;
    /**
     * 简介
     */
    private String introduction;
    /**
     * 广告
     */
    private String ads;

    public String getAds() {
        return ads;
    }

    public String getCatid() {
        return catid;
    }

    /**
     * Used in SongPageFragment both as the slot title and as the catid_song_name broadcast extra.
     */
    public String getCatname() {
        return catname;
    }

    /**
     * SongPageFragment checks this for null only in the first slot, where null shows the
     * local-song image and label.
     */
    public String getCatpic() {
        return catpic;
    }

    public String getIntroduction() {
        return introduction;
    }

    /**
     * orders is the only numeric field, so an unset sort order reads as 0.
     */
    public int getOrders() {
        return orders;
    }

    public String getParentid() {
        return parentid;
    }

    public void setAds(String ads) {
        this.ads = ads;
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

    public void setOrders(int orders) {
        this.orders = orders;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

}
