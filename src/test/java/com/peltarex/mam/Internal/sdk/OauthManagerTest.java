/*
 * Tests OauthManager against a local OAuthServerStub with app1, secret1 and user1 registered. Each
 * result Message is copied on a dedicated HandlerThread into a blocking queue. next() takes them
 * in order, waiting up to 20 s and checking the what code, so a test must consume one message per
 * answer it expects. Cases cover token fields and failures, user info and its cache in the
 * userIdentity preferences, and both ydmhAuth paths chosen by the VPN provider.
 */
package com.peltarex.mam.Internal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OAuthServerStub;
import stubs.StoreAppStub;
import stubs.VpnClientProviderStub;

@RunWith(RobolectricTestRunner.class)
public class OauthManagerTest
{
    private OAuthServerStub server;
    private OauthManager manager;
    private HandlerThread thread;
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        server = new OAuthServerStub();
        server.registerApp("app1", "secret1");
        server.registerUser("user1", new JSONObject().put("name", "Li Lei"));
        manager = new OauthManager(server.url());
        manager.setAppid("app1");
        manager.setSecretString("secret1");
        thread = new HandlerThread("results");
        thread.start();
        // A separate HandlerThread delivers messages without idling Robolectric's main looper, so
        // the test can block in poll.
        manager.registerHandler(new Handler(thread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Copied because the Looper recycles the original after handleMessage returns,
                // which would clear what and obj.
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void tearDown()
    {
        manager.clearHandler();
        // achieveUserInfoAnswersAndCachesTheUser turns debug on, and LoggerTest shows debug
        // governs the shared log file, so it is reset after every test.
        manager.setDebug(false);
        thread.quit();
        server.stop();
    }

    private Message next(int what) throws InterruptedException
    {
        // poll returns null after 20 s without a message, which fails as "no answer" instead of a
        // NullPointerException later.
        Message msg = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", msg);
        assertEquals(what, msg.what);
        return msg;
    }

    private OAuthResponse token() throws InterruptedException
    {
        // Each call needs a fresh code, because the server deletes a code once it is redeemed.
        manager.accessToken(server.issueAuthCode("app1", "user1", "snsapi_userinfo"));
        return (OAuthResponse) next(OauthManager.MSG_WHAT_ACCESS_TOKEN_SUCCESS).obj;
    }

    @Test
    public void accessTokenTakesEveryFieldFromTheServer() throws Exception
    {
        OAuthResponse r = token();
        assertEquals("000000", r.resultCode);
        assertEquals(36, r.accessToken.length());
        assertEquals(OAuthServerStub.EXPIRES_IN, r.expiresIn);
        assertEquals(36, r.refreshToken.length());
        assertEquals("user1", r.mamid);
        assertEquals("snsapi_userinfo", r.scope);
    }

    @Test
    public void accessTokenFailures() throws Exception
    {
        manager.accessToken("");
        assertTrue(((OAuthResponse) next(OauthManager.MSG_WHAT_ACCESS_TOKEN_FAILED).obj).resultDesc.contains("authCode为空"));

        // A code never issued makes the server answer 100003, which must arrive in resultCode with
        // its message inside resultDesc.
        manager.accessToken("not-issued");
        OAuthResponse refused = (OAuthResponse) next(OauthManager.MSG_WHAT_ACCESS_TOKEN_FAILED).obj;
        assertEquals("100003", refused.resultCode);
        assertTrue(refused.resultDesc.contains("auth_code is invalid or already used"));

        // With the server stopped the request cannot connect; the failure still comes back as a
        // FAILED message.
        server.stop();
        manager.accessToken("any");
        assertTrue(((OAuthResponse) next(OauthManager.MSG_WHAT_ACCESS_TOKEN_FAILED).obj).resultDesc.contains("获取token失败5"));
    }

    @Test
    public void achieveUserInfoAnswersAndCachesTheUser() throws Exception
    {
        manager.setDebug(true);
        OAuthResponse r = token();
        manager.achieveUserInfo(r.accessToken, r.mamid, context);
        // The success message carries the server's raw JSON, so user fields sit under data.
        String json = (String) next(OauthManager.MSG_WHAT_ACHIEVE_USERINFO_SUCCESS).obj;
        assertEquals("Li Lei", new JSONObject(json).getJSONObject("data").getString("name"));
        // the preferences are saved just after the message is sent
        String saved = "";
        // At most 200 reads 50 ms apart, about 10 s, stopping at the first non-empty value.
        for (int i = 0; i < 200 && saved.isEmpty(); i++, Thread.sleep(50))
        {
            saved = context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).getString("userResponse", "");
        }
        assertEquals(json, saved);
        // the debug log, on shared storage, holds neither token
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), Logger.LOG_FILE_NAME).toPath()), "UTF-8");
        assertTrue(log.contains("userinfo"));
        // Neither token may appear anywhere in the log, while the previous check proves the call
        // was logged.
        assertFalse(log.contains(r.accessToken) || log.contains(r.refreshToken));
    }

    @Test
    public void achieveUserInfoFailures() throws Exception
    {
        manager.achieveUserInfo("", "user1", context);
        assertTrue(((BaseResponse) next(OauthManager.MSG_WHAT_ACHIEVE_USERINFO_FAILED).obj).resultDesc.contains("accessToken为空"));
        manager.achieveUserInfo("token", null, context);
        assertTrue(((BaseResponse) next(OauthManager.MSG_WHAT_ACHIEVE_USERINFO_FAILED).obj).resultDesc.contains("userId为空"));

        manager.achieveUserInfo("not-issued", "user1", context);
        BaseResponse refused = (BaseResponse) next(OauthManager.MSG_WHAT_ACHIEVE_USERINFO_FAILED).obj;
        assertEquals("200001", refused.resultCode);
        assertTrue(refused.resultDesc.contains("access_token is invalid"));
        // A refused request leaves the cache unwritten; getString gives the default "" when the
        // key is absent.
        assertEquals("", context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).getString("userResponse", ""));
    }

    @Test
    public void ydmhAuthOffTheVpnAnswersFromTheCache() throws Exception
    {
        // The store is installed yet the VPN is off, so the test shows that the off-VPN path skips
        // the store even when it is there.
        new StoreAppStub(server).install(StoreAppStub.PACKAGE);
        VpnClientProviderStub.install(false);
        context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).edit().putString("userResponse", "{\"cached\":1}").commit();

        // No IYDMHAPI is needed on this path; the cached string itself is posted as the success
        // message.
        assertTrue(manager.ydmhAuth(null, context));
        assertEquals("{\"cached\":1}", next(OauthManager.MSG_WHAT_ACHIEVE_USERINFO_SUCCESS).obj);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ydmhAuthOnTheVpnLaunchesTheStore()
    {
        VpnClientProviderStub.install(true);
        context.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).edit().putString("userResponse", "{\"cached\":1}").commit();
        // On the VPN a cached user is not enough: with no store package installed, ydmhAuth
        // returns false.
        assertFalse("no store installed", manager.ydmhAuth(null, context));

        new StoreAppStub(server).install(StoreAppStub.PACKAGE);
        assertTrue(manager.ydmhAuth(null, context));
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoreAppStub.PACKAGE, launched.getComponent().getPackageName());
        // The store is told the scope, the fixed state ydmh_login and the app id through these
        // extras.
        assertEquals("snsapi_userinfo", launched.getStringExtra("_ydmhapi_sendauth_req_scope"));
        assertEquals("ydmh_login", launched.getStringExtra("_ydmhapi_sendauth_req_state"));
        assertEquals("app1", launched.getStringExtra("_ydmhapi_sendauth_req_appId"));
        // Nothing is posted on this path, not even the cached user; the answer must come through
        // the store.
        assertTrue(messages.isEmpty());
    }
}
