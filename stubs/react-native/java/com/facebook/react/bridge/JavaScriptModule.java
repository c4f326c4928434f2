// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react.bridge;

/** Marks an interface whose calls go to the JavaScript side. */
public interface JavaScriptModule {
}
