package common;

/** A result code with its value (update: versionCode and URL; font fetch: status and entries). */
public final class UpdateInfo {
    public final int code;
    public final Object value;

    public UpdateInfo(int code, Object value) {
        this.code = code;
        this.value = value;
    }
}
