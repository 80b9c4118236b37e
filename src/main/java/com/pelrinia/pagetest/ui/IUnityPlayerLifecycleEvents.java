/*
 * Declares two no-argument callbacks: one for the player quitting and one for its unloading.
 */
package com.pelrinia.pagetest.ui;

public interface IUnityPlayerLifecycleEvents
{
    void onUnityPlayerQuitted();

    void onUnityPlayerUnloaded();

}
