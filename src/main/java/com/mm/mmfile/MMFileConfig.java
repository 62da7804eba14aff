/*
 * Carries every setting that MMFileHelper.install hands to MMFile.nativeOpen, from identity and
 * directories through size limits to the single-byte markers and the upload callback. Instances
 * are made only through Builder, whose field initializers hold all defaults; the private
 * constructor copies each builder field once. After that, commonInfo is the only field that can
 * change, through updateCommonInfo; every other member is a plain getter.
 */
package com.mm.mmfile;

@SuppressWarnings("unused")
public class MMFileConfig {


    private String appId;
    private String deviceId;
    private String logUploadUrl;
    private int logUploadStrategy;
    private String cacheDir;
    private String logDir;
    private boolean isCrypt;
    private boolean isCompress;
    private String filePrefix;
    private long bufferLength;
    private long logLengthMax;
    private boolean printTipLog2File;
    private byte headWrapperStart;
    private byte headWrapperEnd;
    private byte bodyWrapperStart;
    private byte bodyWrapperEnd;
    private byte magicCryptNoCompressStart;
    private byte magicCryptCompressStart;
    private byte magicNoCryptCompressStart;
    private byte magicNoCryptNoCompressStart;
    private byte magicEnd;
    private MMLogInfo commonInfo;
    private IMMFileUploader uploader;

    /**
     * 300 * 1024 = 307200, computed in int and widened to long; Builder.bufferLength starts from
     * this value.
     */
    private static final long DEFAULT_BUFFER_LENGTH = 300 * 1024;
    /**
     * 1024 * 1024 = 1048576, the starting value of Builder.logLengthMax.
     */
    private static final long DEFAULT_LOG_LENGTH = 1024 * 1024;

    /**
     * Copies each builder field at the moment build() runs, so later setter calls on the same
     * builder do not reach this instance; commonInfo and uploader are object references, so the
     * built config and the builder still point at the same MMLogInfo and uploader objects.
     */
    private MMFileConfig(Builder builder) {
        this.appId = builder.appId;
        this.deviceId = builder.deviceId;
        this.logUploadUrl = builder.logUploadUrl;
        this.logUploadStrategy = builder.logUploadStrategy;
        this.cacheDir = builder.cacheDir;
        this.logDir = builder.logDir;
        this.isCrypt = builder.isCrypt;
        this.isCompress = builder.isCompress;
        this.filePrefix = builder.filePrefix;
        this.bufferLength = builder.bufferLength;
        this.logLengthMax = builder.logLengthMax;
        this.printTipLog2File = builder.printTipLog2File;
        this.headWrapperStart = builder.headWrapperStart;
        this.headWrapperEnd = builder.headWrapperEnd;
        this.bodyWrapperStart = builder.bodyWrapperStart;
        this.bodyWrapperEnd = builder.bodyWrapperEnd;
        this.magicCryptNoCompressStart = builder.magicCryptNoCompressStart;
        this.magicCryptCompressStart = builder.magicCryptCompressStart;
        this.magicNoCryptCompressStart = builder.magicNoCryptCompressStart;
        this.magicNoCryptNoCompressStart = builder.magicNoCryptNoCompressStart;
        this.magicEnd = builder.magicEnd;
        this.commonInfo = builder.commonInfo;
        this.uploader = builder.uploader;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLogUploadUrl() {
        return logUploadUrl;
    }

    public int getLogUploadStrategy() {
        return logUploadStrategy;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getLogDir() {
        return logDir;
    }

    public boolean isCrypt() {
        return isCrypt;
    }

    public boolean isCompress() {
        return isCompress;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public long getBufferLength() {
        return bufferLength;
    }

    public long getLogLengthMax() {
        return logLengthMax;
    }

    public boolean isPrintTipLog2File() {
        return printTipLog2File;
    }

    public byte getHeadWrapperStart() {
        return headWrapperStart;
    }

    public byte getHeadWrapperEnd() {
        return headWrapperEnd;
    }

    public byte getBodyWrapperStart() {
        return bodyWrapperStart;
    }

    public byte getBodyWrapperEnd() {
        return bodyWrapperEnd;
    }

    public byte getMagicCryptNoCompressStart() {
        return magicCryptNoCompressStart;
    }

    public byte getMagicCryptCompressStart() {
        return magicCryptCompressStart;
    }

    public byte getMagicNoCryptCompressStart() {
        return magicNoCryptCompressStart;
    }

    public byte getMagicNoCryptNoCompressStart() {
        return magicNoCryptNoCompressStart;
    }

    public byte getMagicEnd() {
        return magicEnd;
    }

    public MMLogInfo getCommonInfo() {
        return commonInfo;
    }

    /**
     * Only reassigns the reference, with no null check. MMFileHelper.updateCommonInfo takes its
     * own argument and never reads this field, so calling this alone does not reach
     * MMFile.nativeUpdateCommonInfo.
     */
    public void updateCommonInfo(MMLogInfo commonLogInfo) {
        commonInfo = commonLogInfo;
    }

    /**
     * Null unless Builder.uploader was given a value.
     */
    public IMMFileUploader getUploader() {
        return uploader;
    }

    /**
     * Fluent builder: each setter stores its value unchecked and returns this, so calls chain and
     * a later call for the same field overwrites an earlier one. Fields left unset keep the
     * initializer shown here; strings, commonInfo and uploader default to null, and
     * logUploadStrategy, isCrypt and printTipLog2File default to 0 or false.
     */
    public static final class Builder {
        private String appId;
        private String deviceId;
        private String logUploadUrl;
        private int logUploadStrategy;
        private String cacheDir;
        private String logDir;
        private boolean isCrypt;
        /**
         * Unlike isCrypt, compression is on unless isCompress(false) is called.
         */
        private boolean isCompress = true;
        private String filePrefix;
        private long bufferLength = DEFAULT_BUFFER_LENGTH;
        private long logLengthMax = DEFAULT_LOG_LENGTH;
        private boolean printTipLog2File;
        /**
         * Default wrapper bytes are 1, 4, 2 and 3 for head start, head end, body start and body
         * end, so no two of them are equal.
         */
        private byte headWrapperStart = 1;
        private byte headWrapperEnd = 4;
        private byte bodyWrapperStart = 2;
        private byte bodyWrapperEnd = 3;
        /**
         * The four magic start bytes default to 0x12, 0x13, 0x14 and 0x04, all different from one
         * another, and magicEnd defaults to 0.
         */
        private byte magicCryptNoCompressStart = 0x12;
        private byte magicCryptCompressStart = 0x13;
        private byte magicNoCryptCompressStart = 0x14;
        private byte magicNoCryptNoCompressStart = 0x04;
        private byte magicEnd = 0;
        private MMLogInfo commonInfo;
        private IMMFileUploader uploader = null;

        public Builder() {
        }

        public Builder appId(String val) {
            appId = val;
            return this;
        }

        public Builder deviceId(String val) {
            deviceId = val;
            return this;
        }

        public Builder logUploadUrl(String val) {
            logUploadUrl = val;
            return this;
        }

        public Builder logUploadStrategy(int val) {
            logUploadStrategy = val;
            return this;
        }

        public Builder cacheDir(String val) {
            cacheDir = val;
            return this;
        }

        public Builder logDir(String val) {
            logDir = val;
            return this;
        }

        public Builder isCrypt(boolean val) {
            isCrypt = val;
            return this;
        }

        public Builder isCompress(boolean val) {
            isCompress = val;
            return this;
        }

        public Builder filePrefix(String val) {
            filePrefix = val;
            return this;
        }

        /**
         * Any long is accepted, including zero or a negative value; without this call the length
         * stays 307200.
         */
        public Builder bufferLength(long val) {
            bufferLength = val;
            return this;
        }

        /**
         * Accepted unchecked like bufferLength; the default is 1048576.
         */
        public Builder logLengthMax(long val) {
            logLengthMax = val;
            return this;
        }

        public Builder printTipLog2File(boolean val) {
            printTipLog2File = val;
            return this;
        }

        public Builder headWrapperStart(byte val) {
            headWrapperStart = val;
            return this;
        }

        public Builder headWrapperEnd(byte val) {
            headWrapperEnd = val;
            return this;
        }

        public Builder bodyWrapperStart(byte val) {
            bodyWrapperStart = val;
            return this;
        }

        public Builder bodyWrapperEnd(byte val) {
            bodyWrapperEnd = val;
            return this;
        }

        public Builder magicCryptNoCompressStart(byte val) {
            magicCryptNoCompressStart = val;
            return this;
        }

        public Builder magicCryptCompressStart(byte val) {
            magicCryptCompressStart = val;
            return this;
        }

        public Builder magicNoCryptCompressStart(byte val) {
            magicNoCryptCompressStart = val;
            return this;
        }

        public Builder magicNoCryptNoCompressStart(byte val) {
            magicNoCryptNoCompressStart = val;
            return this;
        }

        public Builder magicEnd(byte val) {
            magicEnd = val;
            return this;
        }

        public Builder uploader(IMMFileUploader val) {
            uploader = val;
            return this;
        }

        public Builder commonInfo(MMLogInfo val) {
            commonInfo = val;
            return this;
        }

        /**
         * Builds a fresh config on each call, so one builder can produce several configs; configs
         * built from the same builder share its commonInfo and uploader objects.
         */
        public MMFileConfig build() {
            return new MMFileConfig(this);
        }
    }
}
