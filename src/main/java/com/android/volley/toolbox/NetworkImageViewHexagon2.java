package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageViewHexagon2 extends ImageView {
    /** The URL of the network image to load */
    private String mUrl;

    /**
     * Resource ID of the image to be used as a placeholder until the network image is loaded.
     */
    private int mDefaultImageId;

    /**
     * Resource ID of the image to be used if the network response fails.
     */
    private int mErrorImageId;

    /** Local copy of the ImageLoader. */
    private ImageLoader mImageLoader;

    /** Current ImageContainer. (either in-flight or finished) */
    private ImageLoader.ImageContainer mImageContainer;

    public NetworkImageViewHexagon2(Context context) {
        this(context, null);
    }

    public NetworkImageViewHexagon2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageViewHexagon2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link NetworkImageViewHexagon2#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link NetworkImageViewHexagon2#setDefaultImageResId(int)} and
     * {@link NetworkImageViewHexagon2#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url The URL that should be loaded into this ImageView.
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view until the attempt to load it
     * completes.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the image
     * requested fails to load.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Before the first layout, width and height are 0. onLayout calls back in with the real
        // bounds.
        int width = getWidth();
        int height = getHeight();
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            return;
        }

        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            // Clears any stale image when the URL becomes null or empty, even if nothing was
            // loading.
            setImageBitmap(null);
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // Returning here stops repeated layout passes from restarting a request for the same
            // URL.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                setImageBitmap(null);
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        ImageLoader.ImageContainer newContainer = mImageLoader.get(mUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mErrorImageId != 0) {
                            setImageResource(mErrorImageId);
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                        // If this was an immediate response that was delivered inside of a layout
                        // pass do not set the image immediately as it will trigger a requestLayout
                        // inside of a layout. Instead, defer setting the image by posting back to
                        // the main thread.
                        if (isImmediate && isInLayoutPass) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        if (response.getBitmap() != null) {
                            // getHexagonBitmap reads getWidth(); before layout it uses the
                            // bitmap's shorter edge instead.
                            setImageBitmap(getHexagonBitmap(response.getBitmap()));
                        } else if (mDefaultImageId != 0) {
                            setImageResource(mDefaultImageId);
                        }
                    }
                });

        // update the ImageContainer to be the new bitmap container.
        mImageContainer = newContainer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view runs on every layout, so this call must stay cheap when the URL has not
        // changed.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach and nulling the container lets a later layout reload the image once
        // the view is reattached.
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    public void setImageBitmapHexagon(Bitmap bitmap) {
        setImageBitmap(getHexagonBitmap(bitmap));
    }

    /**
     * Scales the bitmap so its shorter edge equals the view width, crops the centred square and
     * masks it to a hexagon with rounded corners. The view width is the target size; before
     * layout, when the width is still 0, the bitmap's shorter edge is used.
     */
    public Bitmap getHexagonBitmap(Bitmap bitmap) {
        int orgW = bitmap.getWidth();
        int orgH = bitmap.getHeight();
        int side = getWidth() > 0 ? getWidth() : Math.min(orgW, orgH);

        float rate;
        // Dividing by the shorter edge makes that edge exactly side. For example, 400x200 into a
        // 100 px view gives rate 0.5, a 200x100 bitmap, and a crop at x=50.
        if (orgW >= orgH) {
            rate = ((float)side/orgH);
        } else {
            rate = ((float)side/orgW);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(rate, rate);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, orgW, orgH, matrix, true);
        // crop the centered square of the scaled bitmap
        newbm = Bitmap.createBitmap(newbm, (newbm.getWidth() - side) / 2, (newbm.getHeight() - side) / 2,
                side, side);
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, side, side);

        // hexagon with rounded corners: r is half the side, b the corner radius
        float r = side/2;
        // The corner radius is 30% of half the side. For side=200: r=100, b=30.
        float a = 0.3f;
        float b = r*a;
        float sqrt3 = (float)Math.sqrt(3);

        Path path = new Path();
        // The path starts at the top vertex's arc start and runs clockwise through six 60-degree
        // corner arcs. Each arcTo adds a straight segment from the previous point to the arc
        // start, so the points only need to meet the arcs approximately.
        float x1 = r-b/2f;
        float y1 = b/(2f*sqrt3);
        path.moveTo(x1, y1);

        float cmtx = r;
        // The top corner's arc centre sits b*2/sqrt3 below the top edge. That is the distance at
        // which a circle of radius b touches both edges meeting at 120 degrees. For b=30 this is
        // about 34.6.
        float cmty = b/sqrt3*2f;
        path.arcTo(new RectF(cmtx-b,cmty-b,cmtx+b,cmty+b), 240, 60);
        float x3 = (1f+sqrt3/2f)*r-b/2f;
        float y3 = (r-b/sqrt3)/2f;
        path.lineTo(x3, y3);
        float crtx = r+(r-2*b/(sqrt3))*sqrt3/2f;
        float crty = r-(r-2*b/(sqrt3))/2f;
        path.arcTo(new RectF(crtx-b,crty-b,crtx+b,crty+b), 300, 60);
        float x4 = r+r*sqrt3/2f;
        float y4 = r+(r/2f-b/(sqrt3));
        path.lineTo(x4, y4);
        float crbx = crtx;
        // The bottom corners mirror the top ones about y=r, and the left corners mirror the right
        // ones about x=r.
        float crby = 2*r-crty;
        path.arcTo(new RectF(crbx-b,crby-b,crbx+b,crby+b), 0, 60);
        float x5 = r+b/2f;
        float y5 = 2*r-y1;
        path.lineTo(x5, y5);
        float cmbx = r;
        float cmby = 2*r-b/sqrt3*2f;
        path.arcTo(new RectF(cmbx-b,cmby-b,cmbx+b,cmby+b), 60, 60);
        float x6 = r+b/2f-sqrt3*r/2f;
        float y6 = r/2f+r+b/(2f*sqrt3);
        path.lineTo(x6, y6);
        float clbx = 2*r-crbx;
        float clby = crby;
        path.arcTo(new RectF(clbx-b,clby-b,clbx+b,clby+b), 120, 60);
        float x7 = 2*r-x4;
        float y7 = 2*r-y4;
        path.lineTo(x7, y7);
        float cltx = clbx;
        float clty = crty;
        path.arcTo(new RectF(cltx-b,clty-b,cltx+b,clty+b), 180, 60);
        path.close();

        // Anti-aliasing smooths the hexagon edge.
        paint.setAntiAlias(true);//修饰效果变为平滑
        // The canvas starts fully transparent, so pixels outside the path stay transparent in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);

        // Any opaque colour works here. Only the alpha of the drawn path matters for the SRC_IN
        // mask that follows.
        paint.setColor(color);
        canvas.drawPath(path, paint);

        // SRC_IN keeps bitmap pixels only where the hexagon was painted, so this order is
        // required: the path first, then the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));//只显示图片与已绘制路径相交的部分
        canvas.drawBitmap(newbm, rect, rect, paint);//画上图片
        return output;
    }
}
