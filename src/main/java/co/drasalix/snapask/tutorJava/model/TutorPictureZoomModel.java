package co.drasalix.snapask.tutorJava.model;

import android.content.Context;
import android.util.AttributeSet;

import co.drasalix.snapask.model.PictureZoomModel;

/**
 * The tutor screens' name for the zoomable picture view; it is the student's PictureZoomModel.
 */
public class TutorPictureZoomModel extends PictureZoomModel {

    public TutorPictureZoomModel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
