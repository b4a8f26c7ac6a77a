/*
 * Takes one screenshot through MediaProjection. onCreate requests the system capture dialog, and a
 * grant creates a projection. After a short delay, a virtual display mirrors the screen into an
 * ImageReader. The first image that arrives is copied into a bitmap, the projection is torn down,
 * and the cropped bitmap is written as a PNG. Each exit path, including a refusal or an old
 * platform, ends in done(), which starts LorneRexService with its start action and finishes.
 */
package com.lornerex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lornerex.service.LorneRexService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Translucent, without layout. Asks for screen capture, captures one frame, saves it as a PNG
 * under Pictures, then starts the service again, which brings the icon back, and closes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenShotActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    /** Lets the capture dialog fade out, so it is not in the picture. */
    private static final long CAPTURE_DELAY_MS = 500;

    private MediaProjectionManager projectionManager;
    /**
     * Set once the user grants capture. stopCapture releases it together with the display and the
     * reader.
     */
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen capture exists only from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            done();
            return;
        }
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // After a configuration change the dialog is already showing, so it is not requested
        // twice.
        if (savedInstanceState == null) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A refusal or missing data still restarts the service, so the icon comes back.
        if (resultCode != RESULT_OK || data == null) {
            done();
            return;
        }
        projection = projectionManager.getMediaProjection(resultCode, data);
        // The delay runs on the main thread, as does the image callback in capture().
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, CAPTURE_DELAY_MS);
    }

    /** Mirrors the screen into an ImageReader and saves the first frame that arrives. */
    private void capture() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the picture covers the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // maxImages of 2 lets a new frame queue while one is held, and acquireLatestImage skips to
        // the newest one.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                // Null when no new frame is ready. The listener then waits for its next call.
                if (image == null) {
                    return;
                }
                // Rows may be padded beyond the width: copy the padded rows, then crop.
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                int pixelStride = plane.getPixelStride();
                // Bytes at the end of each row beyond the visible pixels. With width 1080, pixel
                // stride 4 and row stride 4352, the padding is 4352 - 4320 = 32 bytes, so the
                // padded bitmap is 1080 + 8 = 1088 pixels wide.
                int rowPadding = plane.getRowStride() - pixelStride * width;
                Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                // The bitmap's rows match the buffer's rows of rowStride bytes, so the copy needs
                // no per-row offset.
                padded.copyPixelsFromBuffer(buffer);
                // The image is released once copied. stopCapture then ends the mirroring, so no
                // further frames reach this listener.
                image.close();
                stopCapture();

                // Crops the padding columns off, back to the screen's width and height.
                Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
                try {
                    saveBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                done();
            }
        }, new Handler(Looper.getMainLooper()));
        virtualDisplay = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    private void stopCapture() {
        // The listener is cleared first, so the teardown delivers no more images.
        imageReader.setOnImageAvailableListener(null, null);
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        projection.stop();
        imageReader.close();
    }

    /** Saves the bitmap as Pictures/Screenshot_&lt;date&gt;.png and returns the file. */
    public static File saveBitmap(Bitmap bitmap) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates Pictures if it is missing, and fails only when it is neither a directory nor
        // creatable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The name has one-second resolution, so two shots in the same second share a name and the
        // second replaces the first.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // A false result from compress becomes an IOException, and the finally block closes
            // the stream either way.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            out.close();
        }
        return file;
    }

    /** Starts the service again, which shows the icon, and closes. */
    private void done() {
        Intent startIntent = new Intent(ScreenShotActivity.this, LorneRexService.class);
        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        // Same start action as the other screens that hand control back to the service.
        startService(startIntent);
        finish();
    }
}
