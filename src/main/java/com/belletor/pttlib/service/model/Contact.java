/*
 * Data holder for one contact's presence, identity, avatar bytes, selection flag, audio source and
 * busy state; @Keep keeps it through code shrinking.
 */
package com.belletor.pttlib.service.model;

import android.support.annotation.Keep;

@Keep
public class Contact {
    public boolean pending;
    public boolean online;
    public int iId;
    public String name;
    public String nick;
    public byte[] avatar;
    public boolean selected = false;
    public int audioSource;
    public int busyState;

    /**
     * Leaves every field at its default, with selected false.
     */
    public Contact() {
    }

    /**
     * Assigns each field from its matching argument; the avatar array is stored by reference, not
     * copied.
     */
    public Contact(boolean pending, boolean online, int iId, String name, String nick, byte[] avatar, boolean selected, int audioSource, int busyState) {
        this.pending = pending;
        this.online = online;
        this.iId = iId;
        this.name = name;
        this.nick = nick;
        this.avatar = avatar;
        this.selected = selected;
        this.audioSource = audioSource;
        this.busyState = busyState;
    }
}
