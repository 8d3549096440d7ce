package com.lorvelin.superpowerfx.export;

import android.content.Context;

/**
 * Contract a pipeline stage uses to report progress and hand control back.
 */
public interface ProcessingHost {

    void onProgress(long progress);

    Context getContext();

    void cancel();

    long getEstimatedSize();

    void start();

    void resume();
}
