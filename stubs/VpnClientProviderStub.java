/*
 * Stand-in for the VPN client app's content provider, another app on the phone that can't be
 * had here. Registered with Robolectric under com.sgcc.vpn_client.provider, it answers the
 * "checkvpnnetwork" call with the on or off that its caller sets.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

public class VpnClientProviderStub extends ContentProvider
{
    public static final String AUTHORITY = "com.sgcc.vpn_client.provider";

    private boolean onVpn;

    public static VpnClientProviderStub install(boolean onVpn)
    {
        VpnClientProviderStub provider = Robolectric.setupContentProvider(VpnClientProviderStub.class, AUTHORITY);
        provider.setOnVpn(onVpn);
        return provider;
    }

    public void setOnVpn(boolean onVpn)
    {
        this.onVpn = onVpn;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        if (!"checkvpnnetwork".equals(method))
        {
            return null;
        }
        Bundle result = new Bundle();
        result.putBoolean("checkvpnnetwork", onVpn);
        return result;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
