package com.lorvelin.superpowerfx.download;

import d.c0;

import g.d_2;
import g.l;
import g.m;
import g.p.f_2;
import g.p.s;
import g.p.w;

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

    private m retrofit;
    private EffectApi api;
    private DownloadCallback callback;
    private g.b_2<c0> call;
    private Effect effect;
    private boolean cancelled;
    private int totalSize;
    private ZipExtractor extractor;

    public EffectDownloader(DownloadCallback callback) {
        this.callback = callback;
        retrofit = new m.b_2().a("http://effects-cdn.example/effect/android/").c();
        api = retrofit.d(EffectApi.class);
    }

    private void writeToFile(String filename, c0 responseBody) throws IOException {

        int count;
        byte data[] = new byte[4096];
        final long fileLength = responseBody.f();

        InputStream inputStream = new BufferedInputStream(responseBody.c(), 8192);
        File file = new File(filename);
        OutputStream outputStream = new FileOutputStream(file);

        long total = 0;
        int downloadProgress;

        while (!cancelled) {
            if (!((count = inputStream.read(data)) != -1)) break;
            total += count;
            totalSize = (int) fileLength;

            // publishing the progress....
            downloadProgress = (int) ((total * 100) / fileLength);

            DownloadProgress progress = new DownloadProgress();
            progress.setTotal(totalSize);
            progress.setDownloaded((int) (double) total);
            progress.setPercent(downloadProgress);
            if (cancelled) return;
            callback.onProgress(progress);
            outputStream.write(data, 0, count);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();

        try {
            new ZipExtractor(filename, effect.token + "/").extract();
        } catch (Exception e) {
            h.a.a_2.c(e);
            if (cancelled) return;
            callback.onError();
        }
        deleteFile(new File(filename));
        if (cancelled) return;
        callback.onDownloaded(effect);
    }


    private void deleteFile(File file) {
        file.delete();
    }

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

    public void download(Effect effect) {
        this.effect = effect;
        call = api.downloadEffect(effect.name);
        g.d_2<c0> callback = new d_2<c0>() {
            @Override
            public void a(g.b_2<c0> call, final l<c0> response) {
                if (response.c()) {
                    final String path = effect.token + "/" + effect.name + ".zip";
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((response.a().f() * 2) > EffectFiles.getAvailableStorageBytes()) {
                                    h.a.a_2.a("Too little free space");
                                    EffectDownloader.this.callback.onNoSpace();
                                }else {
                                    writeToFile(path, response.a());
                                }
                            } catch (IOException e) {
                                h.a.a_2.c(e);
                                if (cancelled) return;
                                EffectDownloader.this.callback.onError();
                            }
                        }
                    });
                    thread.start();
                } else {
                    if (cancelled) return;
                    EffectDownloader.this.callback.onError();
                }
            }

            @Override
            public void b(g.b_2<c0> call, Throwable t) {
                t.printStackTrace();
                if (cancelled) return;
                EffectDownloader.this.callback.onError();
            }
        };
        this.call.G(callback);
    }

    public interface DownloadCallback {
        void onProgress(DownloadProgress progress);

        void onNoSpace();

        void onDownloaded(Effect effect);

        void onError();
    }

    interface EffectApi {
        @w
        @f_2("effects/{effectName}_android.zip")
        g.b_2<c0> downloadEffect(@s("effectName") String effectName);
    }
}
