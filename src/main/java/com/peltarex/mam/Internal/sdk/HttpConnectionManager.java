/*
 * Static helper that opens an HttpURLConnection for a URL string, logging and returning null
 * instead of throwing on any failure.
 */
package com.peltarex.mam.Internal.sdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 创建 http 连接
 */
public class HttpConnectionManager
{
    private static final String TAG = "HttpConnectionManager";

    private HttpConnectionManager()
    {
    }

    /**
     * @param url 请求地址
     * @return 连接，地址无法打开时返回 null
     */
    public static HttpURLConnection getHttpConnection(String url)
    {
        try
        {
            // No request is sent here; connecting is left to the caller.
            return (HttpURLConnection) new URL(url).openConnection();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "打开连接失败 " + e);
            return null;
        }
    }
}
