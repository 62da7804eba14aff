/*
 * Java front end for the native log file: install opens the native side for a set of heads and,
 * only when it returns 0, records them in registerBusinessKeys. The write and forceUploadMMFile
 * paths check their head against that set first and throw for an unrecorded head, so install must
 * succeed before they are used. updateCommonInfo and pauseWrite go straight to native code with no
 * registration check.
 */
package com.mm.mmfile;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MMFileHelper {

    /**
     * Heads accepted by a successful install; every write and force upload checks its head here
     * first. Static and synchronized, so install and write calls on other threads share it safely.
     */
    private static Set<String> registerBusinessKeys = Collections.synchronizedSet(new HashSet<>());


    /**
     * 注册业务
     */
    public static int install(MMFileConfig config, String... heads) {
        int code = MMFile.nativeOpen(config, heads);
        if (code == 0) {
            // A nonzero native code leaves the heads unrecorded, so later writes for them throw
            // even though the code is handed back to the caller.
            registerBusinessKeys.addAll(Arrays.asList(heads));
        }
        return code;
    }


    public static void write(String head, String content) {
        checkBusiness(head);
        // The single head is used both as the target head and as the only element of the heads
        // list.
        MMFile.nativeWrite(head, content, head);
    }

    public static void write(String content, String... heads) {
        // heads[0] chooses the target and must be registered; the whole array, heads[0] included,
        // is still passed on.
        if (heads == null || heads.length == 0 || TextUtils.isEmpty(heads[0])) {
            throw new RuntimeException("业务类型不能为空，请将业务类型名放入heads[0]中");
        } else {
            checkBusiness(heads[0]);
            MMFile.nativeWrite(heads[0], content, heads);
        }
    }


    public static void forceUploadMMFile(String head) {
        checkBusiness(head);
        MMFile.nativeForceUpload(head);
    }

    private static void checkBusiness(String head) {
        if (!registerBusinessKeys.contains(head)) {
            throw new RuntimeException("未注册的业务类型，请先进行注册com.mm.mmfile.MMFileHelper#install");
        }
    }


    /**
     * 更新通用信息
     */
    public static void updateCommonInfo(MMLogInfo commonInfo) {
        if (commonInfo == null) {
            return;
        }
        if (commonInfo.getHeaders() == null) {
            return;
        }
        // The first header becomes the target head; unlike writes, it is not checked against
        // registerBusinessKeys.
        String[] headers = commonInfo.getHeaders().toArray(new String[0]);
        if (headers.length <= 0) {
            return;
        }
        MMFile.nativeUpdateCommonInfo(headers[0], commonInfo.getBody(), headers);
    }

    /**
     * 暂停和恢复写操作
     *
     * @param pauseWrite 为true时暂停写入，为false时恢复写入。
     */
    public static void pauseWrite(boolean pauseWrite) {
        MMFile.nativePauseAllWrite(pauseWrite);
    }

}
