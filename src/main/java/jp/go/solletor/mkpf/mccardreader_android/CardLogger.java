/*
 * Filters Android log calls, all under the tag MCCardReader, through one shared static level that
 * setLevel changes for every caller; a message is written only when the level's number is at most
 * ERROR's or DEBUG's, and empty error messages are dropped.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import android.util.Log;

public abstract class CardLogger {

    public static LogLevel level = LogLevel.ERROR;

    public static void setLevel(LogLevel level) {
        CardLogger.level = level;
    }

    public static void logError(String msg) {
        if (level.getInt() <= LogLevel.ERROR.getInt() && !"".equals(msg)) {
            Log.e("MCCardReader", msg);
        }
    }

    public static void logDebug(String msg) {
        if (level.getInt() <= LogLevel.DEBUG.getInt()) {
            Log.d("MCCardReader", msg);
        }
    }

}
