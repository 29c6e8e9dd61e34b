package com.velnovel.android.da.client.common.survey.rest.model.response;

/**
 * Common part of every survey API answer: an HTTP-like status (200 when the call worked) and an
 * optional message.
 */
public class BaseResponse {

    private int status;

    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
