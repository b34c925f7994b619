package co.drasalix.snapask.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import co.drasalix.snapask.utils.UIUtils;

/**
 * Hands a picture to the system crop app for the given activity. The crop is started with request
 * code PIC_CROP (2), which CameraActivity and GalleryImageViewActivity take for a crop result, and
 * written back into the given file.
 */
public class PictureCropActivity {

    private static final int PIC_CROP = 2;

    private File file;
    private Uri picUri;
    private Activity activity;

    /**
     * @param size not used: the only caller passes 0, a free crop
     */
    public PictureCropActivity(File file, Uri picUri, Activity activity, int size) {
        this.file = file;
        this.picUri = picUri;
        this.activity = activity;
    }

    public void crop() {
        UIUtils.CropImageHelper helper = new UIUtils.CropImageHelper();
        helper.setTempFile(file);
        helper.startCropImage(activity, picUri, PIC_CROP);
    }

    /** The bitmap a crop app returned in "data", or null (no intent, or the picture went to a file). */
    public static Bitmap getCroppedBitmapFromIntent(Intent data) {
        if (data == null || data.getExtras() == null) return null;
        return data.getExtras().getParcelable("data");
    }
}
