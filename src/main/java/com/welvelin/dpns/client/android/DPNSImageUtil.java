package com.welvelin.dpns.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for handling images in notifications.
 */
public class DPNSImageUtil {

    /**
     * Minimum edge in dp. It is converted to pixels for the device's density before scaling.
     */
    private static final float BIG_PICTURE_IMAGE_SIZE = 450F;

    private DPNSImageUtil() {
    }

    /**
     * Retrieves a {@link Bitmap} from the provided URL, to be used in the big picture notification. The full size bitmaps are scaled down
     * to the closest image size that's:
     * 1) a power-of-2 smaller than the full image, and
     * 2) larger than the minimum required image size for big picture notifications.
     *
     * @param context the context in which the downloaded image should be prepared
     * @param imageUrl the url from which to download the image
     * @return {@link Bitmap} of the image that can be used in big picture notifications, or {@code null} in case of download errors
     */
    public static Bitmap getBigPictureBitmapFromUrl(Context context, String imageUrl) {
        // The whole image is buffered so it can be decoded twice, once for bounds and once for
        // pixels. Only download errors are caught. An undecodable image makes decodeByteArray
        // return null instead.
        try (InputStream is = DPNSIOUtil.getInputStream(imageUrl)) {
            byte[] imgBytes = DPNSIOUtil.getBytesFromStream(is);

            BitmapFactory.Options bitmapOptions = getOptionsForBitmap(context, imgBytes, BIG_PICTURE_IMAGE_SIZE);
            return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, bitmapOptions);
        } catch (IOException e) {
            if (DPNSLog.LOG_ENABLED)
                Log.e("DPNS", "Failed to download and process image for notification", e);
            return null;
        }
    }

    /**
     * Method for getting a Bitmap Options instance to be used in scaling images down to an appropriate
     * size for Rich notifications.
     *
     * @param context                the context in which the image should be scaled down
     * @param imgBytes               bytes of the downloaded image
     * @param minImageSizeForRichPsn the minimum image size, in dp, required by the rich notification for which the image will be scaled
     * @return BitmapFactory.Options object for the bitmap to be decoded
     */
    private static BitmapFactory.Options getOptionsForBitmap(Context context, byte[] imgBytes, float minImageSizeForRichPsn) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass: no pixels are allocated, and only outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);

        // For example, 450 dp at density 2.0 gives 900 px.
        final int minImageSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                minImageSizeForRichPsn,
                context.getResources().getDisplayMetrics()
        );

        int scale = 1;
        // Halves only while both edges stay at or above the minimum. For example, 4000x3000 with a
        // minimum of 900: 2000x1500 passes, 1000x750 fails, so scale is 2. An image below the
        // minimum keeps scale 1.
        while (options.outWidth / scale / 2 >= minImageSize && options.outHeight / scale / 2 >= minImageSize) {
            scale *= 2;
        }

        // A fresh Options, so inJustDecodeBounds is not carried over. With it set, the real decode
        // would return no bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return options;
    }
}
