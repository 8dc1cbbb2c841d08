/*
 * Each onDraw turns the current drawable into a bitmap, wraps it in a BitmapShader whose matrix
 * scales and centers it, and paints one circle with that shader. Only the disc is painted, and the
 * rest of the view is left clear. The paint and matrix are reused across draws, while the shader
 * is rebuilt every time, so a new drawable appears on the next draw.
 */
package com.ld.order.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image center-cropped into the largest circle fitting inside the
 * padding.
 */
public class RoundImageView extends ImageView {

    /**
     * Anti-aliasing smooths the circle's edge.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * setScale below resets the matrix before each use, so nothing carries over from the previous
     * draw.
     */
    private final Matrix shaderMatrix = new Matrix();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Content size inside the padding. A zero or negative size means there is no room to draw.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }

        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null) {
            return;
        }

        // The diameter is the shorter content side. For example, 200x120 content gives a 120 px
        // circle.
        float size = Math.min(width, height);
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        // Center crop: the shorter side of the bitmap fills the circle's diameter.
        float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
        // Example: a 300x200 bitmap with size 120 gives scale max(0.4, 0.6) = 0.6, so it is drawn
        // at 180x120.
        shaderMatrix.setScale(scale, scale);
        // Continuing the example, shifting by (cx - 90, cy - 60) centers the 180x120 image on the
        // circle, and its 30 px excess on each side falls outside the disc.
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);

        // After center-cropping, the circle lies inside the scaled bitmap, so the clamped edge
        // pixels are never reached.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);

        canvas.drawCircle(cx, cy, size / 2f, paint);
    }

    /**
     * Bitmap drawables give their bitmap; others are drawn into a new bitmap of their intrinsic
     * size, or of the view's size when they have none.
     */
    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Drawables with no intrinsic size, such as a ColorDrawable, which reports -1, fill the
        // view's content size instead.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The old bounds are saved so drawing here doesn't change where the drawable draws
        // elsewhere.
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
