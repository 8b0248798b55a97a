/*
 * Collects a video's slices by index in a concurrent map, alongside the sliceNum count.
 */
package com.belletor.pttlib.service.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoCache {
    public int sliceNum;
    public Map<Integer, byte[]> slices = new ConcurrentHashMap<>();
}
