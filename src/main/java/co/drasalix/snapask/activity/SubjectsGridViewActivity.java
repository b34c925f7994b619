/*
 * Lets the user choose a subject and then supply a photo for a question about it. Subjects come
 * from the content provider through a loader and fill a two-column grid. A tap records an
 * analytics event, remembers the subject and opens a dialog; onClick then sets a fresh temp file
 * on the crop helper and starts the camera or a picker. onActivityResult chains either one into
 * the crop step, and the crop result opens GalleryImageViewActivity and closes this screen. The
 * chosen subject and temp file survive recreation through onSaveInstanceState and onCreate.
 */
package co.drasalix.snapask.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import co.drasalix.snapask.Adapters.SubjectAdapter;
import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.fragment.ActivateUploadDocFragment;
import co.drasalix.snapask.fragment.PickImageDialogFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.MixpanelModel;
import co.drasalix.snapask.model.Subject;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SubjectsGridViewActivity extends AppCompatActivity implements
        DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SubjectsGridViewActivity.class.getSimpleName();
    private static final int LOADER_SUBJECT = 1;
    /**
     * These codes let onActivityResult tell the picker, crop and camera results apart, so they
     * must stay distinct.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 120;
    private static final int REQUEST_CODE_CROP_PICTURE = 121;
    private static final int REQUEST_CODE_TAKE_PICTURE = 122;

    /**
     * Session values set in onCreate, mostly from the launching intent, and forwarded to the
     * question form.
     */
    String token,email,username;
    Integer id;
    int tokenTotal;
    Toolbar toolbar;
    final int SELECT_FILE = 112;
    /**
     * Carries the temp file set in onClick and read after the camera and crop results.
     */
    private UIUtils.CropImageHelper mCropImageHelper;
    /**
     * Subject last tapped; its id goes to the question form and it is saved across recreation.
     */
    private Subject mSelectedSubject;

    SubjectAdapter mAdapter;

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;

    int[] gridPic = new int[] {
            R.drawable.s1math,
            R.drawable.s2physics,
            R.drawable.s3chemistry,
            R.drawable.s4biology,
            R.drawable.s5economics,
            R.drawable.s6accounting,
            R.drawable.s7ict,
            R.drawable.s8english,
            R.drawable.s9geography,
            R.drawable.s10business,
            R.drawable.s11chinese,

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mixpanel code here
        final Context context = getApplicationContext();
        // Both values fall back to -1 when the preferences lack them and are passed to the
        // analytics event as they are.
        final int userId = PrefManager.getAppPreference(context)
                .getInt("id", -1);
        final int role = PrefManager.getAppPreference(context)
                .getInt("role", -1);
        new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role))
                .setUserId(userId)
                .registerEvent(context, R.string.mixpanel_opened_choose_subject_screen);

        setContentView(R.layout.activity_subjects_gridview);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // grid padding derived from half the screen width
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each column is half the screen width, and the padding is half of the eighth left over.
        // On a 1080-pixel-wide screen width is 540, 540*7/8 is 472 in integer math, so the padding
        // is (540-472)/2 = 34 pixels on every side.
        int width = size.x/2;
        int padding = (width - width*7/8)/2;
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setPadding(padding,padding,padding,padding);
        // Keeps up to 100 off-screen item views cached, so scrolling back does not have to rebind
        // them.
        mRecyclerView.setItemViewCacheSize(100);
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnItemTouchListener(
                new UIUtils.RecyclerItemClickListener(getApplicationContext(), new UIUtils.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The helper is created on the first tap, or when the screen is rebuilt
                        // after one. onClick and onActivityResult use it without a null check, so
                        // they rely on a subject having been tapped first.
                        if (mCropImageHelper == null) {
                            mCropImageHelper = new UIUtils.CropImageHelper();
                        }
                        // Reads the subject at the tapped position from the adapter's current
                        // cursor.
                        mSelectedSubject = mAdapter.getDataFromCursor(position);

                        // mixpanel code here
                        final String subjectName = mSelectedSubject.getDescription();
                        final Context context = getApplicationContext();
                        final int userId = PrefManager.getId(context);
                        final int role = PrefManager.getAppPreference(context).getInt("role", -1);
                        new MixpanelModel.Builder().setRole(ActivateActivity.ActivationModel.roleToString(role))
                                .setUserId(userId)
                                .setSubject(subjectName)
                                .registerEvent(context, R.string.mixpanel_choose_subject_selected_subject);

                        L.D(TAG, String.format("clicked position[%d] subject[%s]", position, subjectName));

                        ArrayList<String> mItemList = null;
                        if (mItemList == null){
                            // onClick treats index 0 as the camera and 1 as the gallery, so the
                            // order of this array has to agree.
                            String[] items = getResources().getStringArray(R.array.take_photo_dialog_items);
                            mItemList = new ArrayList<String>(Arrays.asList(items));
                        }

                        PickImageDialogFragment f = PickImageDialogFragment.newInstance(mItemList);
                        FragmentManager fm = getSupportFragmentManager();
                        f.show(fm, null);
                    }
                })
        );

        // Rows reach the adapter later, when onLoadFinished swaps in the loaded cursor.
        mAdapter = new SubjectAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Rebuilt while the camera, gallery or crop app was in front: its result needs the tapped
        // subject and the picture file kept by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getString("subject") != null) {
            mCropImageHelper = new UIUtils.CropImageHelper();
            mCropImageHelper.setTempFile((File) savedInstanceState.getSerializable("tempFile"));
            mSelectedSubject = GsonUtil.getInstance().fromJson(savedInstanceState.getString("subject"), Subject.class);
        }

        // token, id, tokenTotal and username come from the extras, with Bundle.getInt giving 0 for
        // a missing number. email is read from preferences instead.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle paramsReceived = getIntent().getExtras();
            token = paramsReceived.getString("token");
            email = PrefManager.getRealEmail(getApplicationContext());
            id = paramsReceived.getInt("id");
            tokenTotal = paramsReceived.getInt("tokenTotal");
            Log.d("SubjectsGridView", "tokenCheck: " + tokenTotal);
            Log.d("SubjectsGridView", "email: " + email);
            username = paramsReceived.getString("username");

        }
        // Subjects are queried only when a network is active; offline, no query starts and a toast
        // is shown.
        if (isOnline())
            reload();
        else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_internet_toast, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * restartLoader drops any earlier loader with this id and starts a new query, so each call
     * re-reads the subjects.
     */
    private void reload() {
        getLoaderManager().restartLoader(LOADER_SUBJECT, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"OnActivityResult called");
        // Only OK results are handled; a cancelled picker, camera or crop falls through to super
        // and the flow stops there.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            mCropImageHelper.startCropImage(this, data.getData(), REQUEST_CODE_CROP_PICTURE);
        } else if (requestCode == REQUEST_CODE_CROP_PICTURE && resultCode == RESULT_OK) {

            L.D(TAG, String.format("cropped image at [%s]", mCropImageHelper.getTempFile()));
            // After a successful crop, the picture is taken from the helper's temp file.
            showAskQuestionForm(mCropImageHelper.getTempFile());

        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE && resultCode == RESULT_OK) {
            L.D(TAG, String.format("taken image at [%s]", mCropImageHelper.getTempFile()));
            // The camera wrote its photo to the temp file passed as EXTRA_OUTPUT in onClick, so
            // that file's URI goes to the crop step.
            mCropImageHelper.startCropImage(this, Uri.fromFile(mCropImageHelper.getTempFile()), REQUEST_CODE_CROP_PICTURE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once a subject has been tapped, which is also when the helper exists. The
        // keys match the restore in onCreate.
        if (mSelectedSubject != null) {
            outState.putString("subject", GsonUtil.getInstance().toJson(mSelectedSubject));
            outState.putSerializable("tempFile", mCropImageHelper.getTempFile());
        }
    }

    private void showAskQuestionForm(File imageFile) {
        Log.d("SubjectsGridView","requestCode==SELECT_FILE matched");
        // Passes the image path, the session values and the chosen subject's id to the form. It
        // then finishes, so back does not return to this grid.
        Intent i = new Intent(SubjectsGridViewActivity.this, GalleryImageViewActivity.class);
        Bundle params = new Bundle();
        params.putString("gallery_key", imageFile.getAbsolutePath());
        params.putString("token", token);
        params.putString("email", email);
        params.putString("username", username);
        params.putInt("subId", mSelectedSubject.getId());
        params.putInt("id", id);
        params.putInt("tokenTotal", tokenTotal);
        i.putExtras(params);
        startActivity(i);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back and also finishes the activity.
                onBackPressed();
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the file path stored in the first row for the URI, or null when the query gives no
     * cursor, no row or no such column. The cursor is closed before returning.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index != -1 && cursor.moveToFirst()) {
                res = cursor.getString(column_index);
            }
            cursor.close();
        }
        return res;
    }


    public void createButtonSubject(ArrayList<String> questionAbbr,ArrayList<Integer> questionId) {

        Log.d("SubjectsGridView","number of Items - "+questionAbbr.size());
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Handles a choice from a dialog whose listener is this activity: index 0 starts the
        // camera and 1 a picker titled "Select picture", while other indexes only dismiss. Each
        // branch first stores a fresh temp file in the helper so the later result can find it.
        L.D(TAG, String.format("item[%d] selected", which));
        dialog.dismiss();
        switch (which) {
            case 0:
                File croppedImageFile = ActivateUploadDocFragment.getTempFile();
                mCropImageHelper.setTempFile(croppedImageFile);
                Uri uri = Uri.fromFile(croppedImageFile);
                // EXTRA_OUTPUT makes the camera app save the full photo to the temp file rather
                // than return a thumbnail.
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(i, REQUEST_CODE_TAKE_PICTURE);
                break;

            case 1:
                croppedImageFile = ActivateUploadDocFragment.getTempFile();
                mCropImageHelper.setTempFile(croppedImageFile);
                mCropImageHelper.startPickImage(SubjectsGridViewActivity.this, "Select picture", REQUEST_CODE_PICK_IMAGE);
                break;

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries every row and column of the subject URI, with no projection, selection or sort
        // order. The loader id is not checked.
        Uri uri = CoreContentProvider.createUriForSubject();
        CursorLoader loader = new CursorLoader(getApplicationContext(),
                uri, null, null, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Replaces the adapter's cursor with the newly loaded one.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
