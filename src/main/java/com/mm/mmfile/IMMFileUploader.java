package com.mm.mmfile;

/**
 * 日志文件上传接口回调，主要用于上传文件，
 * true 表示文件上传成功， false 表示上传失败。
 */

public interface IMMFileUploader {
    /**
     * Returns true only when the file at path was uploaded; false reports a failed upload.
     */
    boolean upload(String path);
}
