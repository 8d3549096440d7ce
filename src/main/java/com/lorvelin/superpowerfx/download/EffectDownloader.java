/*
 * Fetches an effect's zip archive over HTTP with Retrofit, streams it to disk on a background
 * thread while reporting progress, unpacks it into the effect's token directory, deletes the zip
 * and reports the outcome to a DownloadCallback. The constructor builds the API, and download()
 * starts one request. cancel() may be called at any point from another thread: it raises a shared
 * flag and drops the callback, so every later step returns without reporting. Storage is checked
 * against twice the reported body size before anything is written.
 */
package com.lorvelin.superpowerfx.download;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import com.lorvelin.superpowerfx.util2.ZipExtractor;
import com.lorvelin.superpowerfx.media.assets.EffectFiles;
import com.lorvelin.superpowerfx.request.Effect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EffectDownloader {

    private Retrofit retrofit;
    private EffectApi api;
    private DownloadCallback callback;
    private Call<ResponseBody> call;
    private Effect effect;
    /**
     * Written by cancel() on the caller's thread and read by the download thread's loop, so it is
     * volatile to make the change visible there without locking.
     */
    private volatile boolean cancelled;
    private int totalSize;
    private ZipExtractor extractor;
    /**
     * The effects server; the system property "effects.baseUrl" points runs and tests elsewhere.
     */
    public static String baseUrl = System.getProperty("effects.baseUrl", "http://effects-cdn.example/effect/android/");

    public EffectDownloader(DownloadCallback callback) {
        this.callback = callback;
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).build();
        api = retrofit.create(EffectApi.class);
    }

    /**
     * Copies the body in 4096-byte chunks, publishing progress before each chunk is written, then
     * closes the streams, extracts the archive and deletes the zip; a cancel or a dropped callback
     * during the loop returns at once, so extraction never starts.
     */
    private void writeToFile(String filename, ResponseBody responseBody) throws IOException {

        int count;
        byte data[] = new byte[4096];
        final long fileLength = responseBody.contentLength();

        InputStream inputStream = new BufferedInputStream(responseBody.byteStream(), 8192);
        File file = new File(filename);
        OutputStream outputStream = new FileOutputStream(file);

        long total = 0;
        int downloadProgress;

        while (!cancelled) {
            // read returns -1 at end of stream, which is the normal way out of the loop.
            if (!((count = inputStream.read(data)) != -1)) break;
            total += count;
            totalSize = (int) fileLength;

            // publishing the progress....
            downloadProgress = (int) ((total * 100) / fileLength);

            DownloadProgress progress = new DownloadProgress();
            progress.setTotal(totalSize);
            progress.setDownloaded((int) (double) total);
            progress.setPercent(downloadProgress);
            // The callback field is copied to a local once, so a concurrent cancel() that nulls
            // the field cannot slip in between the null check and the call.
            DownloadCallback listener = callback;
            if (cancelled || listener == null) return;
            listener.onProgress(progress);
            outputStream.write(data, 0, count);
        }

        // The output is flushed and closed before extraction so the extractor reads a complete
        // file.
        outputStream.flush();
        outputStream.close();
        inputStream.close();

        try {
            // Unpacks into the directory named by the effect token, the same directory the zip was
            // saved in.
            new ZipExtractor(filename, effect.token + "/").extract();
        } catch (Exception e) {
            timber.log.Timber.e(e);
            // The zip is removed on failure as well as on success, so only extracted contents ever
            // stay on disk.
            deleteFile(new File(filename));
            DownloadCallback listener = callback;
            if (cancelled || listener == null) return;
            listener.onError();
            return;
        }
        deleteFile(new File(filename));
        DownloadCallback listener = callback;
        if (cancelled || listener == null) return;
        listener.onDownloaded(effect);
    }


    private void deleteFile(File file) {
        file.delete();
    }

    /**
     * The flag is set before the callback is cleared, so code that copies the callback sees the
     * cancel; the HTTP call is cancelled only if download() has created one.
     */
    public void cancel() {
        cancelled = true;
        callback = null;
        if (call != null){
            call.cancel();
        }
        if (extractor != null) {
            extractor.reset();
        }
    }

    /**
     * Must be called with a non-null callback, since onDownloadStarted fires synchronously before
     * the request is queued. Retrofit delivers onResponse on its callback executor, so the disk
     * work runs on a new thread to keep that callback short.
     */
    public void download(Effect effect) {
        this.effect = effect;
        call = api.downloadEffect(effect.name);
        this.callback.onDownloadStarted();
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    final String path = effect.token + "/" + effect.name + ".zip";
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Requires free space of twice the body size, for example 100 MB
                                // for a 50 MB archive; an unknown length of -1 makes the product
                                // negative, so the check passes.
                                if ((response.body().contentLength() * 2) > EffectFiles.getAvailableStorageBytes()) {
                                    timber.log.Timber.d("Too little free space");
                                    // The body is closed here because nothing will read it, which
                                    // releases the connection.
                                    response.body().close();
                                    DownloadCallback listener = EffectDownloader.this.callback;
                                    if (cancelled || listener == null) return;
                                    listener.onNoSpace();
                                }else {
                                    writeToFile(path, response.body());
                                }
                            } catch (IOException e) {
                                timber.log.Timber.e(e);
                                DownloadCallback listener = EffectDownloader.this.callback;
                                if (cancelled || listener == null) return;
                                listener.onError();
                            }
                        }
                    });
                    thread.start();
                } else {
                    // A non-2xx status reports an error unless cancel() has already run.
                    if (cancelled) return;
                    EffectDownloader.this.callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (cancelled) return;
                EffectDownloader.this.callback.onError();
            }
        };
        this.call.enqueue(callback);
    }

    /**
     * onDownloadStarted runs on the caller's thread; onProgress, onNoSpace, onDownloaded and disk
     * errors run on the download thread, and HTTP failures run on Retrofit's callback thread.
     */
    public interface DownloadCallback {
        void onDownloadStarted();

        void onProgress(DownloadProgress progress);

        void onNoSpace();

        void onDownloaded(Effect effect);

        void onError();
    }

    interface EffectApi {
        @Streaming
        @GET("effects/{effectName}_android.zip")
        Call<ResponseBody> downloadEffect(@Path("effectName") String effectName);
    }
}
