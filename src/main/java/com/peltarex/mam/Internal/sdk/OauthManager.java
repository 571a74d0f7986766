/*
 * Runs a two-step OAuth-style login against the server address given to the constructor.
 * accessToken exchanges an auth code for a token set, achieveUserInfo uses that token and the
 * returned mamid to fetch user info, and ydmhAuth either starts an authorization request through
 * an IYDMHAPI or returns cached user info at once. Both network calls run on a new background
 * thread and build a GET URL from mOauthServer plus query parameters. They read the whole body as
 * UTF-8, parse it as JSON and report the outcome as a Message on the registered Handler, using the
 * MSG_WHAT constants as what. A successful user-info response is stored in the "userIdentity"
 * SharedPreferences, and ydmhAuth reads it back from there when checkVpnNetwork returns false.
 */
package com.peltarex.mam.Internal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthManager {

    private final static String TAG = "OauthManager";

    /**
     * Both credentials start as empty strings rather than null, so if setAppid was never called
     * the request carries "app_id=" with an empty value instead of the text "null".
     */
    private String appid = "";
    private String secretString = "";
    
    /**
     * Static, so every OauthManager instance shares one callback; registering on any instance
     * replaces it for all. Every send checks it for null at the moment of sending, so with no
     * handler results are simply dropped.
     */
    private static Handler mHandler;
    
    /**
     * Endpoint paths such as "/access_token" are appended directly, so this value is used as a
     * base with no trailing slash added or removed.
     */
    private String mOauthServer;
    
    public final static int MSG_WHAT_ACCESS_TOKEN_SUCCESS = 1; // AccessToken获取成功
    public final static int MSG_WHAT_ACCESS_TOKEN_FAILED = 2; // AccessToken获取失败
    
    /**
     * The user-info success message carries the raw JSON response String as obj, not a
     * BaseResponse, while all failure messages carry a BaseResponse or OAuthResponse.
     */
    public final static int MSG_WHAT_ACHIEVE_USERINFO_SUCCESS = 3; // 获取用户信息成功
    public final static int MSG_WHAT_ACHIEVE_USERINFO_FAILED = 4; // 获取用户信息失败
    
    /**
     * 
     * 初始化回调函数
     * @param handler 回调函数
     */
    public void registerHandler(Handler handler) {
        // This assigns the static field, so a background request already running delivers its
        // result to whichever handler is current when it finishes.
        mHandler = handler;
        Logger.i(TAG, "设置回调handler " + handler);
    }
    
    /**
     * 
     * 清空回调函数
     */
    public void clearHandler() {
        // Requests still in flight see null at send time and then send nothing.
        mHandler = null;
    }
    
    /**
     * 
     * 初始化OauthManager
     * @param oauthServer 授权服务器地址
     */
    public OauthManager(String oauthServer) {
        // No check is made here; a null address becomes the text "null" at the front of every
        // request URL through string concatenation.
        this.mOauthServer = oauthServer;
        Logger.i(TAG, "初始化OauthManager，地址： " + oauthServer);
    }
    
    /**
     * 
     * 初始化appid
     * @param appid app信息
     */
    public void setAppid(String appid) {
        this.appid = appid;
        Logger.i(TAG, "设置appid: "+appid);
    }
    
    /**
     * 
     * 初始化秘文信息
     * @param secretString 秘文信息
     */
    public void setSecretString(String secretString) {
        this.secretString = secretString;
        Logger.i(TAG, "设置secretString");
    }
    
    /**
     * 打开debug模式
     * 
     * @param debug true为打开
     */
    public void setDebug(boolean debug) {
        // Both Logger switches are static and are set together, so the choice applies to all
        // logging, not just this instance.
        Logger.DEBUG = debug;
        Logger.WRITE_SDCARD_LOG = debug;
    }
    
    /**
     * Returns at once; the result arrives only as a Message. A null or empty authCode fails on the
     * caller's thread with no network call, and the failure is sent only if a handler is
     * registered.
     */
    public void accessToken(final String authCode) {
        // One response object is shared by every branch and the finally block, so resultDesc holds
        // the text of the most recent failure written for this call.
        final OAuthResponse response = new OAuthResponse();
        if (TextUtils.isEmpty(authCode)) {
            Logger.i(TAG, "启动accessToken接口访问,authcode 为空");
            if (null != mHandler) {
                Logger.i(TAG, "启动accessToken接口访问返回authcode提示");
                response.resultDesc = "获取token失败 authCode为空";
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
            }
        } else {
            // Each call starts its own thread. appid and secretString are read when the thread
            // runs, so they must be set before this call.
            new Thread(new Runnable() {
                public void run() {
                    Logger.i(TAG, "请求access_token接口参数为：" + "app_id " + appid
                                    + " secret: ***" + " auth_code: "+authCode+" grant_type: authorization_code");

                    // The query is built by plain string concatenation of the values as given.
                    String url = mOauthServer + "/access_token?app_id=" + appid + "&secret="
                                    + secretString + "&auth_code=" + authCode
                                    + "&grant_type=authorization_code";
                    // 日志中隐藏secret
                    String logUrl = mOauthServer + "/access_token?app_id=" + appid + "&secret=***"
                                    + "&auth_code=" + authCode
                                    + "&grant_type=authorization_code";
                    Logger.i(TAG, "请求地址url为" + logUrl);
                    BufferedReader bf = null;
                    InputStream connIn = null;
                    HttpURLConnection conn = null;
                    try {
                        // A null connection is reported as failure "2" through the else-free
                        // branch below instead of as an exception.
                        conn = HttpConnectionManager.getHttpConnection(url);
                        if (null == conn) {
                            Logger.i(TAG, "access_token 开启 urlconnection失败");
                            if (null != mHandler) {
                                Logger.i(TAG, "access_token 开启urlconnection失败，返回状态2");
                                response.resultDesc = "获取token失败2,原因：conn==null";
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED,
                                                response));
                            }
                        } else {
                            // Connecting may wait up to 30 * 1000 = 30000 ms, and each read may
                            // wait the same.
                            conn.setConnectTimeout(30 * 1000);
                            conn.setReadTimeout(30 * 1000);
                            conn.setInstanceFollowRedirects(true);
                            // 获取返回code
                            int res = conn.getResponseCode();
                            Logger.i(TAG, "responseCode: " + res);
                            // Only exactly 200 succeeds; for example a 201 is reported as
                            // "获取token失败3,原因：ResponseCode = 201".
                            if (HttpURLConnection.HTTP_OK != res) {
                                Logger.i(TAG, "access_token 返回码不为200准备返回");
                                if (null != mHandler) {
                                    Logger.i(TAG, "access_token 返回码不为200返回值 2");
                                    response.resultDesc = "获取token失败3,原因：ResponseCode = "+ res;
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED,
                                                    response));
                                }
                            } else {
                                // 获取输入流
                                String line = null;
                                String responseStr = "";
                                connIn = conn.getInputStream();
                                Logger.i(TAG, "access_token 连接开启输入流: " + connIn);
                                bf = new BufferedReader(new InputStreamReader(connIn, "utf-8"));
                                // readLine drops line terminators, so a multi-line JSON body is
                                // joined into one string. This still parses because JSON allows
                                // tokens without whitespace between them.
                                while ((line = bf.readLine()) != null) {
                                    responseStr = responseStr + line;
                                }
                                Logger.i(TAG, "access_token 输入流读取完毕");
                                // The pattern masks the value of every key ending in "_token"; for
                                // example "access_token":"abc" is logged as "access_token":"***",
                                // and refresh_token is masked the same way.
                                Logger.i(TAG, "access_token 服务器返回结果：" + responseStr.replaceAll("(_token\"\\s*:\\s*\")[^\"]*", "$1***"));
                                // 解析json 获取accesstoken
                                try {
                                    JSONObject jsonObject = new JSONObject(responseStr);
                                    // getString throws JSONException when "code" or "msg" is
                                    // missing, and that lands in the parse-failure catch below.
                                    response.resultCode = jsonObject.getString("code");
                                    response.resultDesc = jsonObject.getString("msg");
                                    Logger.i(TAG, "access_token 返回值resultcode为"+ response.resultCode);
                                    // Only the exact code "000000" counts as success; any other
                                    // code is reported with both the server's code and its msg.
                                    if ("000000".equals(response.resultCode)) {
                                        JSONObject jo = jsonObject.getJSONObject("data");
                                        response.accessToken = jo.getString("access_token");
                                        response.expiresIn = jo.getString("expires_in");
                                        // refresh_token is optional and becomes "" when absent.
                                        // The other data fields use getString, so a missing mamid
                                        // or scope turns a success code into a parse failure
                                        // before any success message is sent.
                                        response.refreshToken = jo.optString("refresh_token");
                                        response.mamid = jo.getString("mamid");
                                        response.scope = jo.getString("scope");
                                        if (null != mHandler) {
                                            Logger.i(TAG, "access_token 服务器返回数据正常，返回值1 返回数据" + response);
                                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_SUCCESS,response));
                                        }
                                    } else if (null != mHandler) {
                                        Logger.i(TAG, "access_token 返回值resultcode错误，返回错误码2");
                                        response.resultDesc = "获取token失败4,原因：resultCode = "+ response.resultCode + " resultDesc = " + response.resultDesc;
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                                    }
                                } catch (JSONException jsonException) {
                                    // A body that is not a JSON object, or that lacks a required
                                    // field, ends here.
                                    Logger.e(TAG, "access_token 解析服务器返回数据异常:", jsonException);
                                    if (null != mHandler) {
                                        response.resultDesc = "token信息解析异常，原因:" + jsonException;
                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED, response));
                                    }
                                }
                            }
                        }
                    } catch (IOException ioException) {
                        // 获取输入流失败抛出异常。
                        Logger.e(TAG, "access_token 输入流读取发生io异常", ioException);
                        if (null != mHandler) {
                            Logger.e(TAG, "access_token 输入流读取发生io异常返回错误码 2");
                            response.resultDesc = "获取token失败5,原因:"+ioException;
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED,response));
                        }
                    } finally {
                        // Closing runs in this order: the reader, then the raw stream, then the
                        // connection. A failed close sends a failure message ("6" or "7") even if
                        // a success message was already sent for this call.
                        if (bf != null) {
                            Logger.i(TAG, "access_Token流关闭");
                            try {
                                bf.close();
                            } catch (IOException bfCloseException) {
                                Logger.i(TAG, "access_Token流关闭异常，返回错误码2");
                                if (null != mHandler) {
                                    response.resultDesc = "获取token失败6,原因:"+bfCloseException;
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED,response));
                                }
                            }
                        }
                        if (connIn != null) {
                            Logger.i(TAG, "access_Token连接关闭");
                            try {
                                connIn.close();
                            } catch (IOException connCloseException) {
                                Logger.i(TAG, "access_Token连接关闭异常返回错误码 2");
                                if (null != mHandler) {
                                    response.resultDesc = "获取token失败7,原因:"+connCloseException;
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACCESS_TOKEN_FAILED,response));
                                }
                            }
                        }
                        if (conn != null) {
                            // disconnect runs last, after both streams have been closed.
                            conn.disconnect();
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * 获取用户信息
     * 
     * @param accessToken 接口调用凭证
     * @param userId 从accessToken返回数据中获取的mamid
     */
    public void achieveUserInfo(final String accessToken, final String userId, final Context context) {
        Logger.i(TAG, "启动achieveUserInfo userinfo接口访问");
        final BaseResponse response = new BaseResponse();
        // accessToken is tested first, so when both are empty only the "6" message is reported.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(userId)) {
            // The token is printed only when it is empty; any real value is replaced by "***".
            Logger.i(TAG, "参数为空，返回异常 参数为：accessToken " + (TextUtils.isEmpty(accessToken) ? accessToken : "***") + " userId " + userId);
            if (null != mHandler) {
                if(TextUtils.isEmpty(accessToken)) {
                    Logger.i(TAG, "返回accessToken参数为空,返回错误码6");
                    response.resultDesc = "用户信息获取内部异常6，原因：accessToken为空";
                } else if (TextUtils.isEmpty(userId)) {
                    Logger.i(TAG, "返回userId参数为空,返回错误码7");
                    response.resultDesc = "用户信息获取内部异常7，原因：userId为空";
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    Logger.i(TAG, "请求userinfo接口参数为：" + "access_token ***"
                                    + " mamid: " + userId);

                    // Both values are concatenated into the query as given.
                    String url = mOauthServer + "/userinfo?access_token=" + accessToken
                                    + "&mamid=" + userId;

                    BufferedReader bf = null;
                    InputStream connIn = null;
                    HttpURLConnection conn = null;
                    // replace masks every occurrence of the token's text in the logged URL, not
                    // only the access_token parameter.
                    Logger.i(TAG, "请求地址url为" + url.replace(accessToken, "***"));
                    try {
                        conn = HttpConnectionManager.getHttpConnection(url);
                        if (null != conn) {
                            // These are the same 30000 ms connect and read limits as in
                            // accessToken.
                            conn.setConnectTimeout(30 * 1000);
                            conn.setReadTimeout(30 * 1000);
                            conn.setInstanceFollowRedirects(true);
                            // 获取返回code
                            int res = conn.getResponseCode();
                            Logger.i(TAG, "userinfo 返回code: " + res);
                            // As with accessToken, any status other than exactly 200 is a failure.
                            if (HttpURLConnection.HTTP_OK != res) {
                                Logger.i(TAG, "返回请求码不为200");
                                if (null != mHandler) {
                                    Logger.i(TAG, "返回请求码不为200，返回错误码4");
                                    response.resultDesc = "用户信息获取失败 返回码: " + res;
                                    mHandler.sendMessage(mHandler.obtainMessage( MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                                }
                            } else {
                                // 获取输入流
                                String line = null;
                                String responseStr = "";
                                connIn = conn.getInputStream();
                                Logger.i(TAG, "userinfo 连接开启输入流: " + connIn);
                                bf = new BufferedReader(new InputStreamReader(connIn, "utf-8"));
                                // Lines are joined without separators, as in accessToken.
                                while ((line = bf.readLine()) != null) {
                                    responseStr = responseStr + line;
                                }
                                Logger.i(TAG, "userinfo 输入流读取完毕");
                                Logger.i(TAG, "userinfo 服务器返回结果：" + responseStr);
                                // 解析json 获取用户信息
                                try {
                                    JSONObject jsonObject = new JSONObject(responseStr);
                                    String code = jsonObject.getString("code");
                                    String msg = jsonObject.getString("msg");
                                    response.resultCode = code;
                                    response.resultDesc = msg;
                                    Logger.i(TAG, "userinfo 返回值resultcode为"+ response.resultCode);
                                    // On success the handler gets the whole response text, and the
                                    // "data" object itself is not unpacked here.
                                    if ("000000".equals(response.resultCode)) {
                                        // 校验data字段存在
                                        jsonObject.getJSONObject("data");
                                        Logger.i(TAG, "userinfo 服务器返回数据正常，返回值3 返回数据"+ responseStr);
                                        if (null != mHandler) {
                                            Logger.i(TAG, "userinfo 服务器返回数据正常，返回值3 返回数据");
                                            // obj is the String responseStr, so handlers must cast
                                            // by what: String for USERINFO_SUCCESS and
                                            // BaseResponse for USERINFO_FAILED.
                                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_SUCCESS, responseStr));
                                        }
                                        Logger.i(TAG, "userinfo 服务器返回数据正常，准备保存数据");
                                        // Caching happens after the message and whether or not a
                                        // handler is registered.
                                        if (null != context) {
                                            SharedPreferences sp = context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE);
                                            // clear() removes every other key in the
                                            // "userIdentity" file first, so it holds only this
                                            // entry. commit() writes synchronously, which is
                                            // acceptable because this runs on the background
                                            // thread.
                                            sp.edit().clear().putString("userResponse", responseStr).commit();
                                            Logger.i(TAG, "userinfo 服务器返回数据正常，保存数据完毕");
                                        }
                                    } else if (null != mHandler) {
                                        Logger.i(TAG, "userinfo 服务器返回数据错误码"+ code + " 原因："+ msg);
                                        response.resultDesc = "用户信息解析异常1,返回码: " + code + " 原因："+ msg;
                                        mHandler.sendMessage(mHandler.obtainMessage( MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                                    }
                                } catch (JSONException jsonException) {
                                    Logger.e(TAG, "userinfo 服务器返回数据解析失败", jsonException);
                                    if (null != mHandler) {
                                        response.resultDesc = "用户信息解析异常2，原因："+ jsonException;
                                        mHandler.sendMessage(mHandler.obtainMessage( MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                                    }
                                }
                            }
                        } else {
                            Logger.i(TAG, "开启userinfo urlconnection失败");
                            if (null != mHandler) {
                                Logger.i(TAG,  "开启userinfo urlconnection失败,返回错误码4");
                                response.resultDesc = "用户信息获取失败，原因：conn == null";
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED, response));
                            }
                        }
                    } catch (IOException ioException) {
                        // 获取输入流失败抛出异常。
                        Logger.e(TAG, "userinfo 输入流读取发生io异常", ioException);
                        if (null != mHandler) {
                            Logger.e(TAG, "userinfo 输入流读取发生io异常,返回错误码4");
                            response.resultDesc = "用户信息接口调用异常3，原因："+ ioException;
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED,response));
                        }
                    } finally {
                        // Same close order as accessToken; a close failure here is reported as "4"
                        // or "5", possibly after a success message.
                        if (bf != null) {
                            Logger.i(TAG, "userinfo流关闭");
                            try {
                                bf.close();
                            } catch (IOException bfCloseException) {
                                Logger.i(TAG, "userinfo流关闭异常，返回错误码4");
                                if (null != mHandler) {
                                    response.resultDesc = "用户信息接口调用异常4，原因："+ bfCloseException;
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED,response));
                                }
                            }
                        }
                        if (connIn != null) {
                            Logger.i(TAG, "userinfo 连接关闭");
                            try {
                                connIn.close();
                            } catch (IOException connCloseException) {
                                Logger.i(TAG, "userinfo连接关闭异常返回错误码 4");
                                if (null != mHandler) {
                                    response.resultDesc = "用户信息接口调用异常5，原因："+ connCloseException;
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_FAILED,response));
                                }
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).start();
        }
    }
    
    /**
     * 发起授权请求
     * 
     * @param api 发起授权请求的接口
     * @param context 上下文
     * @return 函数调用是否成功
     */
    public boolean ydmhAuth(IYDMHAPI api,Context context) {
        // A null context fails synchronously with no handler message.
        if (null == context) {
            Logger.i(TAG, "context 为空");
            return false;
        }
        
        // The cached identity is consulted only when this check returns false; when it returns
        // true the authorization request is always sent.
        boolean vpnNetwork = checkVpnNetwork(context);
        
        if(!vpnNetwork) {
            Logger.i(TAG, "未发现安装vpn，准备读取缓存数据");
            SharedPreferences sp = context.getSharedPreferences("userIdentity",Context.MODE_PRIVATE);
            String identity = sp.getString("userResponse", "");
            // For example, a stored "userResponse" with a registered handler sends
            // USERINFO_SUCCESS with that cached String and returns true without touching api. A
            // stored value with no handler falls through to the request below.
            if (!TextUtils.isEmpty(identity)) {
                if (null != mHandler) {
                    Logger.i(TAG, "缓存数据不为空，直接返回缓存数据");
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_ACHIEVE_USERINFO_SUCCESS, identity));
                    return true;
                }
            }
        }
        
        // A factory-made api uses the current appid, so setAppid must come before this call.
        if(api==null){
            Logger.i(TAG, "创建api对象");
            api = YDMHAPIFactory.createYDMHAPI(context,appid);
        }
        // The request always carries the fixed scope "snsapi_userinfo" and state "ydmh_login". The
        // method returns whatever sendReq reports, and the result of the authorization itself
        // comes back outside this class.
        final SendAuth.Req req = new SendAuth.Req();
        req.mScope = "snsapi_userinfo";
        req.mState = "ydmh_login";
        Logger.i(TAG, "准备启动应用商店请求第一个接口");
        return api.sendReq(req);
    }
    
    /**
     * Asks a content provider through its "checkvpnnetwork" method. A null Bundle reply gives
     * false, and so does a reply without the key, because getBoolean defaults to false.
     */
    private boolean checkVpnNetwork(Context context){
        try {
            Bundle bundle = new Bundle();
            Bundle bundleResult = context.getContentResolver().call(Uri.parse("content://com.sgcc.vpn_client.provider"), "checkvpnnetwork", "", bundle);

            if(bundleResult == null){
                return false;
            } else {
                return bundleResult.getBoolean("checkvpnnetwork");
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            Logger.e(TAG, "检查vpn状态异常" + illegalArgumentException.getMessage());
            return false;
        }
    }
}
