/*
 * Data for an invitation to a channel: its id, name and the inviter's nick.
 */
package com.belletor.pttlib.service.model;

import android.support.annotation.Keep;

@Keep
public class ChannelInvitation {
    public int chanId;
    public String chanName;
    public String invitorNick;
}
