/*
 * Session user record with identity, avatar, talking flags and the channel the user is in, hashed
 * by iId.
 */
package com.belletor.pttlib.service.model;

import android.support.annotation.Keep;

import junit.framework.Assert;

@Keep
public class User {
    public int session;
    public boolean isCurrent;
    public int iId;
    public String nick;
    public byte[] avatar;
    public String name;
    public int audioSource;
    public int busyState;

    public String listen;
    private Channel channel;
    public boolean isTalking = false;
    public boolean isLocalTalking = false;


    public final Channel getChannel()
    {
        return this.channel;
    }

    /**
     * Rejects null through a JUnit assertion that throws AssertionFailedError, so only non-null
     * channels get stored.
     */
    public void setChannel(Channel chan) {
        Assert.assertNotNull(chan);
        this.channel = chan;
    }

    /**
     * Hashes by iId, so users with equal iId share a bucket; equals is inherited, so lookups still
     * compare by identity.
     */
    @Override
    public final int hashCode()
    {
        return this.iId;
    }
}
