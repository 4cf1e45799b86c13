/*
 * Synchronized, insertion-ordered map from container view to its ad, with a size cap applied on
 * each register.
 */
package com.tapsdk.tapad.internal.container;

import android.view.ViewGroup;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 记录广告所在的容器；超出上限时最早注册的被移除
 */
public class AdContainerRegistry<T> {

    private final Map<ViewGroup, T> containers = new LinkedHashMap<>();

    /**
     * Putting an existing container keeps its original position, since LinkedHashMap does not
     * reorder on put. With max 2, registering A, B, then C evicts A. With max 0 the map ends
     * empty, new entry included.
     */
    public synchronized void register(ViewGroup container, T ad, int max) {
        containers.put(container, ad);
        Iterator<ViewGroup> it = containers.keySet().iterator();
        while (containers.size() > max && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public synchronized void unregister(ViewGroup container) {
        containers.remove(container);
    }
}
