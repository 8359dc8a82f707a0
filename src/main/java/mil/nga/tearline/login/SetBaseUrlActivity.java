/*
 * Lets the user enter or change the server host and saves it in the shared Host instance once it
 * passes a format check. The field is filled with the current host, and the instructions are
 * hidden whenever a host already exists. On submit, a blank entry or one that fails the pattern
 * shows an error. A match loses its single trailing slash, if it has one, then sets RESULT_OK for
 * the caller and is saved.
 */
package mil.nga.tearline.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;

public class SetBaseUrlActivity extends AppCompatActivity
{
	private TextInputLayout newHostParent;
	private EditText newHost;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Host host = Host.getInstance(getApplicationContext());
		String hostString = host.getUrl();

		setContentView(R.layout.activity_set_base_url);

		LinearLayout newHostForm = findViewById(R.id.table);
		newHostForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.hideKeyboard(getApplicationContext(), v);
			}
		});

		newHostParent = (TextInputLayout) findViewById(R.id.newHostParent);
		newHost = (EditText) findViewById(R.id.newHost);
		newHost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					Helper.hideKeyboard(getApplicationContext(), v);
				}
			}
		});

		Button submit = (Button) findViewById(R.id.submit);
		TextView instructions = (TextView) findViewById(R.id.instructions);

		// Instructions appear only on first setup, when no host is stored.
		if (!hostString.isEmpty())
			instructions.setVisibility(View.GONE);

		newHost.setText(hostString);

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Helper.hideKeyboard(getApplicationContext(), v);

				if (newHost.getText().toString().trim().isEmpty()) {
					newHostParent.setError("Enter valid host");
					newHostParent.setErrorEnabled(true);
				} else {
					newHostParent.setErrorEnabled(false);

					String enteredHost = newHost.getText().toString();

					Pattern urlPattern = Pattern.compile("^https://(\\w|-|\\.)*?tearline\\.mil/?$", Pattern.CASE_INSENSITIVE);
					Matcher m = urlPattern.matcher(enteredHost);

					if (!m.matches()) {
						newHostParent.setError("Enter valid host");
						newHostParent.setErrorEnabled(true);
					} else {
						// The pattern allows at most one trailing slash, so removing one character
						// means the stored host never ends in a slash.
						if (enteredHost.endsWith("/"))
							enteredHost = enteredHost.substring(0, enteredHost.length() - 1);

						// The Intent carries no data; LoginPageActivity checks only the result
						// code, and a back press instead gives RESULT_CANCELED.
						Intent data = new Intent();
						setResult(RESULT_OK, data);
						finish();
						host.setUrl(enteredHost);
					}
				}
			}
		});
	}
}
