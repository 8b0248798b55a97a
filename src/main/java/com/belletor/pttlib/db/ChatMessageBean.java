/*
 * A greenDAO entity. The annotations drive generation of ChatMessageBeanDao, which maps each field
 * to a column and uses the all-fields constructor to rebuild rows it reads. The getters and
 * setters only move values and do no checks.
 */
package com.belletor.pttlib.db;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One chat record of a channel: a voice record, a text, an image or a video (its path and
 * thumbnail path). time is epoch milliseconds. contentid is set only on videos this client sends.
 */
@Entity
public class ChatMessageBean {
    /**
     * This is null until the row is inserted. autoincrement lets the database assign the key, and
     * greenDAO writes the new key back into this field on insert.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * uid and cid are primitive ints, so a row built with the empty constructor stores 0 for them
     * unless they are set.
     */
    private int uid;
    private String nick;
    private int cid;
    private long time;
    private String text;
    /**
     * The voice audio is stored as a blob inside the row itself, not as a file path.
     */
    private byte[] voice;
    private String imagepath;
    private String videopath;
    /**
     * An Integer rather than an int, so rows without a content id store NULL. IDatabase's
     * getRecord and deleteVideoRecord both take a contentid.
     */
    private Integer contentid;
    /**
     * A primitive int, so it reads as 0 when never set.
     */
    private int recvpercent;

    /**
     * The argument order must match the generated DAO, which calls this constructor column by
     * column. Adding a field means regenerating both.
     */
    public ChatMessageBean(Long id, int uid, String nick, int cid, long time, String text,
            byte[] voice, String imagepath, String videopath, Integer contentid,
            int recvpercent) {
        this.id = id;
        this.uid = uid;
        this.nick = nick;
        this.cid = cid;
        this.time = time;
        this.text = text;
        this.voice = voice;
        this.imagepath = imagepath;
        this.videopath = videopath;
        this.contentid = contentid;
        this.recvpercent = recvpercent;
    }

    /**
     * greenDAO needs this constructor, and it lets callers fill a row field by field through the
     * setters.
     */
    public ChatMessageBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUid() {
        return this.uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNick() {
        return this.nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getCid() {
        return this.cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getVoice() {
        return this.voice;
    }

    public void setVoice(byte[] voice) {
        this.voice = voice;
    }

    public String getImagepath() {
        return this.imagepath;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public String getVideopath() {
        return this.videopath;
    }

    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }

    public Integer getContentid() {
        return this.contentid;
    }

    public void setContentid(Integer contentid) {
        this.contentid = contentid;
    }

    public int getRecvpercent() {
        return this.recvpercent;
    }

    public void setRecvpercent(int recvpercent) {
        this.recvpercent = recvpercent;
    }
}
