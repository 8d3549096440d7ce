/*
 * Declares static native routines that mask and watermark image files, set up once when the class
 * initializes; two of them return a long status, and ERROR and SUCCESSFUL are defined for
 * comparing it.
 */
package go.watermarker;

import go.Seq;

public abstract class Watermarker {
	static {
		// Touching Seq first makes that class initialize before _init runs.
		Seq.touch();
		_init();
	}

	private Watermarker() {} // uninstantiable

	// Calling this forces the static initializer above to run
	public static void touch() {}

	private static native void _init();

	public static final long ERROR = 1L;

	public static final long SUCCESSFUL = 0L;

	public static native long createPngByMask(String inputImagePath, String pngMaskImagePath, String maskedImagePath);

	/**
	 * Returns void, so callers get no status back.
	 */
	public static native void createPngsByMaskInFolders(String inputMaskImageFolderPath, String inputImageFolderPath, String outputMaskImageFolderPath, String fileExtension);

	public static native long processImage(String inputImagePath, String watermarkPngPath, String outputFolderPath, String outputFileExtension, long compressImageQuality, long pixelValue);

}
