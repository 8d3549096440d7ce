/*
 * Holds one snapshot of a download: bytes received so far, the expected total and a whole-number
 * percentage, filled fresh for each chunk read.
 */
package com.lorvelin.superpowerfx.download;

public class DownloadProgress {
    private int percent;
    private int total;
    private int downloaded;

    public int getDownloaded() {
        return downloaded;
    }

    public int getTotal() {
        return total;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
