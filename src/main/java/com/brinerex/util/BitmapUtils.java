/*
 * Turns picked or stored pictures into contact photos. loadBitmap reads an image URI at a reduced
 * sample size, crops its center to a square and scales it to 720 by 720. displayBitmap draws any
 * bitmap into an ImageView as a centered circle made by toCircularBitmap.
 */
package com.brinerex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Side in pixels of a picked contact photo, the contacts provider's default display photo size.
     */
    private static final int PHOTO_SIZE = 720;

    /**
     * The largest centered circle of the bitmap, on a transparent square.
     */
    public static Bitmap toCircularBitmap(Bitmap bitmap) {
        // For an 800×600 bitmap the circle is 600 across, and the shader is shifted 100 pixels
        // left so the middle 600 columns fall under it.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Pixels outside the circle stay transparent, because a newly created ARGB_8888 bitmap
        // starts cleared.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * Decodes the picked image, crops its center to a square and scales it to PHOTO_SIZE. Returns
     * null when the image cannot be read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) {
        if (uri == null)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // Decodes at a power of two that still leaves the short side at least PHOTO_SIZE.
        options.inSampleSize = 1;
        // For a 4000×3000 image: 3000/2 = 1500 ≥ 720 gives 2, 3000/4 = 750 gives 4, and 3000/8 =
        // 375 stops the loop, so the image decodes at 1000×750. If the bounds pass failed, both
        // sizes are -1 and the sample size stays 1.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PHOTO_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The stream is opened again, because the bounds pass used up the first one.
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null)
            return null;

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Crops the middle square: a 1000×750 bitmap keeps columns 125 to 874.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        // Scales up as well as down, so a smaller image is enlarged to 720.
        return Bitmap.createScaledBitmap(square, PHOTO_SIZE, PHOTO_SIZE, true);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            // A null stream gives null, just like a decode failure.
            return stream == null ? null : BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            // An unreadable URI counts as no image; a missing file raises FileNotFoundException,
            // which is an IOException.
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Shows the bitmap as a circle, like the contact thumbnails; a null bitmap leaves the view as
     * it is.
     */
    public static void displayBitmap(ImageView view, Bitmap bitmap) {
        if (bitmap != null) {
            view.setImageBitmap(toCircularBitmap(bitmap));
        }
    }
}
