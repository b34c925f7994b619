/*
 * Renders one Subject as a grid tile: bindData puts the subject's description in the label and has
 * Picasso load a drawable chosen from the subject's abbreviation. The abbreviation is lowercased
 * with the US locale and matched against fixed English and Chinese keys, and several subjects
 * accept either form. An unmatched abbreviation, and a null subject, fall back to the s11chinese
 * drawable.
 */
package co.drasalix.snapask.Adapters;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.model.Subject;

import com.squareup.picasso.Picasso;

import java.util.Locale;

public class SubjectViewHolder extends RecyclerViewHolder<Subject> {
    private static final String TAG = SubjectViewHolder.class.getSimpleName();
    private final TextView mSubjectNameView;
    private final ImageView mImageView;
    private Subject mSubject;

    public SubjectViewHolder(View customView) {
        super(customView);

        mSubjectNameView = (TextView) customView.findViewById(R.id.subject_name);
        mImageView = (ImageView) customView.findViewById(R.id.imageView);
    }

    public static SubjectViewHolder newInstance(ViewGroup parent) {
        Context context = parent.getContext();

        View v = LayoutInflater.from(context).inflate(R.layout.adapter_subjects_gridview, parent, false);
        return new SubjectViewHolder(v);
    }

    @Override
    public void bindData(Subject data) {
        mSubject = data;
        Context context = mImageView.getContext();
        mSubjectNameView.setText(data.getDescription());
        // fit() waits until the image view is measured and scales the drawable to its size.
        Picasso.with(context).load(getSubjectIconRes(data)).fit().into(mImageView);
    }

    @DrawableRes
    private  int getSubjectIconRes(Subject subject) {
        // Because ret starts at s11chinese, the default and the explicit chinese keys give the
        // same icon.
        @DrawableRes int ret = R.drawable.s11chinese;
        if (subject != null) {
            // Lowercasing makes the English keys case-insensitive: "Math" and "MATH" both give
            // s1math. The Chinese keys are unaffected.
            switch (subject.getAbbr().toLowerCase(Locale.US)) {
                case "数学":
                case "math":
                    ret = R.drawable.s1math;
                    break;
                case "物理":
                case "physics":
                    ret = R.drawable.s2physics;
                    break;
                case "化学":
                case "chemistry":
                    ret = R.drawable.s3chemistry;
                    break;
                case "生物":
                case "biology":
                    ret = R.drawable.s4biology;
                    break;
                // Some subjects, such as economics, accounting, ict and business, have only an
                // English key. Others, such as the one mapped to s9geography, have only a Chinese
                // key.
                case "economics":
                    ret = R.drawable.s5economics;
                    break;
                case "accounting":
                    ret = R.drawable.s6accounting;
                    break;
                case "ict":
                    ret = R.drawable.s7ict;
                    break;
                case "英文":
                case "english":
                    ret = R.drawable.s8english;
                    break;
                case "地理":
                    ret = R.drawable.s9geography;
                    break;
                case "business":
                    ret = R.drawable.s10business;
                    break;
                case "语文":
                case "chinese":
                    ret = R.drawable.s11chinese;
                    break;
                case "历史":
                    ret = R.drawable.history_white;
                    break;
                case "政治":
                    ret = R.drawable.politics_white;
                    break;
                case "地科":
                    ret = R.drawable.geo_science;
                    break;
                case "公民":
                    ret = R.drawable.civil_white;
                    break;
            }
        }
        return ret;
    }

}
