/*
 * Runs the logging helper end to end from the command line, where the first argument is a folder
 * and the rest are log lines. It builds a config whose cache and log directories sit under that
 * folder, installs it for the heads "app" and "net", writes each middle argument under "app" and
 * the last one under both heads, then swaps the common info. It shows a write being dropped while
 * paused, and finally forces an upload that copies finished log files into the uploaded subfolder.
 */
package com.mm.mmfile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's part, run by README's example command: FOLDER LINE... The uploader copies each file
 * into FOLDER/uploaded, a stand-in for the app's upload to its server.
 */
public class MMFileExample {

    public static void main(String[] args) throws Exception {
        File uploaded = new File(args[0], "uploaded");
        uploaded.mkdirs();
        MMFileConfig config = new MMFileConfig.Builder()
                .cacheDir(args[0] + "/cache")
                .logDir(args[0] + "/log")
                .appId("example")
                .deviceId("device1")
                .filePrefix("example")
                .commonInfo(new MMLogInfo(Arrays.asList("app", "common"), "version=1"))
                .uploader(path -> {
                    try {
                        File copy = new File(uploaded, new File(path).getName());
                        // Without a copy option, Files.copy throws if a file of that name is
                        // already in uploaded, so a repeated name makes the uploader answer false.
                        Files.copy(new File(path).toPath(), copy.toPath());
                        System.out.println("uploaded " + copy + " (" + copy.length() + " bytes)");
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .build();
        // The tests show install returning 0 on success and -1 for a rejected config or an empty
        // head list.
        System.out.println("install: " + MMFileHelper.install(config, "app", "net"));
        // Index 0 is the folder and the last argument is written below, so with "dir a b c" only a
        // and b go to "app" here.
        for (int i = 1; i < args.length - 1; i++) {
            MMFileHelper.write("app", args[i]);
        }
        // With more than two arguments the first is the body and the rest are heads, so the last
        // line is logged once under both "app" and "net".
        MMFileHelper.write(args[args.length - 1], "app", "net");
        MMFileHelper.updateCommonInfo(new MMLogInfo(Arrays.asList("app", "common"), "version=2"));
        MMFileHelper.pauseWrite(true);
        MMFileHelper.write("app", "dropped while paused");
        MMFileHelper.pauseWrite(false);
        MMFileHelper.forceUploadMMFile("app");
    }
}
