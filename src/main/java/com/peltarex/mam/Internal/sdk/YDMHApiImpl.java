/*
 * Runs the authorization round trip by launching a separate store app and reading its reply. The
 * constructor keeps the context and app id and, on Android 6.0 and later from an Activity, asks
 * for storage permissions. sendReq checks a SendAuth.Req, bundles it with the app id and picks the
 * target package, which is either a fixed default or the packageName entry read by readData. It
 * then checks that the package is installed and starts its launch activity with the bundle. The
 * caller later passes the returned Intent to handleIntent, which rebuilds a SendAuth.Resp and
 * hands it to the event handler.
 */
package com.peltarex.mam.Internal.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class YDMHApiImpl implements IYDMHAPI
{
    private static final String TAG = "YDMHApiImpl";
    private Context mContext;
    private String mAppId;
    /**
     * Both permissions are requested together, though initPermission checks only the write
     * permission.
     */
    private String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected YDMHApiImpl(Context context, String appId)
    {
        Logger.i(TAG, "创建 " + YDMHApiImpl.class.getSimpleName() + " 对象，appid= " + appId);
        mContext = context;
        mAppId = appId;
        //初始化权限
        initPermission();
    }

    @Override
    public boolean handleIntent(Intent intent, IYDMHAPIEventHandler eventHandler)
    {
        // Returns false only for a null intent. Otherwise it returns true whatever errCode holds,
        // and null extras yield a Resp with errCode 10 and null fields.
        if (intent == null)
        {
            Logger.i(TAG, "handleIntent 为空");
            return false;
        }
        Logger.i(TAG, "解析应用商店返回值");
        SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
        // 授权码不写入日志
        Logger.i(TAG, "应用商店返回结果：errCode=" + resp.errCode + ", mState='" + resp.mState + '\'');
        eventHandler.onResp(resp);
        return true;
    }


    private void initPermission()
    {
        // 判断系统版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // requestPermissions is an Activity method, so with any other kind of context nothing
            // is requested.
            if (mContext instanceof Activity)
            {
                Activity activity = (Activity) mContext;
                int check = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // 判断这个权限是否已经授权过
                if (check != PackageManager.PERMISSION_GRANTED)
                {
                    // 如果没有则去授权
                    activity.requestPermissions(permissions, 0);
                }
            }
        }
    }

    @Override
    public boolean sendReq(SendAuth.Req req)
    {
        /**
         * 判断参数是否正确
         */
        if (!req.checkArgs())
        {
            Logger.e(TAG, "启动应用商店参数异常");
            return false;
        }
        // Only reached when the scope is valid. The bundle then holds scope and state, with appId
        // added next.
        Bundle bundle = new Bundle();
        //将参数封装
        req.toBundle(bundle);
        bundle.putString("_ydmhapi_sendauth_req_appId", mAppId);
        Logger.i(TAG, "传递到应用商店的appid参数 " + mAppId);
        try
        {
            //固有包名
            String packageName = "nari.mip.console";
            //从配置文件内获取包名
            String configPackage = readData();
            // isEmpty treats null (key absent) and "" (readData failed) alike, so both keep the
            // default package.
            if (!TextUtils.isEmpty(configPackage))
                packageName = configPackage;
            Logger.i(TAG, "packageName= " + packageName);
            //判断应用商店是否安装
            boolean isInstallStore = isAppInstalled(mContext, packageName);
            Logger.i(TAG, "是否安装应用商店= " + isInstallStore);
            if (isInstallStore)
            {

                // If the package has no launch activity this is null. setFlags then throws, and
                // the catch below returns false.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                // NEW_TASK allows starting from a non-Activity context, and NO_HISTORY keeps the
                // store activity off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtras(bundle);
                mContext.startActivity(intent);
                return true;
            }
            else
            {
                Logger.e(TAG, "启动应用商店失败,请安装应用商店");
                return false;
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "启动应用商店失败, exception = " + e.getMessage());
            return false;
        }
    }

    private boolean isAppInstalled(Context context, String pkgName)
    {
        if (pkgName == null || pkgName.isEmpty())
        {
            return false;
        }
        PackageInfo packageInfo = null;

        try
        {
            // An absent package throws NameNotFoundException, which is turned into false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            packageInfo = null;
        }
        if (packageInfo == null)
        {
            return false;
        }
        return true;
    }

    /**
     * 读取配置文件的数据内容
     *
     * @return 返回配置文件的数据内容
     */
    public static String readData()
    {
        //实例化Properties
        Properties props = new Properties();
        InputStream in = null;
        try
        {
            //加载配置文件
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties");
            //读取配置文件
            props.load(in);
            //读取固定名字的值
            String value = props.getProperty("packageName");

            Logger.i(TAG, "读取配置文件的数据内容为：" + value);

            // The value is null when the file lacks a packageName entry.
            return value;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "读取配置文件发生异常", e);
            return "";
        }
        finally
        {
            //关流
            if (null != in)
            {
                // A failure to close does not change the value already returned.
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "读取配置文件发生异常", e);
                }
            }
        }
    }
}
