/*
 * Lets the user edit the first and last name held by UserAuthentication. onCreate fills both
 * fields from the stored profile and hides the keyboard when a field loses focus or the
 * surrounding table is tapped. submitForm checks that both fields are non-blank, then hands the
 * entered text to UpdateProfileTask, which performs the update.
 */
package mil.nga.tearline.options;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.UserAuthentication;
import mil.nga.tearline.utility.task.UpdateProfileTask;

/**
 * Change user's name to input text
 */
public class ProfileInfoActivity extends AppCompatActivity {
    /**
     * Input fields and the TextInputLayouts around them; the layouts show validation errors, while
     * the fields hold the text that gets submitted.
     */
    private EditText firstView, lastView;
    private TextInputLayout firstParent, lastParent;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_update_profile);

        final LinearLayout table = findViewById(R.id.table);
        // Hide keyboard when clicking outside EditText field
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.hideKeyboard(getApplicationContext(), table);
            }
        });

        // Display current user profile information
        firstParent = findViewById(R.id.firstParent);
        lastParent = findViewById(R.id.lastParent);

        firstView = findViewById(R.id.inputFirst);
        firstView.setText(UserAuthentication.getInstance(getApplicationContext()).getFirstname());
        firstView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // If lose focus from EditText field, hide keyboard
                    Helper.hideKeyboard(getApplicationContext(), view);
                }
            }
        });

        lastView = findViewById(R.id.inputLast);
        lastView.setText(UserAuthentication.getInstance(getApplicationContext()).getLastname());
        lastView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // If lose focus from EditText field, hide keyboard
                    Helper.hideKeyboard(getApplicationContext(), view);
                }
            }
        });
    }

    // Submit form upon submit button clicked
    public void submitForm(View view) {
        // Short-circuit: when the first name is blank, validateLast never runs, so only the first
        // field shows an error and takes focus, and any earlier error on the last field stays
        // until the next submit.
        if (!validateFirst() || !validateLast()) {
            return;
        }

        // Text is sent as typed, not trimmed, so " Ann " passes validation and is submitted with
        // its spaces.
        String first = firstView.getText().toString();
        String last = lastView.getText().toString();
        Helper.hideKeyboard(getApplicationContext(), firstView);
        new UpdateProfileTask(ProfileInfoActivity.this, first, last).execute();
    }

    // Validate first name entered is not empty
    private boolean validateFirst() {
        // Whitespace-only input counts as empty; for example "   " trims to "" and fails.
        if (firstView.getText().toString().trim().isEmpty()) {
            firstParent.setError("Enter first name.");
            requestFocus(firstView);
            return false;
        } else {
            // Clears any earlier error message along with the space the layout reserved for it.
            firstParent.setErrorEnabled(false);
            return true;
        }
    }

    // Validate last name entered is not empty
    private boolean validateLast() {
        if (lastView.getText().toString().trim().isEmpty()) {
            lastParent.setError("Enter last name.");
            requestFocus(lastView);
            return false;
        } else {
            lastParent.setErrorEnabled(false);
            return true;
        }
    }

    // Confirms editable field for user to input text
    private void requestFocus(View view) {
        // The keyboard is forced visible only if the field actually accepted focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
