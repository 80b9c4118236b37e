/*
 * Runnable that delivers one received text message: when run, it reads the listener from the outer
 * instance of its owner and, if one is set, passes the message as UTF-8 bytes to the client held
 * in that listener's field a, doing nothing when either is null.
 */
package com.bytedance.common.wschannel.channel.c.a;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.wschannel.channel.IWsChannelClient;

import java.io.UnsupportedEncodingException;

public class k implements Runnable {
    public final c.d b;
    public final String a;

    public k(c.d owner, String message) {
        this.b = owner;
        this.a = message;
    }

    @Override
    public void run() {
        Logger.d("WsChannelSdk_ok", "----------onMessage--------");
        c.e listener = this.b.this$0.k;
        if (listener != null) {
            String message = this.a;
            // The cast assumes the listener is an o; any other implementation throws
            // ClassCastException here.
            o callback = (o) listener;
            Logger.d("WsChannelSdk_ok", "onMessage():" + message);
            IWsChannelClient client = callback.a;
            if (client != null) {
                try {
                    client.onMessage(message.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch should
                    // not be reached.
                    e.printStackTrace();
                }
            }
        }

    }
}
