// Stand-in for part of the speech SDK's websocket channel: the c.e that holds the client.
package com.bytedance.common.wschannel.channel.c.a;

import com.bytedance.common.wschannel.channel.IWsChannelClient;

public class o implements c.e {
    public IWsChannelClient a;
}
