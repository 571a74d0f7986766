/*
 * Runs one sign-in end to end under Robolectric. ydmhAuth on the VPN starts the store, and the
 * test answers that started intent through StoreAppStub. handleIntent's callback trades the code
 * for a token, and the main-looper handler chains the token into achieveUserInfo. Then the VPN
 * provider is switched off, and ydmhAuth must answer a second time from the cache.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peltarex.mam.Internal.sdk.BaseResponse;
import com.peltarex.mam.Internal.sdk.IYDMHAPI;
import com.peltarex.mam.Internal.sdk.OAuthResponse;
import com.peltarex.mam.Internal.sdk.OauthManager;
import com.peltarex.mam.Internal.sdk.YDMHAPIFactory;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OAuthServerStub;
import stubs.StoreAppStub;
import stubs.VpnClientProviderStub;

/**
 * Plays the calling app, from sign-in to user info, against the stand-ins in stubs/.
 * Run: mvn -B -q test -Dtest=LoginExample
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample
{
    /**
     * Counts user-info successes; any other message sets it to -1, which fails the final check for
     * exactly 2.
     */
    private int userInfos;

    @Test
    public void signIn() throws Exception
    {
        // the OAuth server, the store and the VPN client
        OAuthServerStub server = new OAuthServerStub();
        server.registerApp("demo-app", "demo-secret");
        server.registerUser("u1001", new JSONObject().put("name", "Zhang San").put("dept", "IT"));
        StoreAppStub store = new StoreAppStub(server);
        store.install(StoreAppStub.PACKAGE);
        VpnClientProviderStub vpn = VpnClientProviderStub.install(true);

        // the app
        final Application app = RuntimeEnvironment.getApplication();
        final OauthManager manager = new OauthManager(server.url());
        manager.setAppid("demo-app");
        manager.setSecretString("demo-secret");
        // Bound to the main looper, so handleMessage runs on the test thread only inside
        // waitUntil's idle() calls.
        manager.registerHandler(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == OauthManager.MSG_WHAT_ACCESS_TOKEN_SUCCESS)
                {
                    OAuthResponse token = (OAuthResponse) msg.obj;
                    System.out.println("access token: " + token);
                    manager.achieveUserInfo(token.accessToken, token.mamid, app);
                }
                else if (msg.what == OauthManager.MSG_WHAT_ACHIEVE_USERINFO_SUCCESS)
                {
                    System.out.println("user info: " + msg.obj);
                    userInfos++;
                }
                else
                {
                    // Any failure message is read as a BaseResponse; OAuthResponse extends it, so
                    // token failures fit too.
                    System.out.println("failed (" + msg.what + "): " + ((BaseResponse) msg.obj).resultDesc);
                    userInfos = -1;
                }
            }
        });
        final IYDMHAPI api = YDMHAPIFactory.createYDMHAPI(app, "demo-app");

        System.out.println("ydmhAuth on the VPN, store launched: " + manager.ydmhAuth(api, app));
        // Takes the intent that ydmhAuth started; reply issues a server auth code for the app
        // named in it and user u1001.
        Intent reply = store.reply(shadowOf(app).getNextStartedActivity(), "u1001");
        api.handleIntent(reply, resp ->
        {
            System.out.println("store reply: errCode=" + resp.errCode + ", state=" + resp.mState);
            manager.accessToken(resp.authCode);
        });
        // The later off-VPN ydmhAuth answers from the userResponse preference, so the wait also
        // requires that value to be stored.
        waitUntil(() -> userInfos != 0
                && app.getSharedPreferences("userIdentity", Context.MODE_PRIVATE).contains("userResponse"));

        vpn.setOnVpn(false);
        System.out.println("ydmhAuth off the VPN: " + manager.ydmhAuth(api, app));
        // Ends at 2 after the cached answer, at -1 on a failure, or when waitUntil gives up.
        waitUntil(() -> userInfos != 1);
        server.stop();
        if (userInfos != 2)
        {
            throw new AssertionError("sign-in failed");
        }
    }

    /**
     * Up to 400 rounds of idling plus a 50 ms sleep, about 20 s; it returns quietly on timeout and
     * leaves the verdict to the caller.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
