/*
 * Provides a common fragment base that ties each screen to a UseCase, sets the host activity's
 * title from that use case's label when the view is created, and paints the root view white on
 * every resume. It also offers helpers to hide the soft keyboard and to move focus off or onto an
 * EditText. Every method that reaches the host goes through getBaseActivity, which casts the
 * activity to MainActivity.
 */
package com.miderex.emobility.ekwh.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.UseCase;

public abstract class BaseFragment extends Fragment {

	protected final UseCase useCase;

	/**
	 * Starts each instance with an empty argument Bundle, so getArguments() is non-null for
	 * subclasses that put values into it.
	 */
	protected BaseFragment(final UseCase useCase) {
		this.setArguments(new Bundle());
		this.useCase = useCase;
	}

	/**
	 * No-argument path for subclasses, which tags the screen as UNKNOWN; the framework calls a
	 * no-argument constructor when it re-creates a fragment.
	 */
	protected BaseFragment() {
		this(UseCase.UNKNOWN);
	}

	/**
	 * Every single screen must have a white background.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getView().setBackgroundColor(Color.WHITE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title is only set while the fragment is attached and has a use case.
		if (getBaseActivity() != null && useCase != null) {
			getBaseActivity().setTitle(useCase.getLabelResource());
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public UseCase getUseCase() {
		return this.useCase;
	}

	protected MainActivity getBaseActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Does nothing when the field is null or the fragment is detached.
	 */
	public void hideKeyboard(final EditText editText) {
		final FragmentActivity activity = this.getActivity();
		if (editText != null && activity != null) {
			final InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		}
	}

	public void hideFocusOfEditText(final EditText editText) {
		// Turning focusable off drops the current focus; turning focusable-in-touch-mode on then
		// lets the next touch focus the field again.
		editText.setFocusable(false);
		editText.setFocusableInTouchMode(true);
	}

	public void requestFocusOfEditText(final EditText editText) {
		// Focusable must be set before requestFocus, which has no effect on a view that cannot
		// take focus.
		editText.setFocusable(true);
		editText.requestFocus();
		editText.setFocusableInTouchMode(true);
	}
}
