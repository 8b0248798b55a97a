/*
 * One chat message with its time, sender, channel and optional text, voice or image payload, plus
 * a read flag.
 */
package com.belletor.pttlib.utils;

public class TotalkMessage {
    public long time;
    public int sender_id;
    public String sender_nick;
    public int channel_id;
    public byte[] avatar;
    public String text;
    public byte[] voice;
    public byte[] image;
    public boolean read;

    /**
     * Stores every argument as given; the byte arrays are kept by reference, so later changes by
     * the caller show through.
     */
    public TotalkMessage(long time, int sender_id, String sender_nick, int channel_id, byte[] avatar, String text, byte[] voice, byte[] image, boolean read) {
        this.time = time;
        this.sender_id = sender_id;
        this.sender_nick = sender_nick;
        this.channel_id = channel_id;
        this.avatar = avatar;
        this.text = text;
        this.voice = voice;
        this.image = image;
        this.read = read;
    }
}
