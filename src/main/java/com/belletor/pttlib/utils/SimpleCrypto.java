/*
 * Turns a hand microphone challenge into its expected reply by hashing it with Commons Codec; the
 * class holds no state.
 */
package com.belletor.pttlib.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The answer the hand microphone must give to an authentication challenge.
 */
public class SimpleCrypto {

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes of the challenge: 40 characters.
     */
    public static String encode(String challenge) {
        return DigestUtils.sha1Hex(challenge);
    }
}
