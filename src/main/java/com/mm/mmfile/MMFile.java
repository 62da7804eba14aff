/*
 * Declares the native open, write, common-info update, force-upload, close and pause calls used by
 * MMFileHelper, and loads the jnimmfile library when the class is first initialized.
 */
package com.mm.mmfile;

public class MMFile {

    static {
        System.loadLibrary("jnimmfile");
    }

    public static native int nativeOpen(MMFileConfig config, String... heads);

    public static native int nativeWrite(String head, String log, String... heads);

    public static native int nativeUpdateCommonInfo(String head, String body, String... heads);

    public static native int nativeForceUpload(String head);

    public static native int nativeClose(String head);

    public static native void nativePauseAllWrite(boolean isPause);
}
