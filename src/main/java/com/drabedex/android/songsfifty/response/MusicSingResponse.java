/*
 * Response holding the same song fields as MusicSingCatContentsBean directly on an ObjectResponse
 * subclass rather than inside a data member. Every field is a String, star included, so an absent
 * rating reads as null instead of 0 and any numeric use needs parsing. It has no logic beyond
 * getters and setters.
 */
package com.drabedex.android.songsfifty.response;

import com.drabedex.android.songsfifty.client.ObjectResponse;

public class MusicSingResponse extends ObjectResponse {
    /**
     * 封面图(大)
     */
    private String pic_b;
    /**
     * 封面图(小)
     */
    private String pic_s;
    /**
     * 封面图(大)横屏
     */
    private String pic_bh;
    /**
     * 封面图(小)横屏
     */
    private String pic_sh;
    /**
     * 歌曲id
     */
    private String conid;
    /**
     * 栏目id
     */
    private String catid;
    /**
     * 标题
     */
    private String title;
    /**
     * 创建时间
     */
    private String create_time;
    /**
     * 更新时间
     */
    private String update_time;
    /**
     * 星级
     */
    private String star;
    /**
     * 播放次数
     */
    private String hits;
    /**
     * 播放地址
     */
    private String playurl;
    /**
     * 播放地址（高清）
     */
    private String playurl_h;
    /**
     * 音乐简介
     */
    private String intro;
    /**
     * 类型
     */
    private String sid;

    public String getCatid() {
        return catid;
    }

    public String getConid() {
        return conid;
    }

    public String getCreate_time() {
        return create_time;
    }

    /**
     * Play count arrives as text, like every other field here.
     */
    public String getHits() {
        return hits;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * Four independent cover fields; this class makes no choice between sizes or orientations.
     */
    public String getPic_b() {
        return pic_b;
    }

    public String getPic_bh() {
        return pic_bh;
    }

    public String getPic_s() {
        return pic_s;
    }

    public String getPic_sh() {
        return pic_sh;
    }

    /**
     * playurl and playurl_h are stored apart, and neither getter substitutes the other when one is
     * null.
     */
    public String getPlayurl() {
        return playurl;
    }

    public String getPlayurl_h() {
        return playurl_h;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Returned as text, unlike MusicSingCatContentsBean.getStar, which returns an int.
     */
    public String getStar() {
        return star;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }

    public void setConid(String conid) {
        this.conid = conid;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setPic_b(String pic_b) {
        this.pic_b = pic_b;
    }

    public void setPic_bh(String pic_bh) {
        this.pic_bh = pic_bh;
    }

    public void setPic_s(String pic_s) {
        this.pic_s = pic_s;
    }

    public void setPic_sh(String pic_sh) {
        this.pic_sh = pic_sh;
    }

    public void setPlayurl(String playurl) {
        this.playurl = playurl;
    }

    public void setPlayurl_h(String playurl_h) {
        this.playurl_h = playurl_h;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }
}
