/*
 * Token reply fields read from the server, on top of BaseResponse's code and description.
 */
package com.peltarex.mam.Internal.sdk;

/**
 * access_token 接口返回结果
 */
public class OAuthResponse extends BaseResponse
{
    public String accessToken;

    public String expiresIn;

    public String refreshToken;

    public String mamid;

    public String scope;

    @Override
    public String toString()
    {
        // Masks accessToken and refreshToken with *** so that printing the response, as
        // LoginExample does, does not reveal them.
        return "OAuthResponse{" +
                "resultCode='" + resultCode + '\'' +
                ", resultDesc='" + resultDesc + '\'' +
                ", accessToken='***'" +
                ", expiresIn='" + expiresIn + '\'' +
                ", refreshToken='***'" +
                ", mamid='" + mamid + '\'' +
                ", scope='" + scope + '\'' +
                '}';
    }
}
