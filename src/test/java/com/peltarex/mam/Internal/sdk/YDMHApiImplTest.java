/*
 * Tests the IYDMHAPI that YDMHAPIFactory builds for app1, against a fresh OAuthServerStub and
 * StoreAppStub per test. sendReq refuses an empty scope and launches the store package named in a
 * config.properties reached through the thread's context class loader. handleIntent turns the
 * store's reply Intent into a SendAuth.Resp for the caller's handler. The factory returns null
 * without a context and asks an Activity for both storage permissions.
 */
package com.peltarex.mam.Internal.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OAuthServerStub;
import stubs.StoreAppStub;

@RunWith(RobolectricTestRunner.class)
public class YDMHApiImplTest
{
    /**
     * Gives each test a new directory for config.properties and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private OAuthServerStub server;
    private StoreAppStub store;
    private IYDMHAPI api;

    @Before
    public void setUp() throws Exception
    {
        server = new OAuthServerStub();
        server.registerApp("app1", "secret1");
        server.registerUser("user1", new JSONObject());
        store = new StoreAppStub(server);
        api = YDMHAPIFactory.createYDMHAPI(app, "app1");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * The fixed state s1 lets the reply test check that the state comes back unchanged.
     */
    private static SendAuth.Req req(String scope)
    {
        SendAuth.Req req = new SendAuth.Req();
        req.mScope = scope;
        req.mState = "s1";
        return req;
    }

    @Test
    public void sendReqChecksTheScopeAndReadsThePackageFromConfig() throws Exception
    {
        // Both packages are installed, so only the config file decides which one is launched.
        store.install(StoreAppStub.PACKAGE);
        store.install("other.store");
        // An empty scope is refused before anything is started.
        assertFalse(api.sendReq(req("")));
        assertNull(shadowOf(app).getNextStartedActivity());

        File dir = folder.newFolder();
        Files.write(new File(dir, "config.properties").toPath(), "packageName=other.store\n".getBytes("UTF-8"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // config.properties becomes a resource reachable through the context class loader; the
        // finally block restores the old loader so later tests don't find it.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, loader));
        try
        {
            assertTrue(api.sendReq(req("snsapi_userinfo")));
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
        assertEquals("other.store", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void handleIntentHandsTheStoreReplyToOnResp()
    {
        store.install(StoreAppStub.PACKAGE);
        assertTrue(api.sendReq(req("snsapi_userinfo")));
        // The request must be sent first, because reply reads the app id, scope and state from the
        // started intent.
        Intent reply = store.reply(shadowOf(app).getNextStartedActivity(), "user1");

        List<SendAuth.Resp> resps = new ArrayList<>();
        // resps::add serves as the event handler; true means the reply was parsed and handed over.
        assertTrue(api.handleIntent(reply, resps::add));
        assertEquals(SendAuth.ErrCode.ERR_OK, resps.get(0).errCode);
        assertEquals(36, resps.get(0).authCode.length());
        assertEquals("s1", resps.get(0).mState);

        // A null intent gives false without calling the handler, so resps keeps its single entry.
        assertFalse(api.handleIntent(null, resps::add));
        assertEquals(1, resps.size());
    }

    @Test
    public void createYDMHAPIRequestsStoragePermissionsOnAnActivity()
    {
        assertNull(YDMHAPIFactory.createYDMHAPI(null, "app1"));

        // setup() takes the activity through its lifecycle so that it can request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YDMHAPIFactory.createYDMHAPI(activity, "app1");
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
