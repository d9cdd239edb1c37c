package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.Result;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

import java.util.HashMap;
import java.util.Map;

/**
 * The server-side checks of the app (its appId/appKey) and of the player's account.
 */
public class Authorizer {
    private static final String AUTHORIZE_URL = "/sdk/authorize";
    private static final String USER_SYNC_URL = "/sdk/user_sync";

    private static Authorizer sInstance;

    private Context mContext;

    private Authorizer(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Authorizer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Authorizer(context);
        }
        return sInstance;
    }

    /**
     * Sends the app's credentials to the server.
     *
     * @throws RecException when the request fails or the server refuses the app
     */
    public void initAuthorizer() throws RecException {
        Result<?> result;
        try {
            HttpPost post = new HttpPost(Constants.API_HOST + AUTHORIZE_URL);
            HttpUtils.setHeaders(post, null);
            HttpUtils.addParams(mContext, post, new HashMap<String, String>());
            HttpResponse response = HttpUtils.getHttpClient().execute(post);
            result = HttpUtils.fromResponse(response, Result.class, true);
        } catch (Exception e) {
            throw new RecException("authorize request failed: " + e.getMessage());
        }
        if (result == null) {
            throw new RecException("authorize failed: no readable reply");
        }
        if (!result.isSuccess()) {
            throw new RecException("authorize refused: " + result.getResult_code() + " " + result.getMsg());
        }
        LogUtils.i("authorize ok");
    }

    /**
     * Sends the player's account to the server and stores the uid it answers.
     */
    public boolean sync(Context context, User user) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("openId", user.getOpenId());
        params.put("type", user.getType());
        params.put("nick", user.getNick());
        params.put("avatars", user.getAvatars());
        try {
            HttpPost post = new HttpPost(Constants.API_HOST + USER_SYNC_URL);
            HttpUtils.setHeaders(post, null);
            HttpUtils.addParams(context, post, params);
            HttpResponse response = HttpUtils.getHttpClient().execute(post);
            Result<?> result = HttpUtils.fromResponse(response, Result.class, true);
            if (result == null) {
                LogUtils.e("user sync failed: no readable reply");
                return false;
            }
            if (!result.isSuccess()) {
                LogUtils.e("user sync refused: " + result.getResult_code() + " " + result.getMsg());
                return false;
            }
            Object data = result.getResult_data();
            if (data instanceof Map) {
                Object uid = ((Map<?, ?>) data).get("uid");
                if (uid != null) {
                    PreferencesUtils.putString(context, "uid", uid.toString());
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.e("user sync failed. " + LogUtils.getStackTraceString(e));
            return false;
        }
    }

    public void release() {
        synchronized (Authorizer.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
