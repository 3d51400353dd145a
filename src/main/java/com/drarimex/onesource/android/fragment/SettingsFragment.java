/*
 * Shows and edits the signed-in user's profile and notification settings, backed by the shared
 * User singleton, SecurePrefs and SettingsClient calls. onCreateView finds the views and binds the
 * click listeners, then starts an async load of the user record whose response fills the fields
 * through populateFields. Profile edits, notification channel toggles, photo uploads and a test
 * push each send their own call, and each shows the shared loading dialog until a callback
 * dismisses it or routes to handleFailure. Most ResponseBody calls go through createCallback, and
 * their handlers check isAdded before touching views, because replies can arrive after the
 * fragment is detached.
 */
package com.drarimex.onesource.android.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.activity.MainActivity;
import com.drarimex.onesource.android.activity.WebViewActivity;
import com.drarimex.onesource.android.model.User;
import com.drarimex.onesource.android.restclient.SettingsClient;
import com.drarimex.onesource.android.restclient.responses.UserResponse;
import com.drarimex.onesource.android.support.FileHelper;
import com.drarimex.onesource.android.ui.AvatarDrawable;
import com.drarimex.onesource.android.ui.DialogUtils;
import com.drarimex.onesource.android.ui.LoadingDialog;
import com.drarimex.onesource.android.util.EmptyImageLoadingListener;
import com.drarimex.onesource.android.util.ImagePicker;
import com.drarimex.onesource.android.util.SecurePrefs;
import com.drarimex.onesource.android.util.StringUtils;
import com.hbb20.CountryCodePicker;
import com.hbb20.InternationalPhoneTextWatcher;
import com.joanzapata.iconify.widget.IconTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every row layout and the edit icon share this fragment as their click listener, so onClick
 * branches on the view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
	private Context context;
	/**
	 * Shared by every request in the fragment; each success path and handleFailure dismiss it.
	 */
	private LoadingDialog loadingDialog;

	private RelativeLayout uploadPhotoLayout;

	private RelativeLayout firstNameLayout;
	private RelativeLayout lastNameLayout;
	private RelativeLayout roleLayout;
	private RelativeLayout buLayout;
	private RelativeLayout phoneLayout;

	private RelativeLayout pushLayout;
	private RelativeLayout sendPushLayout;
	private RelativeLayout smsLayout;
	private RelativeLayout voiceLayout;
	private RelativeLayout emailLayout;

	private RelativeLayout changePasswordLayout;
	private RelativeLayout privacyPolicyLayout;

	/**
	 * Holds the downloaded photo, while userImageView holds the initials avatar; loadProfileImage
	 * and setLetterAvatar switch which one is visible.
	 */
	private CircleImageView userImage;
	private ImageView userImageView;
	private TextView firstNameText;
	private TextView lastNameText;
	private TextView positionText;
	private TextView buText;
	private TextView phoneText;
	private CountryCodePicker countryCodePicker;

	private IconTextView editIcon;
	private Button sendNotificationButton;

	private SwitchCompat pushSwitch;
	private SwitchCompat smsSwitch;
	private SwitchCompat voiceSwitch;
	private SwitchCompat emailSwitch;
	private SwitchCompat biometricSwitch;

	/**
	 * Set false by requestCameraPermission and set back to true in onRequestPermissionsResult, so
	 * row clicks are ignored while the permission prompt is open; the send button's own listener
	 * does not pass through this gate.
	 */
	private boolean clickEnabled = true;

	/**
	 * The arguments bundle is empty; the fragment reads all its data from User and SecurePrefs.
	 */
	public static SettingsFragment newInstance() {
		Bundle args = new Bundle();
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assumes the hosting activity is a MainActivity with a custom action bar view that
		// contains an R.id.title TextView.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		context = getActivity();
		loadingDialog = new LoadingDialog(context);
		if (context != null) {
			ActionBar supportActionBar = ((MainActivity) context).getSupportActionBar();
			if (supportActionBar != null) {
				TextView title = supportActionBar.getCustomView().findViewById(R.id.title);
				title.setText(getString(R.string.title_settings));
			}
		}
		// initComponents must run before bindListeners, which dereferences the fields it assigns;
		// loadSettings then fills them asynchronously, and setEditMode(false) starts the screen
		// read-only.
		initComponents(view);
		bindListeners();
		loadSettings();
		setEditMode(false);
		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Re-enables clicks whether or not the permission was granted, undoing
		// requestCameraPermission.
		clickEnabled = true;
		// Request code 1 matches requestCameraPermission: from Android Q only CAMERA is requested,
		// so one grant is enough, while older versions also ask for external storage and need both
		// results granted before the picker opens.
		if (requestCode == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openImagePicker();
				}
			} else {
				if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					openImagePicker();
				}
			}
		}
	}

	private void initComponents(View view) {
		uploadPhotoLayout = view.findViewById(R.id.rl_settings_upload_photo);

		firstNameLayout = view.findViewById(R.id.rl_settings_firstname);
		lastNameLayout = view.findViewById(R.id.rl_settings_lastname);
		roleLayout = view.findViewById(R.id.rl_settings_role);
		buLayout = view.findViewById(R.id.rl_settings_bu);
		phoneLayout = view.findViewById(R.id.rl_settings_phone);

		pushLayout = view.findViewById(R.id.rl_settings_receive_push_notification);
		sendPushLayout = view.findViewById(R.id.rl_settings_send_push_notification);
		smsLayout = view.findViewById(R.id.rl_settings_sms_notification);
		voiceLayout = view.findViewById(R.id.rl_settings_voice_notification);
		emailLayout = view.findViewById(R.id.rl_settings_email_notification);

		changePasswordLayout = view.findViewById(R.id.rl_settings_change_password);
		privacyPolicyLayout = view.findViewById(R.id.rl_settings_privacy_policy);

		userImage = view.findViewById(R.id.civ_user_image);
		userImageView = view.findViewById(R.id.iv_user_image);
		firstNameText = view.findViewById(R.id.tv_settings_firstname);
		lastNameText = view.findViewById(R.id.tv_settings_lastname);
		positionText = view.findViewById(R.id.tv_settings_position);
		buText = view.findViewById(R.id.tv_settings_bu);
		phoneText = view.findViewById(R.id.tv_settings_phone);
		editIcon = view.findViewById(R.id.itv_edit);
		sendNotificationButton = view.findViewById(R.id.btn_send_notification);

		pushSwitch = view.findViewById(R.id.sw_receive_push_notification);
		smsSwitch = view.findViewById(R.id.sw_sms_notification);
		voiceSwitch = view.findViewById(R.id.sw_voice_notification);
		emailSwitch = view.findViewById(R.id.sw_email_notification);
		biometricSwitch = view.findViewById(R.id.settings_biometric_switch);
		// The switch reflects the stored flag that the listener in bindListeners writes whenever
		// the user toggles it.
		boolean isChecked = SecurePrefs.getSecureObject("biometric_checked", Boolean.class);
		biometricSwitch.setChecked(isChecked);
		countryCodePicker = view.findViewById(R.id.ccp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Row clicks arrive only when the row is enabled, so the text-focus branches fire only in
		// edit mode (see setEditMode).
		if (clickEnabled) {
			if (id == R.id.rl_settings_upload_photo) {
				requestCameraPermission();

			}  else if (id == R.id.rl_settings_firstname || id == R.id.rl_settings_lastname || id == R.id.rl_settings_role || id == R.id.rl_settings_bu) {
				// Relies on the layout order: the editable field is child 1 of these rows and
				// child 2 of the phone row, and the cast in showKeyboard fails if another view
				// type sits there.
				RelativeLayout rl = (RelativeLayout) v;
				View textChild = rl.getChildAt(1);
				showKeyboard(textChild);
			} else if (id == R.id.rl_settings_phone) {
				RelativeLayout rl = (RelativeLayout) v;
				View textChild = rl.getChildAt(2);
				showKeyboard(textChild);
			} else if (id == R.id.rl_settings_receive_push_notification ||
					id == R.id.rl_settings_sms_notification ||
					id == R.id.rl_settings_voice_notification ||
					id == R.id.rl_settings_email_notification) {
				// Child 1 of each notification row must be its SwitchCompat; tapping anywhere on
				// the row flips it and saves the full channel set.
				RelativeLayout rl = (RelativeLayout) v;
				View switchChild = rl.getChildAt(1);
				toggleSwitch(switchChild);
			} else if (id == R.id.rl_settings_send_push_notification) {
				sendPushNotification();

			}  else if (id == R.id.rl_settings_privacy_policy) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("link", "https://portal.example/PrivacyPolicy.html");
				intent.putExtra("title", getString(R.string.privacy_policy));
				intent.putExtra("sectionName", "Documents");
				intent.putExtra("backButton", true);
				startActivity(intent);
			} else if (id == R.id.rl_settings_change_password) {
				String email = User.getInstance().getEmail();
				Intent intent = new Intent(context, WebViewActivity.class);
				// The change-password page is built from the user's company base address plus a
				// page path, with the email and language passed as query parameters.
				intent.putExtra("link", User.getInstance().getCompany() + "/ChangePassword.aspx?email=" + email + "&lng=EN");
				intent.putExtra("title", getString(R.string.change_pass));
				intent.putExtra("sectionName", "Settings");
				intent.putExtra("backButton", true);
				startActivity(intent);

			} else if (id == R.id.itv_edit) {
				toggleEditMode();
			}
		}
	}

	/**
	 * Puts the cursor at the end of the existing text before asking for the soft keyboard;
	 * SHOW_IMPLICIT lets the system decline if a hardware keyboard is present.
	 */
	private void showKeyboard(View v) {
		EditText editText = (EditText) v;
		editText.requestFocus();
		editText.setSelection(editText.getText().length());
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Fallback when the profile photo fails to load: builds a round drawable from the initials
	 * that StringUtils derives from the two names and shows it in userImageView.
	 */
	private void setLetterAvatar(String firstName, String lastName) {
		String initials = StringUtils.getInitials(firstName, lastName);

		AvatarDrawable.AvatarDrawableBuilder avatarDrawableBuilder = AvatarDrawable.builder().beginConfig();
		avatarDrawableBuilder.withBorder(4, R.color.atos_blue_profile);
		avatarDrawableBuilder.textColor(R.color.atos_blue_profile);
		avatarDrawableBuilder.fontSize((int) context.getResources().getDimension(R.dimen.textsize_medium));
		avatarDrawableBuilder.toUpperCase();

		AvatarDrawable avatarDrawable = avatarDrawableBuilder.endConfig().buildRound(initials, 0);
		userImageView.setImageDrawable(avatarDrawable);
		userImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Both branches use request code 1, which onRequestPermissionsResult checks before opening the
	 * picker.
	 */
	private void requestCameraPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		clickEnabled = false;
	}

	/**
	 * Called from both outcomes of loadSettings, so it also dismisses the loading dialog and
	 * renders whatever User currently holds.
	 */
	private void populateFields() {
		loadingDialog.dismiss();
		String firstName = User.getInstance().getFirstName();
		String lastName = User.getInstance().getLastName();
		String bu = User.getInstance().getBU();
		String position = User.getInstance().getPosition();
		// Read from SecurePrefs under the same key that saveNotificationChannels writes, with the
		// server's channel list passed as the second argument.
		String notificationChannels = SecurePrefs.getObject("NotificationChannels", User.getInstance().getNotificationChannels(), String.class);
		String phone = User.getInstance().getPhone().trim();
		loadProfileImage();
		firstNameText.setText(firstName);
		lastNameText.setText(lastName);
		positionText.setText(position);
		buText.setText(bu);

		// setFullNumber lets the picker select the country from the full number, and the stripping
		// below depends on that selection.
		countryCodePicker.setFullNumber(phone.trim());
		phoneText.addTextChangedListener(new InternationalPhoneTextWatcher(context, countryCodePicker.getSelectedCountryNameCode(), countryCodePicker.getSelectedCountryCodeAsInt()));
		if (phone.isEmpty()) {
			phoneText.setText("");
		} else {
			// strip the optional "+" and the country code, leaving the local number
			int startIndex = phone.startsWith("+") ? 1 : 0;
			// Example: phone "+4412345" with selected code "44" gives startIndex 1 and
			// substring(3), leaving "12345".
			phone = phone.substring(startIndex + countryCodePicker.getSelectedCountryCode().length());
			phoneText.setText("");
			phoneText.setText(phone);
			if (phone.isEmpty()) {
				phoneText.setText("");
			}
		}

		// Example: "push,email" checks the push and email switches. Switches are only ever set to
		// true here and are never unchecked, and an empty string splits to one empty token that
		// matches nothing.
		String[] notifications = notificationChannels.split(",");

		for (String notification : notifications) {
			// These switches have no change listeners, so setting them here does not trigger
			// saveNotificationPrefs.
			if (notification.equals("push")) pushSwitch.setChecked(true);
			if (notification.equals("sms")) smsSwitch.setChecked(true);
			if (notification.equals("voice")) voiceSwitch.setChecked(true);
			if (notification.equals("email")) emailSwitch.setChecked(true);
		}
	}

	private void loadSettings() {
		loadingDialog.show();
		// Uses the token and email already held by User; when the reply is successful and has a
		// table, its first row is merged into the singleton before the fields are filled.
		Call<UserResponse> call = SettingsClient.getSettingsUser(User.getInstance().getToken(), User.getInstance().getEmail());
		call.enqueue(new Callback<UserResponse>() {
			@Override
			public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
				if (response.isSuccessful() && response.body() != null) {
					if (response.body().getTable() != null) {
						User user = response.body().getTable().get(0);
						User.updateUser(user);
					}
				}
				// Runs on success, HTTP error or network failure alike, so the screen always
				// leaves the loading state with the best data available.
				populateFields();
			}

			@Override
			public void onFailure(Call<UserResponse> call, Throwable t) {
				populateFields();
			}
		});
	}

	private void loadProfileImage() {
		// The random query value gives every load a new URI, so Universal Image Loader fetches the
		// photo again instead of serving a cached copy, for example after an upload.
		String imageUrl = User.getInstance().getImg() + "?token=" + User.getInstance().getToken() + "&random=" + Math.random();

		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			// Sets up the global ImageLoader once if no other screen has already done so.
			FileHelper.initImageLoader(context);
		}
		imageLoader.loadImage(imageUrl, new EmptyImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				userImage.setImageBitmap(loadedImage);
				userImageView.setVisibility(View.GONE);
				userImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				String firstName = User.getInstance().getFirstName();
				String lastName = User.getInstance().getLastName();
				setLetterAvatar(firstName, lastName);
			}
		});
	}

	/**
	 * The error dialog appears only when FileHelper.checkConnection returns true; the loading
	 * dialog is dismissed either way.
	 */
	private void handleFailure() {
		if (FileHelper.checkConnection(context)) {
			DialogUtils.showErrorDialog(context);
		}
		loadingDialog.dismiss();
	}

	private void bindListeners() {
		uploadPhotoLayout.setOnClickListener(this);
		firstNameLayout.setOnClickListener(this);
		lastNameLayout.setOnClickListener(this);
		roleLayout.setOnClickListener(this);
		buLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		editIcon.setOnClickListener(this);
		pushLayout.setOnClickListener(this);
		smsLayout.setOnClickListener(this);
		voiceLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		sendPushLayout.setOnClickListener(this);
		changePasswordLayout.setOnClickListener(this);
		privacyPolicyLayout.setOnClickListener(this);
		// Clearing the number on country change keeps the local part from being sent with a
		// different country code.
		countryCodePicker.setOnCountryChangeListener(() -> {
			phoneText.setText("");
		});
		sendNotificationButton.setOnClickListener(view -> {
			sendPushNotification();
		});
		// The biometric flag is stored as soon as it is toggled, outside edit mode and without a
		// server call.
		biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			SecurePrefs.saveSecureObject("biometric_checked", isChecked);
		});
	}

	/**
	 * The icon text doubles as the mode flag: edit glyph means view mode. The first press switches
	 * to the save icon and enables editing, and the second press locks the fields and submits
	 * them.
	 */
	private void toggleEditMode() {
		// the icon shows the edit glyph while not in edit mode
		if (editIcon.getText().toString().equalsIgnoreCase("\uf044")) {
			editIcon.setText(R.string.fa_save_icon);
			setEditMode(true);

		} else {
			setEditMode(false);
			loadingDialog.show();
			// The icon goes back to the edit glyph only when the save reply arrives, here or in
			// createCallback's failure path.
			saveUserSettings();
		}
	}

	/**
	 * Disabling the row layouts also stops their clicks from reaching onClick, and the picker is
	 * made clickable only while editing.
	 */
	private void setEditMode(boolean editMode) {
		int color =
			ResourcesCompat.getColor(getResources(), editMode ? R.color.atos_blue_profile : R.color.text_login_input, null);
		firstNameText.setTextColor(color);
		lastNameText.setTextColor(color);
		positionText.setTextColor(color);
		buText.setTextColor(color);
		phoneText.setTextColor(color);

		firstNameText.setEnabled(editMode);
		lastNameText.setEnabled(editMode);
		positionText.setEnabled(editMode);
		buText.setEnabled(editMode);
		phoneText.setEnabled(editMode);

		firstNameLayout.setEnabled(editMode);
		lastNameLayout.setEnabled(editMode);
		roleLayout.setEnabled(editMode);
		buLayout.setEnabled(editMode);
		phoneLayout.setEnabled(editMode);

		countryCodePicker.setCcpClickable(editMode);
	}

	/**
	 * Flips the switch by hand because the row, not the switch, received the tap; the whole
	 * channel set is then sent to the server.
	 */
	private void toggleSwitch(View v) {
		SwitchCompat switchCompat = (SwitchCompat) v;
		boolean checked = !switchCompat.isChecked();
		switchCompat.setChecked(checked);
		saveNotificationPrefs();
	}

	/**
	 * Values are captured before the call so the callback stores exactly what was submitted.
	 */
	private void saveUserSettings() {
		String firstName = firstNameText.getText().toString();
		String lastName = lastNameText.getText().toString();
		String position = positionText.getText().toString();
		String bu = buText.getText().toString();
		String token = User.getInstance().getToken();
		// Example: code "+44" and field text "12345" give "+4412345", the full form that
		// populateFields strips again.
		String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneText.getText().toString();

		loadingDialog.show();
		Call<ResponseBody> call = SettingsClient.updateSettingsUser(token, firstName, lastName, position, bu, phone);
		call.enqueue(createCallback((updateCall, response) -> {
			if (isAdded()) {
				if (response.isSuccessful()) {
					// The local User is updated only after the server accepts the change; the
					// photo reload also refreshes the initials avatar if the names changed.
					saveUserFields(firstName, lastName, bu, position, phone);
					loadProfileImage();
					loadingDialog.dismiss();
				} else {
					handleFailure();
				}
				editIcon.setText(R.string.fa_edit_icon);
			}
		}, true));
	}

	private void saveUserFields(String firstName, String lastName, String bu, String position, String phone) {
		User.getInstance().setFirstName(firstName);
		User.getInstance().setLastName(lastName);
		User.getInstance().setBU(bu);
		User.getInstance().setPosition(position);
		User.getInstance().setPhone(phone);
	}

	/**
	 * Builds the list in fixed order: push and email checked gives "push,email", and none checked
	 * gives "".
	 */
	private void saveNotificationPrefs() {
		List<String> notifications = new ArrayList<>();
		if (pushSwitch.isChecked()) notifications.add("push");
		if (smsSwitch.isChecked()) notifications.add("sms");
		if (voiceSwitch.isChecked()) notifications.add("voice");
		if (emailSwitch.isChecked()) notifications.add("email");

		String notificationChannels = TextUtils.join(",", notifications);

		loadingDialog.show();
		Call<ResponseBody> call = SettingsClient.updateNotificationsPrefs(User.getInstance().getToken(), notificationChannels);
		call.enqueue(createCallback((updateCall, response) -> {
			if (isAdded()) {
				// Success also requires the HTTP reason phrase to be "OK"; only then is the new
				// list saved locally for the next populateFields.
				if (response.isSuccessful() && response.message().equals("OK")) {
					saveNotificationChannels(notificationChannels);
					loadingDialog.dismiss();
				} else {
					handleFailure();
				}
			}
		}, false));
	}

	private void saveNotificationChannels(String notificationChannels) {
		SecurePrefs.saveObject("NotificationChannels", notificationChannels);
	}

	private void openImagePicker() {
		Intent chooserIntent = ImagePicker.createChooserIntent(context, false);

		// Request code 100 is the one onActivityResult checks before handling the chosen image.
		startActivityForResult(chooserIntent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is ignored unless FileHelper.checkConnection returns true, because handling
		// it starts an upload.
		if (requestCode == 100 && FileHelper.checkConnection(context)) {
			handleImageResult(data, resultCode);
		}
	}

	private void handleImageResult(Intent data, int resultCode) {
		// An empty result with a non-empty ImagePicker.photoFile means the camera wrote the photo
		// to that file; otherwise the picked image is decoded from the result intent.
		if (data == null || data.getData() == null) {
			// no picked image: fall back to the photo taken with the camera
			if (ImagePicker.photoFile.length() > 0) {
				uploadPhoto(ImagePicker.saveBitmapToFile(ImagePicker.loadPhotoBitmap(context, true), context, 20));
			}
		} else {
			uploadPhoto(ImagePicker.saveBitmapToFile(ImagePicker.decodeResultBitmap(context, resultCode, data), context, 20));
		}
	}

	/**
	 * On success the response body is the new image id; it is stored in User, the user is
	 * persisted through SecurePrefs, and the photo is reloaded.
	 */
	private void uploadPhoto(File photoFile) {
		loadingDialog.show();

		Call<ResponseBody> call = SettingsClient.updatePhotoUser(User.getInstance().getToken(), photoFile);
		call.enqueue(createCallback((updateCall, response) -> {
			if (isAdded()) {
				if (response.isSuccessful() && response.body() != null) {

					try {
						String imgId = response.body().string();
						User.getInstance().setImg(imgId);

						SecurePrefs.saveUser(User.getInstance());
						loadProfileImage();
						Toast.makeText(context, "Photo updated successfully", Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						handleFailure();
					}
				} else {
					handleFailure();
				}
			}
			// Dismisses the dialog even when the fragment is no longer added, so it does not stay
			// on screen.
			loadingDialog.dismiss();
		}, false));
	}

	/**
	 * Two chained requests: the first creates the notification and returns a group id as its body,
	 * and the second sends a batch whose link points to the company's push item page for that id.
	 */
	private void sendPushNotification() {
		loadingDialog.show();
		Call<ResponseBody> call;
		String token = User.getInstance().getToken();
		String email = User.getInstance().getEmail();
		try {
			call = SettingsClient.createPushNotification(token, email);
			call.enqueue(createCallback((createCall, response) -> {
				if (response.isSuccessful() && response.message().equals("OK") && response.body() != null) {
					try {
						String groupID = response.body().string();
						// Reading the body can throw IOException, which is routed to handleFailure
						// like a failed reply.
						Call<ResponseBody> sendBatchCall = SettingsClient.sendNotificationBatch(email, token, User.getInstance().getCompany() + "/PushItemPage.aspx?id=" + groupID);
						sendBatchCall.enqueue(createCallback((batchCall, batchResponse) -> {
							if (isAdded()) {
								if (batchResponse.isSuccessful() && batchResponse.message().equals("OK")) {
									Toast.makeText(context, R.string.push_sent, Toast.LENGTH_SHORT).show();
									loadingDialog.dismiss();
								} else {
									handleFailure();
								}
							}
						}, false));
					} catch (IOException e) {
						handleFailure();
					}
				} else if (isAdded()) {
					handleFailure();
				}
			}, false));
		} catch (UnsupportedEncodingException e) {
			handleFailure();
		}
	}

	/**
	 * Every HTTP reply, successful or not, goes to the handler, while network failures go to
	 * handleFailure. shouldStopEdit is true only for the profile save, so the icon leaves the save
	 * state even when the request never completes.
	 */
	private Callback<ResponseBody> createCallback(ResponseHandler handler, boolean shouldStopEdit) {
		return new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				handler.onResult(call, response);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (isAdded()) {
					handleFailure();
					if (shouldStopEdit) editIcon.setText(R.string.fa_edit_icon);
				}
			}
		};
	}

	/**
	 * Lets each request supply its reply handling as a lambda while createCallback supplies the
	 * shared failure path.
	 */
	private interface ResponseHandler {
		void onResult(Call<ResponseBody> call, Response<ResponseBody> response);
	}
}
