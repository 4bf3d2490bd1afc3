/*
 * Loads images into ImageViews through Glide, using the Context stored by init. Variants cover
 * GIFs, placeholders, fixed sizes, forced reloads, and circle or rounded-corner crops. The crops
 * are the inner BitmapTransformation classes, which paint the source through a BitmapShader onto a
 * bitmap from Glide's pool. getSmall, getLocal and getBitmap return Bitmaps directly; getSmall
 * decodes a file scaled down toward 480x800 and turns it upright by its EXIF orientation.
 */
package top.norbetia.ptdx.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Description : 图片显示
 */
public class ImageHelp {

    private static volatile ImageHelp instance = null;

    /**
     * Corner radius in pixels for the two-argument displayRadius forms.
     */
    private static final int RADIUS = 10;

    /**
     * Set by init and used by every Glide call, so init must come before any display method.
     */
    private Context context;

    public static ImageHelp get() {
        if (instance == null) {
            //同步锁
            synchronized (ImageHelp.class) {
                if (instance == null) {
                    instance = new ImageHelp();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void display(String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public void displayGif(String url, ImageView imageView) {
        Glide.with(context).asGif().load(url).into(imageView);
    }

    public void displayCircle(String url, ImageView imageView) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().transform(new CircleTransform(context)))
                .into(imageView);
    }

    public void displayCircle(Bitmap bitmap, ImageView imageView) {
        Glide.with(context).load(bitmap)
                .apply(new RequestOptions().transform(new CircleTransform(context)))
                .into(imageView);
    }

    public void displayCircleSign(String url, ImageView imageView) {
        // The signature is the current time, so each call gets a new cache key and Glide loads the
        // image again instead of reusing a cached copy.
        Glide.with(context).load(url)
                .apply(new RequestOptions().transform(new CircleTransform(context)).signature(new ObjectKey(String.valueOf(System.currentTimeMillis()))))
                .into(imageView);
    }

    /**
     * pic is a drawable resource shown while loading and again if loading fails.
     */
    public void display(String url, int pic, ImageView imageView) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(pic).error(pic))
                .into(imageView);
    }

    public void displayRadius(String url, ImageView imageView, int radius) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().transform(new RadiusTransform(context, radius)))
                .into(imageView);
    }

    public void displayRadius(String url, ImageView imageView) {
        displayRadius(url, imageView, RADIUS);
    }

    public void displayRadius(Bitmap bitmap, ImageView imageView) {
        Glide.with(context).load(bitmap)
                .apply(new RequestOptions().transform(new RadiusTransform(context, RADIUS)))
                .into(imageView);
    }

    /**
     * Loads without a view. submit starts the request, and only requestListener sees the result or
     * the failure.
     */
    public void display(String url, RequestListener<Drawable> requestListener) {
        Glide.with(context).load(url).listener(requestListener).submit();
    }

    public void display(String url, int width, int height, ImageView imageView) {
        // override makes Glide load the image at width by height pixels instead of the view's
        // size.
        Glide.with(context).load(url)
                .apply(new RequestOptions().override(width, height))
                .into(imageView);
    }

    /**
     * A missing or unreadable EXIF block only means the image is not rotated.
     */
    public Bitmap getSmall(String path) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int rotate = 0;
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the 90, 180 and 270 orientations set a rotation. Mirrored and all other values
            // leave rotate at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size into options and decodes no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Uses the smaller of the rounded height/800 and width/480 ratios, so the image shrinks by
        // the lesser factor. For example, height 3000 and width 1000 give ratios 4 and 2, so
        // inSampleSize is 2. A ratio can round to 0 (height 1000, width 100), and BitmapFactory
        // treats any value up to 1 as 1. It also rounds the value down to a power of two.
        if (height > 800 || width > 480) {
            int heightRatio = Math.round((float) height / 800);
            int wightRatio = Math.round((float) width / 480);
            if (heightRatio < wightRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = wightRatio;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        Matrix matrix = new Matrix();
        // The rotation is applied to the decoded pixels with filtering, so the returned bitmap is
        // upright.
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the whole file at full size, and returns null if the file is not found.
     */
    public Bitmap getLocal(String path) {
        try {
            return BitmapFactory.decodeStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works only for a BitmapDrawable. Any other Drawable makes the cast throw ClassCastException.
     */
    public Bitmap getBitmap(Drawable drawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        return bitmapDrawable.getBitmap();
    }

    /**
     * Crops the image to a circle. The Context argument is not kept, and outWidth and outHeight
     * are ignored, so the output size comes only from the source.
     */
    class CircleTransform extends BitmapTransformation {

        public CircleTransform(Context context) {

        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
            return circleCrop(pool, bitmap);
        }

        /**
         * Cuts out the centered square with side min(width, height) and paints it as a circle. For
         * example, a 300x200 source gives size 200, x 50 and y 0, trimming 50 pixels from each
         * side. Pixels outside the circle are not drawn.
         */
        private Bitmap circleCrop(BitmapPool pool, Bitmap bitmap) {
            if (null == bitmap) {
                return null;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - size) / 2;
            int y = (bitmap.getHeight() - size) / 2;

            Bitmap squared = Bitmap.createBitmap(bitmap, x, y, size, size);

            // Reuses a pooled ARGB_8888 bitmap when Glide has one, and otherwise creates a new
            // one.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (null == result) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            return result;
        }

    }

    /**
     * Rounds the corners by radius pixels and keeps the source's full size. Like CircleTransform,
     * it ignores the Context and the requested output size.
     */
    class RadiusTransform extends BitmapTransformation {

        private float radius = 0f;

        public RadiusTransform(Context context, int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
            return roundCrop(pool, bitmap);

        }

        private Bitmap roundCrop(BitmapPool pool, Bitmap bitmap) {
            if (null == bitmap) {
                return null;
            }

            Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (null == result) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            // The same radius is used for both corner axes, so a radius of 0 draws a plain
            // rectangle.
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

    }

}
