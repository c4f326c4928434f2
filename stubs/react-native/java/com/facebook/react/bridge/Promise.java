// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react.bridge;

/** Handed in by the host with each call of a promise method. */
public interface Promise {
    void resolve(Object value);
}
