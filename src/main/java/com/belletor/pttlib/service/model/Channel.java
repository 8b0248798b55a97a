/*
 * Plain data holder for a channel's identity, creator, counts, password and role lists, kept by
 * @Keep through code shrinking.
 */
package com.belletor.pttlib.service.model;

import android.support.annotation.Keep;

@Keep
public class Channel {
    public int id;
    public int creatorId;
    public String creatorNick;
    public String name;
    public int userCount;
    public int memberCount;
    public boolean searchable;
    public String pwd;

    public String priors;
    public String monitors; // 监听者
    public String mutes; // 禁言者
    /**
     * Defaults to false, so a new channel counts as permanent unless marked.
     */
    public boolean isTemporary = false;

    public int expanded = -1;
}
