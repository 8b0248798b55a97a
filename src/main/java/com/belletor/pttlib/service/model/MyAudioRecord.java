/*
 * Reusable buffer for one talker's audio payload with the sender ids, nick and frame size; clear
 * resets the metadata and clone builds an independent copy.
 */
package com.belletor.pttlib.service.model;

public class MyAudioRecord {
    public int talkerId = 0;
    public int talkerCid = 0;
    public String talkerNick = "";
    public int payloadLength = 0;
    public int frameSize = 0;
    /**
     * Fixed capacity of 216000 bytes; payloadLength tells how many leading bytes are valid.
     */
    public byte[] buffer = new byte[216000];

    /**
     * Leaves the buffer bytes untouched; a zero payloadLength is what marks the record empty.
     */
    public void clear() {
        talkerId = 0;
        talkerCid = 0;
        talkerNick = "";
        payloadLength = 0;
        frameSize = 0;
    }

    @Override
    public MyAudioRecord clone() {
        MyAudioRecord mar = new MyAudioRecord();
        // A payload longer than the new buffer cannot fit, so clone returns null instead of a
        // copy.
        if (payloadLength > mar.buffer.length) {
            // 音频数据将要溢出
            mar = null;
        } else {
            mar.talkerId = talkerId;
            mar.talkerCid = talkerCid;
            mar.talkerNick = talkerNick;
            mar.payloadLength = payloadLength;
            mar.frameSize = frameSize;
            if (payloadLength <= mar.buffer.length) {
                // Copies only the valid prefix, e.g. a payloadLength of 320 copies bytes 0 to 319
                // into the fresh array.
                System.arraycopy(buffer, 0, mar.buffer, 0, payloadLength);
            }
        }
        return mar;
    }
}
