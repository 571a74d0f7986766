/*
 * Holds the server's result code and description; OAuthResponse extends it.
 */
package com.peltarex.mam.Internal.sdk;

/**
 * 服务器返回结果
 */
public class BaseResponse
{
    public String resultCode;

    public String resultDesc;
}
