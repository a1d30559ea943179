package core;

import android.os.Handler;

/** The server's answer to a queued request: status 0 is success; the handler of the screen that sent it. */
public class ResultMessage {
    public final int status;
    private final String errorText;
    private final Handler handler;

    public ResultMessage(int status, String errorText, Handler handler) {
        this.status = status;
        this.errorText = errorText;
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getErrorText() {
        return errorText == null ? "" : errorText;
    }
}
