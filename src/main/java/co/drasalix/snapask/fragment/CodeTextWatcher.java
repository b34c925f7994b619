/*
 * Forwards every text change in one EditText to a listener, together with that EditText, so one
 * listener can serve several code boxes and tell them apart.
 */
package co.drasalix.snapask.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Watches one code box and reports its text to the listener after every change.
 */
public class CodeTextWatcher implements TextWatcher {

    public interface IVerifyCode {
        void onCodeEntered(View view, String code);
    }

    private final IVerifyCode mListener;
    private final EditText mView;

    public CodeTextWatcher(IVerifyCode listener, EditText view) {
        mListener = listener;
        mView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including deleting down to an empty string and setText calls made
        // in code.
        mListener.onCodeEntered(mView, s.toString());
    }
}
