// Stand-in for React Native's ViewManager (see ../ReactNative.kt); this app declares none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
