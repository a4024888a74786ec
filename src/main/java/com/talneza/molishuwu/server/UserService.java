/*
 * Fetches a user's profile from the server through MainService and maps the JSON reply into
 * UserInfo. getMyself fetches the current user's profile, adds the locally saved password, and
 * stores it in ApplicationAttrs. getPortrait draws the avatar of whatever user is stored there,
 * using Universal Image Loader. getPortrait draws nothing until some call has stored user info
 * with a portrait.
 */
package com.talneza.molishuwu.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

public class UserService {
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;

    /**
     * A null appUserId sends an empty map, and getMyself uses this to ask for its own profile. Any
     * exception, whether network, session or parse, is printed and turns into a null result.
     */
    public UserInfo get(Context context, String appUserId) {
        UserInfo userInfo = null;
        try {
            Map<String, Object> baseServiceMap = new HashMap();
            if (appUserId != null) {
                baseServiceMap.put("appUserId", appUserId);
            }

            String jsonStr = new MainService().post(context, "/data/rank/getPersonInfoForMoli", baseServiceMap);
            userInfo = new JsonToModel().analyze(jsonStr, UserInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    public void getMyself(Context context) {
        UserInfo userInfo = get(context, null);
        if (userInfo != null) {
            SharedPreferences preferences = context.getSharedPreferences("UserInfo", android.content.Context.MODE_PRIVATE);
            // The password comes from the "UserInfo" preferences, not the reply. checkSession
            // resends it from the stored user info when it logs in again.
            String password = preferences.getString("password", null);
            userInfo.setPassword(password);
            ApplicationAttrs.getInstance().setUserInfo(userInfo);
        }

    }

    public void getPortrait(Context context, ImageView image) {
        ImageOptions options = new ImageOptions();

        // Both fields are reassigned on every call, and the rounded-avatar options are rebuilt
        // each time.
        imageOptions = options.createRoundAvatarOptions();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so its default configuration is set up only on
        // the first call.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        UserInfo userInfo = ApplicationAttrs.getInstance().getUserInfo();
        if (userInfo != null && userInfo.getPortraitUser() != null) {
            // The portrait value is a path appended to the appIpUpload base. With no user or no
            // portrait, the view is left as it is.
            imageLoader.displayImage(context.getString(R.string.appIpUpload) + userInfo.getPortraitUser(), image, imageOptions);
        }
    }
}
