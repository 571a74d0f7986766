/*
 * Stand-in for the app store app, another app on the phone that can't be had here. Under
 * Robolectric it installs the store package with a launcher activity, so that the SDK finds
 * and starts it; it answers the SDK's request with an auth code that the OAuth server
 * stand-in issues for the requesting app and the store's signed-in user.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.peltarex.mam.Internal.sdk.SendAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class StoreAppStub
{
    public static final String PACKAGE = "nari.mip.console";

    private final OAuthServerStub server;

    public StoreAppStub(OAuthServerStub server)
    {
        this.server = server;
    }

    /** Installs the store under packageName, with a launcher activity. */
    public void install(String packageName)
    {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".LauncherActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * The store's reply to the request that the SDK started: signed in as mamid it carries an
     * auth code for the request's app; with mamid null the user cancelled.
     */
    public Intent reply(Intent request, String mamid)
    {
        Bundle extras = request.getExtras();
        SendAuth.Req req = new SendAuth.Req(extras);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.mState = req.mState;
        if (mamid == null)
        {
            resp.errCode = SendAuth.ErrCode.ERR_USER_CANCEL;
        }
        else
        {
            resp.authCode = server.issueAuthCode(extras.getString("_ydmhapi_sendauth_req_appId"), mamid, req.mScope);
            resp.errCode = resp.authCode == null ? SendAuth.ErrCode.ERR_AUTH_DENIED : SendAuth.ErrCode.ERR_OK;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return new Intent().putExtras(bundle);
    }
}
