/*
 * Holds helpers for server times, pixel sizes and view visibility, plus two small classes. One is
 * a RecyclerView touch listener that turns single taps into row clicks. The other holds one temp
 * file and builds the pick and crop intents around it. Server times are written and read in UTC
 * with a fresh formatter on each call.
 */
package co.drasalix.snapask.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * View and picture helpers shared by the screens.
 */
public class UIUtils {

    /** The server's created_at/updated_at format, e.g. "2015-06-01T08:30:00.000Z" (UTC). */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A new formatter on each call, since SimpleDateFormat keeps mutable state and is not
     * thread-safe. Locale.US keeps the digits fixed whatever the device locale.
     */
    private static SimpleDateFormat serverTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentTimestamp() {
        return serverTimeFormat().format(new Date());
    }

    /** Epoch millis of a server time; 0 when there is none or it cannot be read. */
    public static long stringToTimestamp(String time) {
        if (time == null) return 0;
        try {
            // The pattern treats 'Z' as a literal, so the time reads as UTC only because of the
            // zone set in serverTimeFormat.
            return serverTimeFormat().parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 is the scale from dp to pixels: at 480 dpi, 10 dp gives 10 * 3 = 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static int getStatusBarHeight(Context context) {
        // Looks the platform dimension up by name; getIdentifier returns 0 when there is none, and
        // the height is then 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static void setViewVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void setViewInvisible(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Reports a single tap on a RecyclerView row with the row's adapter position.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        private final OnItemClickListener mListener;
        private final GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Makes the detector return true only on the up event of a tap, not on down,
                    // scroll or long press, which is how a tap is told apart.
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A click is reported only for a tap that lands on a row.
            if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                // The adapter position can be RecyclerView.NO_POSITION if the row is no longer
                // bound.
                mListener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Never takes the touch stream away from the RecyclerView, so scrolling and the rows'
            // own clicks keep working.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Picks a picture and crops it with the system crop app into the temp file. The camera is
     * pointed at the same file by the callers, so after a crop the result is always getTempFile().
     */
    public static class CropImageHelper {

        /**
         * Must be set before a crop is started, because cropIntent builds its output URI from this
         * file.
         */
        private File mTempFile;

        public void setTempFile(File file) {
            mTempFile = file;
        }

        public File getTempFile() {
            return mTempFile;
        }

        public void startPickImage(Activity activity, String title, int requestCode) {
            activity.startActivityForResult(pickIntent(title), requestCode);
        }

        public void startPickImage(Fragment fragment, String title, int requestCode) {
            fragment.startActivityForResult(pickIntent(title), requestCode);
        }

        public void startCropImage(Activity activity, Uri source, int requestCode) {
            activity.startActivityForResult(cropIntent(source), requestCode);
        }

        public void startCropImage(Fragment fragment, Uri source, int requestCode) {
            fragment.startActivityForResult(cropIntent(source), requestCode);
        }

        /**
         * outputX and outputY ask the crop app for a result of that size in pixels.
         */
        public void startCropImage(Fragment fragment, Uri source, int outputX, int outputY, int requestCode) {
            Intent intent = cropIntent(source).putExtra("outputX", outputX).putExtra("outputY", outputY);
            fragment.startActivityForResult(intent, requestCode);
        }

        private Intent pickIntent(String title) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            return Intent.createChooser(intent, title);
        }

        private Intent cropIntent(Uri source) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(source, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("scale", true);
            // With return-data false the crop app writes to EXTRA_OUTPUT instead of putting a
            // bitmap in the result Intent.
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
            return intent;
        }
    }
}
