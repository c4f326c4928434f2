// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static <K, V> Map<K, V> of(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static final class Builder<K, V> {
        private final Map<K, V> map = new HashMap<>();

        public Builder<K, V> put(K key, V value) {
            map.put(key, value);
            return this;
        }

        /**
         * Unlike React Native's builder, this one still accepts put after build.
         */
        public Map<K, V> build() {
            return map;
        }
    }
}
