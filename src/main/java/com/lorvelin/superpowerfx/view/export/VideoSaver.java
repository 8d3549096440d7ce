/*
 * Copies a finished video into the device's shared video collection through MediaStore on a new
 * worker thread. A row is inserted first, and its URI gives an output stream that the file is
 * copied into. After a successful copy, the rating prompt and a confirmation dialog are posted to
 * the UI thread. On any failure, the inserted row is removed.
 */
package com.lorvelin.superpowerfx.view.export;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.lorvelin.superpowerfx.util2.WindowUtil;
import com.lorvelin.superpowerfx.view.processing_and_final_video.VideoProcessingActivity;
import com.kujo.superpower.R;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoSaver {
	public static void saveToGallery(VideoProcessingActivity activity, File inputFile) {

		ContentResolver resolver = activity.getContentResolver();

		// The insert and file copy are blocking I/O, so they run off the caller's thread.
		Runnable r = () -> {
			Uri videoUri = null;
			try {
				ContentValues videoValues = createVideoValues();
				videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
				// try-with-resources closes both streams whether the copy completes or throws.
				try (OutputStream outputStream = resolver.openOutputStream(videoUri);
					 InputStream inputStream = new FileInputStream(inputFile)) {
					IOUtils.copy(inputStream, outputStream);
					// Both UI steps are reached only after IOUtils.copy returns, so they never run
					// for a failed copy.
					activity.runOnUiThread(activity::maybeShowRatingPrompt);
					showSavedDialog(activity);
				}
			}
			catch (Exception e)
			{
				// videoUri stays null if the failure came before or during the insert, leaving
				// nothing to delete.
				if (videoUri != null)
				{
					// Don't leave an orphan entry in the MediaStore
					resolver.delete(videoUri, null, null);
				}
			}
		};
		new Thread(r).start();
	}

	@NonNull
	private static ContentValues createVideoValues() {
		ContentValues videoValues = new ContentValues();
		videoValues.put(MediaStore.Video.Media.TITLE, "SuperPowerFx");
		videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, "SuperPowerFx");
		videoValues.put(MediaStore.Video.Media.DESCRIPTION, "");
		videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		// DATE_ADDED is in seconds, so milliseconds are integer-divided by 1000; 5,500 ms becomes
		// 5.
		videoValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
		// DATE_TAKEN, in milliseconds, is added only on Android 10 (Q) and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			videoValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
		}
		return videoValues;
	}

	private static void showSavedDialog(Activity activity) {
		// Called from the worker thread, so the dialog is built and shown on the UI thread.
		// Because it is not cancelable, only the OK button closes it.
		activity.runOnUiThread(()-> {
			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.video_saved_header)
					.setMessage(R.string.video_saved_message)
					.setPositiveButton(R.string.ok, (d, id)->d.dismiss())
					.setCancelable(false)
					.create();
			WindowUtil.showFullscreenDialog(dialog, activity);
		});
	}
}
