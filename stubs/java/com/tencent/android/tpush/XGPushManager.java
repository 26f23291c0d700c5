// Stand-in for the Tencent XG push SDK's XGPushManager: no push server is reachable here.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XGPushManager {

    private static final int ERR_SERVER_UNREACHABLE = 10004;

    /**
     * Like the SDK, answers later on the main thread: registration always fails, without a token.
     */
    public static void registerPush(Context context, final XGIOperateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFail(null, ERR_SERVER_UNREACHABLE, "push server unreachable");
                }
            }
        });
    }
}
