// Stand-in for the Android Image Cropper library's CropImageView: a plain ImageView, for running the app and tests without the library.
// It holds one bitmap (setImageUriAsync or setImageBitmap), turns it with rotateImage, and
// getCroppedImage(w, h) cuts it, centred, to the w:h aspect ratio and scales it down to fit w x h.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * The scale types the app names as CropImageView.ScaleType.X. This view is an ImageView, so
     * they are ImageView's own scale types (Kotlin does not find ImageView.ScaleType under this name).
     */
    public static final class ScaleType {
        public static final ImageView.ScaleType FIT_CENTER = ImageView.ScaleType.FIT_CENTER;

        private ScaleType() {
        }
    }

    private Bitmap bitmap;
    private int loadGeneration;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** Decodes the image in the background, then shows it (on the main thread). */
    public void setImageUriAsync(final Uri uri) {
        final int generation = ++loadGeneration;
        final Context context = getContext();
        Thread loader = new Thread(() -> {
            final Bitmap decoded = decode(context, uri);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (generation == loadGeneration && decoded != null) {
                    setImageBitmap(decoded);
                }
            });
        }, "CropImageViewLoader");
        loader.setDaemon(true);
        loader.start();
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= MAX_DECODE_SIZE || bounds.outHeight / (sample * 2) >= MAX_DECODE_SIZE) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("CropImageView", "Could not load " + uri, e);
            return null;
        }
    }

    /** Turns the held image by degrees (positive: clockwise). */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The held image cut, centred, to reqWidth:reqHeight and scaled down to fit inside it; null without an image. */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (reqWidth > 0 && reqHeight > 0) {
            if ((long) width * reqHeight > (long) height * reqWidth) {
                cropWidth = Math.max(1, (int) ((long) height * reqWidth / reqHeight));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * reqHeight / reqWidth));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (reqWidth > 0 && reqHeight > 0 && (cropWidth > reqWidth || cropHeight > reqHeight)) {
            float scale = Math.min((float) reqWidth / cropWidth, (float) reqHeight / cropHeight);
            int w = Math.max(1, Math.round(cropWidth * scale));
            int h = Math.max(1, Math.round(cropHeight * scale));
            cropped = Bitmap.createScaledBitmap(cropped, w, h, true);
        }
        return cropped;
    }
}
