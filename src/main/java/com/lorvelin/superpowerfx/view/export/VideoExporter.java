/*
 * Runs one background processing job that turns an input video into the app's result file and
 * reports its state through two flags. The constructor fixes the output path and reads the input's
 * duration once. start() builds a new BackgroundVideoProcessor each time and wraps the caller's
 * callback so the flags are updated before events are forwarded. Whether effects are enabled for
 * the input decides both what the processor is told and which file getOutputFile returns.
 */
package com.lorvelin.superpowerfx.view.export;

import android.app.Activity;

import com.lorvelin.superpowerfx.export.MediaDurations;
import com.lorvelin.superpowerfx.export.paths.settings.ResultFilePaths;
import com.lorvelin.superpowerfx.export.processing.BackgroundVideoProcessor;
import com.lorvelin.superpowerfx.export.processing.VideoProcessor;
import com.lorvelin.superpowerfx.util.EffectManager;

import timber.log.Timber;

import java.io.File;

public class VideoExporter {
	private VideoProcessor transcoder;
	private boolean finished = false;
	private boolean running = false;
	/**
	 * Measured once from the input path in the constructor and returned unchanged by getDuration.
	 */
	private long durationMs = 0;
	private Activity activity;
	private VideoProcessor.Callback callback;
	private File inputFile;
	private File outputFile;
	private long lastProgress = 0;

	public VideoExporter(Activity activity, File inputFile,
						 VideoProcessor.Callback callback) {
		this.activity = activity;
		this.inputFile = inputFile;
		this.callback = callback;

		outputFile = new File(ResultFilePaths.appVideoPath(activity.getApplicationContext()));

		durationMs = MediaDurations.getMediaDuration(inputFile.getAbsolutePath());
	}

	public void start() {
		// onFinished, onError and cancel clear this flag.
		running = true;

		// A new processor replaces any earlier one on every call, so cancel() acts only on the
		// most recent run.
		transcoder = new BackgroundVideoProcessor(activity.getApplicationContext(),
				inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), EffectManager.isEnabledFor(inputFile.getAbsolutePath()), new VideoProcessor.Callback() {
			@Override
			public void onError(String error) {
				// A failed run is over but not finished, so it can be started again.
				running = false;
				Timber.d(error);
				callback.onError(error);
			}

			@Override
			public void onBegin() {
				callback.onBegin();
			}

			@Override
			public void onProgress(long time) {
				callback.onProgress(time);
			}

			@Override
			public void onFinished() {
				// The flags change before the caller is notified, so the caller's onFinished sees
				// isFinished() true and isRunning() false.
				running = false;
				finished = true;
				callback.onFinished();

			}
		});
		lastProgress = 0;
		transcoder.start();

	}



	public File getOutputFile() {
		// When effects are disabled for the input, the untouched input file is the result. This
		// mirrors the flag passed to the processor in start().
		return EffectManager.isEnabledFor(inputFile.getAbsolutePath()) ? outputFile : inputFile;
	}

	public long getDuration() {
		return durationMs;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isRunning() {
		return running;
	}

	public void cancel() {
		// Both flags are cleared before stopping the processor. Any exception from cancel is
		// logged and not passed on.
		finished = false;
		running = false;

		try {
			transcoder.cancel();

		} catch (Exception e) {
			Timber.e(e);
		}

	}


}
