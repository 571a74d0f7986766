package com.peltarex.mam.Internal.sdk;

import android.content.Intent;

/**
 * 与应用商店交互的接口
 */
public interface IYDMHAPI
{
    /**
     * 启动应用商店发起授权请求
     */
    boolean sendReq(SendAuth.Req req);

    /**
     * 解析应用商店返回的结果并回调 eventHandler
     */
    boolean handleIntent(Intent intent, IYDMHAPIEventHandler eventHandler);
}
