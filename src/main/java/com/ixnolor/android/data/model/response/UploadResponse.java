package com.ixnolor.android.data.model.response;

/**
 * The server's answer to an attachment upload, or, while the file is being sent, the upload
 * progress in percent (then with no data).
 */
public class UploadResponse {

    private boolean success;
    private Object data;
    private int progress;

    public UploadResponse() {
    }

    public UploadResponse(int progress) {
        this.progress = progress;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public int getProgress() {
        return progress;
    }
}
