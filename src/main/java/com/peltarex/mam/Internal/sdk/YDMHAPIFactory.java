package com.peltarex.mam.Internal.sdk;

import android.content.Context;

/**
 * 对外提供 YDMHApiImpl 的初始化工厂
 *
 */

public class YDMHAPIFactory {
    private static final String TAG = "YDMHAPIFactory";

    private YDMHAPIFactory() {
    }

    private static YDMHAPIFactory factory = null;

    /**
     * 创建 YDMHApiImpl 工厂
     *
     * @param context 应用上下文
     * @param appId   APPID
     * @return 返回 IYDMHAPI 对象
     */
    public static IYDMHAPI createYDMHAPI(Context context, String appId) {
        if (null == context) {
            Logger.i(TAG, "context 为空");
            return null;
        }
        Logger.i(TAG, "创建IYDMHAPI来源" + context.getClass().getSimpleName());
        if (factory == null) {
            Logger.i(TAG, "新建YDMHAPIFactory对象");
            factory = new YDMHAPIFactory();
        }
        return new YDMHApiImpl(context, appId);
    }
}
