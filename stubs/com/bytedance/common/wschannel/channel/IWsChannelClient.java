// Stand-in for part of the speech SDK's websocket channel: the client that receives messages.
package com.bytedance.common.wschannel.channel;

public interface IWsChannelClient {
    void onMessage(byte[] data);
}
