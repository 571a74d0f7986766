/*
 * Callback the caller supplies to handleIntent to receive the parsed store reply.
 */
package com.peltarex.mam.Internal.sdk;

/**
 * 应用商店授权结果回调，由调用方实现
 */
public interface IYDMHAPIEventHandler
{
    void onResp(SendAuth.Resp resp);
}
