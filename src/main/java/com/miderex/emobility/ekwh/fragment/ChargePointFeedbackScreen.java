/*
 * Lets the user send feedback about a charge point: a subject, a message, a reply email and phone,
 * and on devices with a camera an optional photo. onCreateView reads the contract id and charge
 * point name from the arguments. init then wires the thumbnail, delete, send and discard controls
 * and prefills the reply fields from stored feedback info. The camera app writes the photo to a
 * file on external storage; onActivityResult shows it as a rotated thumbnail, and the file is
 * rewritten rotated before upload. Send builds a multipart body, stores the reply details and runs
 * SendFeedback, which pops this screen and shows a toast on success.
 */
package com.miderex.emobility.ekwh.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.http.JSONEntity;
import com.miderex.emobility.ekwh.http.RestClient;
import com.miderex.emobility.ekwh.util.DimensionsUtils;

import ekwh.model.FeedbackInfo;
import ekwh.model.request.ChargePointFeedbackRequest;
import ekwh.model.response.FeedbackResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ChargePointFeedbackScreen extends BaseFragment {

	/**
	 * Request code that ties the camera result in onActivityResult to the intent started by
	 * takeFeedbackPhoto.
	 */
	private static final int CAPTURE_FEEDBACK_PHOTO_CODE = 43981;
	private Spinner subject;
	private EditText message;
	private EditText email;
	private EditText phone;

	private String contract;
	private String cpName;

	/**
	 * Set together in takeFeedbackPhoto and cleared together by the delete button. A non-null file
	 * means the photo is attached on send.
	 */
	private File feedbackFileName;
	private Uri feedbackUri;

	/**
	 * Assigned only when a camera is available. Otherwise they stay null, which processPhoto and
	 * onActivityResult check for.
	 */
	private ImageView thumbnail;
	private ImageButton deleteImage;

	public ChargePointFeedbackScreen(final UseCase useCase) {
		super(useCase);
	}

	/**
	 * Must be left public!
	 * */
	public ChargePointFeedbackScreen() {
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_charge_point_feedback, container, false);

		contract = getArguments().getString("EKWH_CONTRACT_ID");
		cpName = getArguments().getString("EKWH_CHARGE_POINT_NAME");

		init(view, savedInstanceState);

		return view;
	}

	private void init(final View view, final Bundle savedInstanceState) {
		// Without a camera the whole thumbnail area is hidden, and no photo can be taken.
		if (getBaseActivity().isCameraAvailable()) {
			thumbnail = ((ImageView) view.findViewById(R.id.iv_thumbnail));
			thumbnail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					takeFeedbackPhoto();
				}
			});
			deleteImage = (ImageButton) view.findViewById(R.id.im_delete);
			deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The thumbnail is reset to the camera icon only if a photo was set. The
					// fields are cleared either way, so nothing is attached on send.
					if (feedbackUri != null) {
						thumbnail.setImageResource(R.drawable.ic_camera);
						thumbnail.setBackgroundResource(R.drawable.thumbnail_selector);
						deleteImage.setVisibility(View.GONE);
					}
					feedbackUri = null;
					feedbackFileName = null;
				}
			});
			// When the view is rebuilt while a photo is still held, the delete button stays
			// visible.
			if (feedbackUri == null) {
				deleteImage.setVisibility(View.GONE);
			}
			else {
				deleteImage.setVisibility(View.VISIBLE);
			}
		}
		else {
			view.findViewById(R.id.fl_thumbnail_wrapper).setVisibility(View.GONE);
		}

		subject = (Spinner) view.findViewById(R.id.sp_fb_subject);
		message = (EditText) view.findViewById(R.id.et_message);
		email = (EditText) view.findViewById(R.id.et_email);
		phone = (EditText) view.findViewById(R.id.et_phone);
		// Prefills the reply email and phone from what saveFeedbackInfo stored on an earlier send,
		// if anything.
		final FeedbackInfo feedbackInfo = getBaseActivity().getFeedbackInfo();
		if (feedbackInfo != null) {
			email.setText(feedbackInfo.getEmail());
			phone.setText(feedbackInfo.getPhone());
		}

		final Button sendButton = (Button) view.findViewById(R.id.btn_cp_feedback_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				// Text parts are contractId, subject (the text of the selected spinner item),
				// message, replyEmail and replyPhone. getText turns missing fields into empty
				// strings.
				final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create()
						.addTextBody("contractId", contract).addTextBody("subject", subject.getSelectedItem().toString())
						.addTextBody("message", getText(message)).addTextBody("replyEmail", getText(email))
						.addTextBody("replyPhone", getText(phone));
				// The photo file is rotated and recompressed in place before it is added, so the
				// upload carries the turned image.
				if (feedbackFileName != null) {
					rotateAttachment();
					entityBuilder.addBinaryBody("attachment", feedbackFileName);
				}

				// The reply details are stored before the request starts, whether or not the
				// request later succeeds.
				saveFeedbackInfo();

				final HttpEntity entity = entityBuilder.build();
				final ChargePointFeedbackRequest.Builder builder = new ChargePointFeedbackRequest.Builder();
				final ChargePointFeedbackRequest feedbackRequest = builder.chargePoint(cpName).mpEntity(entity).build();

				(new SendFeedback()).withoutOverlay().execute(feedbackRequest);
				getBaseActivity().showProgressOverlay();
			}
		});

		final Button discardButton = (Button) view.findViewById(R.id.btn_cp_feedback_discard);
		discardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				// Discard only leaves the screen; nothing that was entered is saved.
				getBaseActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	private String getText(final EditText textField) {
		// Returns an empty string for a missing field or null text, so these text parts never get
		// a null value.
		return textField != null && textField.getText() != null ? textField.getText().toString() : "";
	}

	private void saveFeedbackInfo() {
		// Stores the email and phone as a JSON map string under EKWH_FEEDBACK_INFO, committed
		// synchronously.
		getBaseActivity().getPreferenceEditor()
				.putString("EKWH_FEEDBACK_INFO",
						JSONEntity.parseSimpleMapEntity(
								FeedbackInfo.getEntityMap(email.getText().toString(), phone.getText().toString()))
								.toEntityString()).commit();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled captures and other request codes are ignored, leaving the thumbnail and the
		// delete button as they were.
		if (requestCode == CAPTURE_FEEDBACK_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
			processPhoto();
			if (deleteImage != null) {
				deleteImage.setVisibility(View.VISIBLE);
			}
		}
	}

	public void takeFeedbackPhoto() {
		// Every capture goes to the same file at the root of external storage, so a new photo
		// overwrites the previous one.
		feedbackFileName = new File(Environment.getExternalStorageDirectory() + "/feedback.jpg");
		feedbackUri = Uri.fromFile(feedbackFileName);

		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, feedbackUri);

		// Started through the activity with this fragment, so the result is delivered to this
		// fragment's onActivityResult.
		getBaseActivity().startActivityFromFragment(this, cameraIntent, CAPTURE_FEEDBACK_PHOTO_CODE);
	}

	protected void processPhoto() {
		if (feedbackFileName != null) {
			final int rotationDegree = getPictureOrientation();

			// Target edge of the thumbnail: 60 dp, converted to pixels.
			final int targetDimen = DimensionsUtils.dpToPx(60);

			final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// This first pass reads only the image size and allocates no pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(feedbackFileName.getAbsolutePath(), bmOptions);
			final int photoW = bmOptions.outWidth;
			final int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			final int scaleFactor = Math.min(photoW / targetDimen, photoH / targetDimen);

			// The sample size is the smaller of the width and height ratios to the target. For a
			// 3000x4000 photo and a 120 px target it is min(25, 33) = 25, and the decoder may
			// round this down to a power of two.
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;

			Bitmap bitmap = BitmapFactory.decodeFile(feedbackFileName.getAbsolutePath(), bmOptions);
			// Only the rotations that getPictureOrientation maps are applied; 0 leaves the bitmap
			// as decoded.
			if (rotationDegree != 0) {
				final Matrix matrix = new Matrix();
				matrix.postRotate(rotationDegree);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

			if (thumbnail != null) {
				thumbnail.setImageBitmap(bitmap);
				thumbnail.setBackgroundResource(R.drawable.thumbnail_selector);
			}
		}
	}

	private int getPictureOrientation() {
		// A read error is logged and leaves the orientation undefined, which maps to no rotation.
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		try {
			final ExifInterface exif = new ExifInterface(feedbackFileName.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (final IOException ioEx) {
			Log.e("ekwh", "", ioEx);
		}

		int rotationDegree = 0;
		// Only 90, 180 and 270 degree rotations are recognised; mirrored and other orientations
		// give 0.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			rotationDegree = 270;
		}
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			rotationDegree = 90;
		}
		if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			rotationDegree = 180;
		}

		return rotationDegree;
	}

	private void rotateAttachment() {
		if (feedbackFileName != null) {
			final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			// The attachment is decoded at half width and height, so a 4000x3000 photo is uploaded
			// as 2000x1500, or as 1500x2000 after a 90 degree turn.
			bmpFactoryOptions.inSampleSize = 2;
			bmpFactoryOptions.inJustDecodeBounds = false;

			Bitmap bitmap = BitmapFactory.decodeFile(feedbackFileName.getAbsolutePath(), bmpFactoryOptions);

			final Matrix matrix = new Matrix();

			// The rotation is applied even when it is 0, so every send decodes and re-encodes the
			// photo.
			matrix.postRotate(getPictureOrientation());

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			FileOutputStream out = null;
			try {
				// Overwrites the captured file with the rotated image as JPEG at quality 75.
				out = new FileOutputStream(feedbackFileName);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			catch (final Exception exception) {
				Log.e("ekwh", "", exception);
			}
			finally {
				// The stream is closed in finally, so it is released even when compression throws.
				try {
					if (out != null) {
						out.close();
					}
				}
				catch (final IOException ioEx) {
					Log.e("ekwh", "", ioEx);
				}
			}
		}
	}

	/**
	 * Runs the feedback request against the REST client in the background.
	 */
	private class SendFeedback extends RestAsyncTask<ChargePointFeedbackRequest, FeedbackResponse> {

		private SendFeedback() {
			// Bound to the activity when the task is created, and typed as a progress-overlay
			// task.
			super(ChargePointFeedbackScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
		}

		@Override
		protected FeedbackResponse doInBack(final RestClient restClient, final ChargePointFeedbackRequest params) {
			return params.execute(restClient);
		}

		@Override
		protected void onRestPostSuccessExe(final FeedbackResponse response) {
			// On success, pops this screen off the back stack and shows a short toast, but only if
			// there is still an activity to act on.
			if (getBaseActivity() != null) {
				getBaseActivity().getSupportFragmentManager().popBackStack();
				getBaseActivity().showToast(ChargePointFeedbackScreen.this.getString(R.string.FB_INFO_MESSAGE),
						Toast.LENGTH_SHORT, false);
			}
		}
		
		@Override
		protected void onPreExe() {
			// Closes the keyboard for all three text fields before the request runs.
			hideKeyboard(message);
			hideKeyboard(email);
			hideKeyboard(phone);
		}
	}
}
