/*
 * Collects a username, password and account type, and starts a background login once both fields
 * are nonblank and a network is available. onCreate wires text watchers that revalidate each field
 * on every edit, hides the keyboard when a field loses focus or the form is tapped, clears the
 * stored cookie, and shows the app's version name. onResume reads the shared host and, when it is
 * empty, opens the host-entry screen with request code 1. onActivityResult closes this screen if
 * that host screen is cancelled. The segmented control writes accountType, and submitForm reads
 * it.
 */
package mil.nga.tearline.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.task.LoginTask;

public class LoginPageActivity extends AppCompatActivity
{
	private EditText inputUser;
	private EditText inputPass;
	private TextInputLayout inputUserParent;
	private TextInputLayout inputPassParent;
	private TextView hostTextView;
	/**
	 * Matches the option taken as selected at start. Only the segmented listener changes it, and
	 * submitForm passes it to LoginTask.
	 */
	private String accountType = "Disadvantaged";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_page);

		LinearLayout loginForm = findViewById(R.id.table);
		loginForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.hideKeyboard(getApplicationContext(), v);
			}
		});

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("LoginPageActivity", e.toString());
		}
		String version = pInfo.versionName;
		TextView versionNumber = (TextView) findViewById(R.id.versionNumber);
		versionNumber.setText("Version: " + version);

		UserAuthentication userAuthentication = UserAuthentication.getInstance(getApplicationContext());
		// Stores an empty cookie, so the shared authentication state holds no session each time
		// this screen is created.
		userAuthentication.setCookie("");

		inputUserParent = (TextInputLayout) findViewById(R.id.userParent);
		inputPassParent = (TextInputLayout) findViewById(R.id.passParent);
		inputUser = (EditText) findViewById(R.id.user);
		inputUser.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Each edit revalidates, so the error appears or clears as the user types.
				// Emptying the field also pulls focus back to it through requestFocus.
				validateUser();
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		inputUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					Helper.hideKeyboard(getApplicationContext(), v);
				}
			}
		});
		inputPass = (EditText) findViewById(R.id.pass);
		inputPass.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				validatePass();
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		inputPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					Helper.hideKeyboard(getApplicationContext(), v);
				}
			}
		});
		hostTextView = findViewById(R.id.host);
		com.rey.material.widget.Switch showPassword = findViewById(R.id.showPassword);
		showPassword.setOnCheckedChangeListener(new com.rey.material.widget.Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(com.rey.material.widget.Switch buttonView, boolean isChecked) {
				if (!isChecked) {
					inputPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					inputPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented);
		segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Helper.hideKeyboard(getApplicationContext(), segmented);
				// Any other checked id leaves accountType as it was.
				if (checkedId == R.id.disadvantaged) {
					accountType = "Disadvantaged";
				} else if (checkedId == R.id.austere) {
					accountType = "Austere";
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Host host = Host.getInstance(getApplicationContext());
		String hostUrl = host.getUrl();

		// An empty host means none has been set yet, so the host screen opens first. Its result
		// comes back to onActivityResult under request code 1.
		if (hostUrl.equals(""))
			startActivityForResult(new Intent(this, SetBaseUrlActivity.class), 1);

		// This runs even when the host screen was just launched, so the view shows the empty
		// string until onResume runs again after that screen returns.
		hostTextView.setText(hostUrl);
	}

	public void submitForm(View view)
	{
		Helper.hideKeyboard(getApplicationContext(), getCurrentFocus());
		// Because && short-circuits, validatePass is not called while the username is blank. Only
		// the username error shows, and focus goes to that field.
		if (validateUser() && validatePass()) {
			inputPassParent.setErrorEnabled(false);

			String username = inputUser.getText().toString();
			String password = inputPass.getText().toString();

			if (Helper.isNetworkAvailable(this)) {
				LoginTask loginTask = new LoginTask(this, accountType, username, password);
				// Running on the thread-pool executor lets the login run beside other AsyncTasks
				// instead of waiting in the default serial queue.
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Helper.makeToast(this, "No internet connection");
			}
		}
	}

	public void changeHost(View view)
	{
		// Uses the same request code 1 as onResume, so cancelling a host change also finishes this
		// activity.
		startActivityForResult(new Intent(this, SetBaseUrlActivity.class), 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled host screen closes the login screen, for example on a back press. An OK
		// result falls through, and onResume then shows the new host.
		if (requestCode == 1)
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
	}

	/**
	 * Returns true only for a nonblank username; trim makes a whitespace-only entry count as
	 * empty. On success it clears any earlier error.
	 */
	private boolean validateUser() {
		if (inputUser.getText().toString().trim().isEmpty()) {
			inputUserParent.setError("Enter a Username");
			requestFocus(inputUser);
			return false;
		} else {
			inputUserParent.setErrorEnabled(false);
		}

		return true;
	}

	private boolean validatePass() {
		if (inputPass.getText().toString().trim().isEmpty()) {
			inputPassParent.setError("Enter a Password");
			requestFocus(inputPass);
			return false;
		} else {
			inputPassParent.setErrorEnabled(false);
		}

		return true;
	}

	/**
	 * The window keeps the soft keyboard visible only when the view actually takes focus.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
