/*
 * Orders the log levels; a message is logged only when the configured value is at or below its
 * level.
 */
package jp.go.solletor.mkpf.mccardreader_android;

public enum LogLevel {
    DEBUG(10),
    INFO(20),
    WARN(30),
    ERROR(40),
    OFF(100);

    public final int value;

    LogLevel(int i) {
        this.value = i;
    }

    public int getInt() {
        return this.value;
    }
}
