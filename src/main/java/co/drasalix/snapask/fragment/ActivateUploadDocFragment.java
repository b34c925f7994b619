/*
 * Collects one activation document, a typed document type plus an image, and reports it to the
 * hosting ActivateActivity. Tapping the image frame opens PickImageDialogFragment with this
 * fragment as target. The choice sets a fresh temp file on the shared CropImageHelper and launches
 * the camera or the gallery. onActivityResult then chains either one into a crop before showImage
 * displays the helper's temp file. That temp file is the only record of the chosen image and is
 * read by isFilled and getResult, while mShownFile keeps the last displayed one. validate runs on
 * resume and on each text change, so each edit and each return to the screen re-reports whether
 * the step is filled.
 */
package co.drasalix.snapask.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.utils.UIUtils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <pre>
 *   document upload frame
 *   new instance with Bundle containing:
 *     step id - sequence in activation steps
 *     document type
 *     doc type
 *     image file
 * </pre>
 */
public class ActivateUploadDocFragment extends BaseActivateFragment implements ActivateActivity.ActivateFragment, DialogInterface.OnClickListener, View.OnClickListener {

	private static final String TAG = ActivateUploadDocFragment.class.getSimpleName();

	/**
	 * Request codes let onActivityResult tell the launched activities apart; pick and camera
	 * results both lead to a crop launched under REQUEST_CODE_CROP_PICTURE.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE  = 120;
	private static final int REQUEST_CODE_CROP_PICTURE  = 121;
	private static final int REQUEST_CODE_TAKE_PICTURE = 122;

	/**
	 * Argument keys written by newInstanceBundle and read back in onCreate.
	 */
	private static final String BUNDLE_STEP_ID = "co.drasalix.snapask.fragment.ActivateUploadDocFragment.BUNDLE_STEP_ID";
	private static final String BUNDLE_DOC_TYPE = "co.drasalix.snapask.fragment.ActivateUploadDocFragment.BUNDLE_DOC_TYPE";
	private static final String BUNDLE_TYPE = "co.drasalix.snapask.fragment.ActivateUploadDocFragment.BUNDLE_TYPE";
	private static final String BUNDLE_FILE_PATH = "co.drasalix.snapask.fragment.ActivateUploadDocFragment.BUNDLE_FILE_PATH";

	/**
	 * UID, public card, etc
	 */
	private TextView mTypeText;
	private Spinner mSpinner;
	private String[] mTypeList;

	/**
	 * Show the selected image's bitmap
	 */
	private ImageView mImageView;

	private ArrayList<String> mItemList;

	/**
	 * Set in onCreate from the arguments; mStepId identifies this step in every
	 * onValidationDoneCallback, and mDocType picks the texts and goes into the Attachment.
	 */
	private int mStepId;
	private int mDocType;
	private String mType;
	private String mTitle;
	private String mSubtitle;
	private String mTypeHint;
	private String mTakePictureTitle;

    /**
     * Holds the current image file; its temp file is the state shared by the picker, camera, crop,
     * validation and result code.
     */
    private UIUtils.CropImageHelper mCropImageHelper;

    /**
     * The image last shown; a cancelled camera, gallery or crop puts it back as the temp file.
     */
    private File mShownFile;

    /**
     * Last Attachment built by getResult.
     */
    ActivateActivity.ActivationModel.Attachment mResult;



	@NonNull public static Fragment newInstance(int stepId, int docType, String type, String filePath) {

		ActivateUploadDocFragment f = new ActivateUploadDocFragment();

		f.setArguments(newInstanceBundle(stepId, docType, type, filePath));

		return f;
	}

	/**
	 * A null filePath is stored as null and leaves the helper's temp file unset in onCreate.
	 */
	private static Bundle newInstanceBundle(int stepId, int docType, String type, String filePath) {

		Bundle args = new Bundle();
		args.putInt(BUNDLE_STEP_ID, stepId);
		args.putInt(BUNDLE_DOC_TYPE, docType);
		args.putString(BUNDLE_TYPE, type);
		args.putString(BUNDLE_FILE_PATH, filePath);

		return args;
	}

	/**
	 * Returns a file that is not yet created, in the public Pictures folder under SnapAsk/image,
	 * creating that folder if needed; the name is "test" plus the current millisecond time, so a
	 * call at 12345 ms gives test12345.jpg, and two calls in the same millisecond give the same
	 * path.
	 */
	public static File getTempFile() {
		File appFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/SnapAsk/image");
		if(!appFolder.exists())
		{
			appFolder.mkdirs();

		}
		String currentDateTimeString = ""
				+System.currentTimeMillis();
		String filename = "test" + currentDateTimeString + ".jpg";

		File croppedImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/SnapAsk/image/"+filename);
		return croppedImageFile;
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        mCropImageHelper = new UIUtils.CropImageHelper();

        Bundle args = getArguments();
		if (args != null) {

			// The step defaults to -1 when absent and is mapped through
			// ActivateActivity.intToActivationStep before use.
			int step = args.getInt(BUNDLE_STEP_ID, -1);
			mStepId = ActivateActivity.intToActivationStep(step);

			mDocType = args.getInt(BUNDLE_DOC_TYPE, -1);
			mType = args.getString(BUNDLE_TYPE, null);

			// A passed path restores an earlier chosen image, so setupView shows it and isFilled
			// can pass without picking again.
			String filePath = args.getString(BUNDLE_FILE_PATH, null);
			if (filePath != null)
                mCropImageHelper.setTempFile(new File(filePath));

			Resources resources = getResources();
			// A doc type matching none of the cases leaves title, subtitle, hint and camera title
			// null, so those views get no text.
			switch (mDocType) {

				case ActivateActivity.DOC_TYPE_UID:

					mTitle = resources.getString(R.string.doc_type_uid_title);
					mSubtitle = resources.getString(R.string.doc_type_uid_subtitle);
					mTypeHint = resources.getString(R.string.doc_type_uid_type_hint);
					mTakePictureTitle = resources.getString(R.string.upload_doc_take_picture_uid);

					break;

				case ActivateActivity.DOC_TYPE_EXAM_CERT:

					mTitle = resources.getString(R.string.doc_type_exam_cert_title);
					mSubtitle = resources.getString(R.string.doc_type_exam_cert_subtitle);
					mTypeHint = resources.getString(R.string.doc_type_exam_cert_type_hint);
					mTakePictureTitle = resources.getString(R.string.upload_doc_take_picture_exam_cert);

					break;

				case ActivateActivity.DOC_TYPE_MORE_CERT:

					mTitle = resources.getString(R.string.doc_type_more_cert_title);
					mSubtitle = resources.getString(R.string.doc_type_more_cert_subtitle);
					mTypeHint = resources.getString(R.string.doc_type_more_cert_type_hint);
					mTakePictureTitle = resources.getString(R.string.upload_doc_take_picture_more_cert);

					break;
			}
		}
	}

	private View imageFrame;
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activate_upload_doc, null);

		mImageView = (ImageView) rootView.findViewById(R.id.activate_upload_doc_image);
		mTypeText = (EditText) rootView.findViewById(R.id.activate_upload_doc_type);

		// setupView binds mTypeText and records the shown image, so both are ready before onResume
		// first calls validate.
		setupView(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		validate();
	}


	/**
	 * Binds the texts, the type input and the square image frame.
	 * @param view
	 */
	protected void setupView(View view) {

		((TextView) view.findViewById(R.id.activate_upload_doc_title)).setText(mTitle);
		((TextView) view.findViewById(R.id.activate_upload_doc_subtitle)).setText(mSubtitle);

		mTypeText = (TextView) view.findViewById(R.id.activate_upload_doc_type);
		mTypeText.setHint(mTypeHint);
		mTypeText.setText(mType);
		mTypeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				validate();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		((TextView)view.findViewById(R.id.activate_upload_doc_camera_title)).setHint(mTakePictureTitle);

		imageFrame = view.findViewById(R.id.activate_upload_doc_image_frame);
		// The frame is sized in a global layout callback, once the view has been laid out.
		imageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
				ViewGroup.LayoutParams lp = imageFrame.getLayoutParams();
				// Width and height both take the screen width, so a 1080 px wide screen gives a
				// square 1080 x 1080 frame.
				lp.width = screenWidthPx;
				lp.height = screenWidthPx;
				imageFrame.setLayoutParams(lp);

				L.D(TAG, String.format("set image frame size[%d]", screenWidthPx));

				// Removing the listener makes the sizing run once; setLayoutParams requests
				// another layout, which would otherwise fire this callback again.
				UIUtils.removeOnGlobalLayoutListener(imageFrame.getViewTreeObserver(), this);
			}
		});

		imageFrame.setOnClickListener(this);

		ImageView cameraImage = (ImageView) view.findViewById(R.id.activate_upload_doc_camera);
		Picasso.with(getActivity()).load(R.drawable.camera6).fit().centerInside().into(cameraImage);

		// Shows whatever temp file the helper holds, possibly one restored from the arguments;
		// with none set, mShownFile becomes null.
		showImage();
	}

	@Override public void onClick(View view) {

		switch (view.getId()) {

			case R.id.activate_upload_doc_image_frame:

				// The dialog items are read from resources on the first tap and reused on later
				// taps.
				if (mItemList == null) {

					String items[] = getResources().getStringArray(R.array.take_photo_dialog_items);
					mItemList = new ArrayList<String>(Arrays.asList(items));
				}

				PickImageDialogFragment f = PickImageDialogFragment.newInstance(mItemList);
				FragmentManager fm = getFragmentManager();
				f.setTargetFragment(this, 100);

				f.show(fm, null);

				break;
		}
	}

	@Override public void validate() {

        Activity activity = getActivity();
        if (activity != null && activity instanceof ActivateActivity) {

            // A filled step is reported as (step, TRUE, null) and an unfilled one as (step, null,
            // FALSE); a host that is not an ActivateActivity gets no callback, only a debug log.
            if (!isFilled()) {

                ((ActivateActivity) activity).onValidationDoneCallback(mStepId, null, Boolean.FALSE);

            } else {

                ((ActivateActivity) activity).onValidationDoneCallback(mStepId, Boolean.TRUE, null);
            }

        } else L.D(TAG, "hosting activity should be an instance of ActivateActivity");
    }

	/**
	 * Handles the chosen item index: 0 starts the camera, 1 the gallery, and any other index only
	 * dismisses the dialog.
	 */
	@Override public void onClick(DialogInterface dialogInterface, int which) {

		L.D(TAG, String.format("item[%d] selected", which));

		dialogInterface.dismiss();

		switch (which) {

			case 0: // take photo with the camera

                // A fresh temp file is set before launching, so the camera writes to a new path
                // through EXTRA_OUTPUT and onActivityResult finds it through the helper; the
                // previous image stays in mShownFile in case of a cancel.
                File croppedImageFile = getTempFile();

                mCropImageHelper.setTempFile(croppedImageFile);

                Uri uri = Uri.fromFile(croppedImageFile);

                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);

                startActivityForResult(i, REQUEST_CODE_TAKE_PICTURE);

				break;

			case 1: // pick from gallery

                // The gallery path also sets a fresh temp file before the pick, replacing the
                // helper's current file until a result comes back.
                File croppedImageFile1 = getTempFile();

                mCropImageHelper.setTempFile(croppedImageFile1);

                mCropImageHelper.startPickImage(this, "Select picture", REQUEST_CODE_PICK_IMAGE);
                break;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

		L.D(TAG, String.format("onActivityResult() requestCode[%d] resultCode[%d] data[%s]", requestCode, resultCode, data));

		// Each OK result moves one step on: a pick goes to a crop of the picked Uri, a camera shot
		// goes to a crop of the file it wrote, and a crop shows the result.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {

			// crop the picked image
            mCropImageHelper.startCropImage(this, data.getData(), REQUEST_CODE_CROP_PICTURE);

		} else if (requestCode == REQUEST_CODE_CROP_PICTURE && resultCode == Activity.RESULT_OK) {

            L.D(TAG, String.format("cropped image at [%s]", mCropImageHelper.getTempFile()));

            showImage();

		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == Activity.RESULT_OK) {

            L.D(TAG, String.format("taken image at [%s]", mCropImageHelper.getTempFile()));

			// The camera wrote into the helper's temp file, so that file's Uri is what gets
			// cropped.
			mCropImageHelper.startCropImage(this, Uri.fromFile(mCropImageHelper.getTempFile()), 1280, 1280, REQUEST_CODE_CROP_PICTURE);

		} else {

			// Results that are not RESULT_OK, including cancelled pick, crop or camera requests,
			// go to the superclass, and the image shown before stays the chosen one.
			mCropImageHelper.setTempFile(mShownFile);
			// Example: cancelling the camera after a first image was shown sets the temp file back
			// to that image, so isFilled and getResult still see it; with no earlier image the
			// temp file becomes null and the step is unfilled.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showImage() {

		// Recording the shown file here is what lets a later cancelled request roll the helper
		// back to it.
		mShownFile = mCropImageHelper.getTempFile();
		Picasso.with(getContext()).load(mCropImageHelper.getTempFile()).fit().centerInside().into(mImageView);
	}

    public Object getResult() {

        // Reads the text and the helper's temp file at call time, so the Attachment reflects the
        // latest crop or restored image.
        String type = mTypeText.getText().toString();
        File imageFile = mCropImageHelper.getTempFile();

        L.D(TAG, String.format("picked doc type[%s] at [%s]", type, imageFile));

        mResult = new ActivateActivity.ActivationModel.Attachment(mDocType, type, imageFile);

        return mResult;
    }

    public boolean isFilled() {

        String type = mTypeText.getText().toString();
        File imageFile = mCropImageHelper.getTempFile();

        L.D(TAG, String.format("picked doc type[%s] at [%s]", type, imageFile));

        // Filled means non-empty type text and a non-null temp file; for example, text "A123" with
        // no image yet returns false.
        return !TextUtils.isEmpty(type) && imageFile != null;
    }
}
