/*
 * Stand-in for the OAuth sign-in server, which can't be had here. A plain HTTP server on
 * loopback (the JDK's com.sun.net.httpserver, a free port) that serves the two calls the SDK
 * makes: /access_token trades a one-time auth code for a token and /userinfo returns the
 * user's data for that token. Its caller registers apps and users and issues the codes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all state in four in-memory maps guarded by the instance lock. registerApp and
 * registerUser must come before issueAuthCode. accessToken accepts each code once, and only for
 * the same app with the matching secret; it then removes the code and maps a fresh token to the
 * user. userInfo needs that token plus the matching mamid. Results and errors alike are sent as
 * HTTP 200 JSON, with code "000000" marking success. Only a failure while building the JSON gives
 * status 500 with no body.
 */
public class OAuthServerStub
{
    public static final String EXPIRES_IN = "7200";

    private final HttpServer server;
    private final Map<String, String> secrets = new HashMap<>();       // app_id -> secret
    private final Map<String, JSONObject> users = new HashMap<>();     // mamid -> user data
    private final Map<String, String[]> codes = new HashMap<>();       // code -> {app_id, mamid, scope}
    private final Map<String, String> tokens = new HashMap<>();        // access_token -> mamid

    public OAuthServerStub() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/access_token", exchange -> answer(exchange, () -> accessToken(query(exchange))));
        server.createContext("/userinfo", exchange -> answer(exchange, () -> userInfo(query(exchange))));
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public synchronized void registerApp(String appId, String secret)
    {
        secrets.put(appId, secret);
    }

    public synchronized void registerUser(String mamid, JSONObject data)
    {
        users.put(mamid, data);
    }

    /** A one-time auth code for a registered app and user, or null. */
    public synchronized String issueAuthCode(String appId, String mamid, String scope)
    {
        if (!secrets.containsKey(appId) || !users.containsKey(mamid))
        {
            return null;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{appId, mamid, scope});
        return code;
    }

    private synchronized JSONObject accessToken(Map<String, String> q) throws JSONException
    {
        String appId = q.get("app_id");
        if (!"authorization_code".equals(q.get("grant_type")))
        {
            return error("100001", "grant_type must be authorization_code");
        }
        if (!secrets.containsKey(appId) || !secrets.get(appId).equals(q.get("secret")))
        {
            return error("100002", "unknown app_id or wrong secret");
        }
        String[] code = codes.get(q.get("auth_code"));
        if (code == null || !code[0].equals(appId))
        {
            return error("100003", "auth_code is invalid or already used");
        }
        codes.remove(q.get("auth_code"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, code[1]);
        return ok(new JSONObject()
                .put("access_token", token)
                .put("expires_in", EXPIRES_IN)
                .put("refresh_token", UUID.randomUUID().toString())
                .put("mamid", code[1])
                .put("scope", code[2]));
    }

    private synchronized JSONObject userInfo(Map<String, String> q) throws JSONException
    {
        String mamid = tokens.get(q.get("access_token"));
        if (mamid == null)
        {
            return error("200001", "access_token is invalid");
        }
        if (!mamid.equals(q.get("mamid")))
        {
            return error("200002", "mamid does not match access_token");
        }
        return ok(users.get(mamid));
    }

    private static JSONObject ok(JSONObject data) throws JSONException
    {
        return new JSONObject().put("code", "000000").put("msg", "success").put("data", data);
    }

    private static JSONObject error(String code, String msg) throws JSONException
    {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    q.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private interface Call
    {
        JSONObject run() throws JSONException;
    }

    private static void answer(HttpExchange exchange, Call call) throws IOException
    {
        byte[] bytes;
        try
        {
            bytes = call.run().toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
