/*
 * Registration screen built on WebAppUrlActivity whose only added logic is the response listener.
 * The listener parses the server's JSON reply and checks, in order, error_code, error_text, the
 * data object and its email. A reply that passes is stored as an account, and the screen closes
 * with RESULT_OK. Any failed check or exception makes the listener return false, leaving the
 * response unhandled and the screen open.
 */
package ru.talvovan.app_288000025840;

import android.content.Intent;

import app.element.AppUrlController;

import util.StringUtils;

import app.animation.JsonUtils;
import app.animation.Logger;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity
{

    //############################################################################################################################

    @Override
    public AppUrlController.ResponseListener createResponseListener()
    {
        return new AppUrlController.ResponseListener() {
            @Override
            public boolean onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    // A missing error_code reads as -1 and rejects the reply; any value of 0 or
                    // more passes this check.
                    int errorCode = JsonUtils.getInt(jo, "error_code", -1);
                    if (errorCode < 0) {
                        Logger.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }
                    String errorText = JsonUtils.getString(jo, "error_text", "");
                    // A non-empty error_text rejects the reply even when error_code passed.
                    if (errorText.length() > 0) {
                        Logger.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }
                    // A reply without a data object is rejected.
                    JSONObject data = JsonUtils.getObject(jo, "data", null);
                    if (data == null) {
                        Logger.warn("WRUA", String.format("no data webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }
                    String email = JsonUtils.getString(data, "email", "");
                    String pwd = JsonUtils.getString(data, "pwd", "");
                    // The email is required but the password is optional: an empty pwd takes the
                    // branch below.
                    if (email.length() == 0) {
                        Logger.warn("WRUA", String.format("no email webReg.response = \"%s\"", StringUtils.orDefault(response, "(null)")));
                        return false;
                    }
                    if (pwd.length() == 0) {
                        trace("webReg.storeEmailAndExit");
                        email = StringUtils.normalize(email);
                        // The same store call as the password branch below, but with an empty
                        // password.
                        storeAccount(true, email, "", 0, "", "");
                        Logger.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", email));
                        Intent intent = new Intent();
                        // An empty result intent; the caller only learns that registration
                        // succeeded.
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                    trace("webReg.storeLoginPasswordAndExit");
                    email = StringUtils.normalize(email);
                    // Both values are normalized before storing; the log line below records only
                    // the password's length, never the password.
                    pwd = StringUtils.normalize(pwd);
                    storeAccount(true, email, pwd, 0, "", "");
                    Logger.info(
                        "WRUA",
                        String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", email, pwd.length()));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                } catch (Exception exc) {
                    // A malformed JSON body or any other failure is logged and reported as
                    // unhandled.
                    Logger.logException(exc);
                    Logger.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", StringUtils.orDefault(response, "(null)")), exc);
                    return false;
                }
            }
        };
    }

    //############################################################################################################################

    @Override
    public boolean isCloseable()
    {
        // Always true, so this screen may be closed.
        return true;
    }

    //############################################################################################################################

    @Override
    public String describe()
    {
        // Puts the class name in front of the parent's description.
        return String.format("WebRegisterUserActivity>%s", super.describe());
    }
}
