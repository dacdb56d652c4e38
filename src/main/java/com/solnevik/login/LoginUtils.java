package com.solnevik.login;

import com.solnevik.core.UnityPlayerBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a login result of a channel (2 is Google Play Games) to Unity's "loginGame" on
 * "PottingMobile": Code 200 with the account as "Data", or -1 with the message as "Msg".
 */
public class LoginUtils {
    private static final String LOGIN_GAME = "loginGame";

    public static void getLoginSuccess(JSONObject account, int type) {
        sendLogin(200, type, "Data", account);
    }

    public static void getLoginError(String message, int type) {
        sendLogin(-1, type, "Msg", message);
    }

    private static void sendLogin(int code, int type, String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put("Code", code);
            object.put("Type", type);
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayerBridge.sendMsg("PottingMobile", LOGIN_GAME, object.toString());
    }
}
