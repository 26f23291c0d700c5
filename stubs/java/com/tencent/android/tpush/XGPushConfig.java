// Stand-in for the Tencent XG push SDK's XGPushConfig: it only keeps the access id and key.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    private static long mAccessId;
    private static String mAccessKey;

    public static void setAccessId(Context context, long accessId) {
        mAccessId = accessId;
    }

    public static void setAccessKey(Context context, String accessKey) {
        mAccessKey = accessKey;
    }
}
