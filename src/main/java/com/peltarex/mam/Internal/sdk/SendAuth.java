/*
 * Carries an authorization-code request and its reply between apps as Bundle extras. Req holds a
 * scope and a state, and Resp holds an error code, the code and the returned state. Each type
 * writes its fields with toBundle and reads them back with fromBundle under fixed string keys, so
 * both apps must use the same keys. checkArgs is called before sending and rejects an empty scope,
 * a scope over 1024 characters or a reply state over 1024 characters.
 */
package com.peltarex.mam.Internal.sdk;

import android.os.Bundle;

/**
 * 获取授权码
 *
 */

public class SendAuth
{
    private static final String TAG = "SendAuth";

    /**
     * Private, so only the nested types are ever instantiated.
     */
    private SendAuth()
    {

    }

    public static class Req
    {
        /**
         * 应用授权作用域，用于请求发起的权限范围
         */
        public String mScope;

        /**
         * 用于保持请求和回调的状态，授权请求后原样带回给第三方
         */
        public String mState;

        public Req()
        {
        }

        public Req(Bundle bundle)
        {
            // With a null bundle nothing is read, so both fields stay null.
            fromBundle(bundle);
        }

        public void fromBundle(Bundle bundle)
        {
            if (null != bundle)
            {
                mScope = bundle.getString("_ydmhapi_sendauth_req_scope");
                mState = bundle.getString("_ydmhapi_sendauth_req_state");
            }
        }

        public void toBundle(Bundle bundle)
        {
            // There is no null check here, unlike in fromBundle, so the caller must pass a Bundle.
            bundle.putString("_ydmhapi_sendauth_req_scope", mScope);
            bundle.putString("_ydmhapi_sendauth_req_state", mState);
        }

        final boolean checkArgs()
        {
            // For example, a scope of "" or of 1025 characters fails, and any scope of 1 to 1024
            // characters passes.
            if (mScope == null || mScope.length() == 0 || mScope.length() > 1024)
            {
                Logger.e("SendAuth.Req", "checkArgs fail, scope is invalid");
                return false;
            }
            return true;
        }
    }

    public static class Resp
    {
        /**
         * Starts at 10, and fromBundle falls back to 10 when the key is absent, so a reply with no
         * error code still reads as 10 rather than any ErrCode value.
         */
        public int errCode = 10;

        /**
         * 用于交换AccessToken的授权码
         */
        public String authCode;

        /**
         * 用于保持请求和回调的状态，授权请求后原样带回给第三方
         */
        public String mState;

        public Resp()
        {
        }

        public Resp(Bundle bundle)
        {
            fromBundle(bundle);
        }

        public void fromBundle(Bundle bundle)
        {
            if (null != bundle)
            {
                // An exception stops reading partway, which leaves the later fields at their
                // earlier values.
                try
                {
                    errCode = bundle.getInt("_ydmhapi_sendauth_req_errcode", 10);
                    authCode = bundle.getString("_ydmhapi_sendauth_req_authcode");
                    // This is the same key that Req writes, so a state sent in a request is read
                    // back unchanged here.
                    mState = bundle.getString("_ydmhapi_sendauth_req_state");
                }
                catch (ClassCastException e)
                {
                    Logger.e(TAG, e);
                }
                catch (IndexOutOfBoundsException e)
                {
                    Logger.e(TAG, e);
                }
                catch (Exception e)
                {
                    Logger.e(TAG, e);
                }
            }
        }

        public void toBundle(Bundle bundle)
        {
            bundle.putInt("_ydmhapi_sendauth_req_errcode", errCode);
            bundle.putString("_ydmhapi_sendauth_req_authcode", authCode);
            bundle.putString("_ydmhapi_sendauth_req_state", mState);
        }

        final boolean checkArgs()
        {
            // A null state passes, and only a length over 1024 fails.
            if (mState != null && mState.length() > 1024)
            {
                Logger.e("SendAuth.Resp", "checkArgs fail, state is invalid");
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "Resp{" +
                    "errCode=" + errCode +
                    ", authCode='" + authCode + '\'' +
                    ", mState='" + mState + '\'' +
                    '}';
        }
    }

    /**
     * 错误码
     */
    public interface ErrCode
    {
        /**
         * 成功
         */
        int ERR_OK = 0;

        /**
         * 用户取消
         */
        int ERR_USER_CANCEL = -2;

        /**
         * 授权被拒绝
         */
        int ERR_AUTH_DENIED = -4;
    }
}
