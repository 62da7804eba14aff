/*
 * Pairs a header list with a body string, kept exactly as passed in: no copy and no null check, so
 * later edits to the list show through.
 */
package com.mm.mmfile;

import java.util.List;

/**
 * 一条日志：headers 是业务头，body 是内容。
 */
public class MMLogInfo {

    private List<String> headers;
    private String body;

    public MMLogInfo(List<String> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
