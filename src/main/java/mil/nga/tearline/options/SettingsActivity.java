package mil.nga.tearline.options;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elmargomez.typer.Typer;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.login.LoginPageActivity;
import mil.nga.tearline.main.MainActivity;
import mil.nga.tearline.options.attribution.SourcesActivity;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.CategoryData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.Host;
import mil.nga.tearline.utility.UserAuthentication;

/**
 * Contains options for user settings
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Holds the shown name, or PUBLIC when there is no session; the click handlers compare against
     * PUBLIC.
     */
    private String displayName;
    private final String PUBLIC = "Public";
    private TextView usernameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // Display the user's name, or the public state when not logged in
        displayName = UserAuthentication.getInstance(this).getDisplayName();
        // An empty cookie means logged out, and this overrides any stored display name.
        if (UserAuthentication.getInstance(getApplicationContext()).getCookie().isEmpty()) {
            displayName = PUBLIC;
        }
        // Get current version name of the application
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SettingsActivity", e.toString());
        }
        // Fallback shown when the package info lookup fails.
        String versionName = "1";
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        TextView version = findViewById(R.id.versionNumber);
        version.setText(versionName);

        // User-friendly font
        Toolbar toolbar = findViewById(R.id.toolbar_top);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(Typer.set(this).getFont("Roboto-Light.ttf"));

        // Open the list of attribution sources
        TextView sources = findViewById(R.id.sources);
        sources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SourcesActivity.class);
                startActivity(intent);
            }
        });

        TextView usernameBox = findViewById(R.id.userView);
        usernameBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user whose real display name is "Public" is treated as logged out as well.
                if (!displayName.equals(PUBLIC)) {
                    // if user is logged in, user can change display name
                    Intent updateProfileIntent = new Intent(SettingsActivity.this, ProfileInfoActivity.class);
                    // Request code 1 must match the check in onActivityResult so the name
                    // refreshes after editing.
                    startActivityForResult(updateProfileIntent, 1);
                } else {
                    // if user is at a public login state
                    Helper.makeToast(SettingsActivity.this, "Login to View Profile");
                }
            }
        });

        // Handle on click for user to edit profile name
        usernameView = findViewById(R.id.username);
        usernameView.setText(displayName);
        usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!displayName.equals(PUBLIC)) {
                    // if user is logged in, user can change display name
                    Intent updateProfileIntent = new Intent(SettingsActivity.this, ProfileInfoActivity.class);
                    startActivityForResult(updateProfileIntent, 1);
                } else {
                    // if user is at a public login state
                    Helper.makeToast(SettingsActivity.this, "Login to View Profile");
                }
            }
        });

        // Options that open the about page externally
        TextView aboutProgram = findViewById(R.id.aboutProgram);
        aboutProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUrlExternal();
            }
        });

        TextView programExplainer = findViewById(R.id.programExplainer);
        programExplainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchUrlExternal();
            }
        });

        // Option that will log users out from Tearline
        boolean loggedIn = !UserAuthentication.getInstance(getApplicationContext()).getCookie().isEmpty();
        TextView logout = findViewById(R.id.logout);
        logout.setText(loggedIn ? "Logout" : "Login");
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutLogin();
            }
        });

        // Brief caption underneath logout button
        TextView loginDescription = findViewById(R.id.loginDescription);
        loginDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutLogin();
            }
        });

        // style the settings with headers and separators
        if (loggedIn) {
            loginDescription.setVisibility(View.GONE);
            logout.setBackground(getResources().getDrawable(R.drawable.settings_divider_top_bottom));
            // Padding is given in dp and converted to pixels, e.g. 10 dp at density 2.0 becomes 20
            // px; ceil rounds fractional densities upward.
            float density = getApplicationContext().getResources().getDisplayMetrics().density;
//          adding extra padding at the bottom of the Logout item
            int pixels = (int) Math.ceil(10 * density);
            logout.setPadding(logout.getPaddingStart(), logout.getPaddingTop(), logout.getPaddingEnd(), pixels);
        } else {
            loginDescription.setVisibility(View.VISIBLE);
            logout.setBackground(getResources().getDrawable(R.drawable.settings_divider_top));
            float density = getApplicationContext().getResources().getDisplayMetrics().density;
//          adding extra padding at the bottom of the Logout item
            int pixels = (int) Math.ceil(5 * density);
            logout.setPadding(logout.getPaddingStart(), logout.getPaddingTop(), logout.getPaddingEnd(), pixels);
        }

//      Display network address in settings
        TextView baseUrlView = findViewById(R.id.baseUrl);
        baseUrlView.setText(Host.getInstance(getApplicationContext()).getUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the name only after a successful edit from ProfileInfoActivity (request code
        // 1).
        if (requestCode == 1 && resultCode == RESULT_OK) {
            displayName = UserAuthentication.getInstance(this).getDisplayName();
            // An empty display name falls back to PUBLIC, which also turns off the edit path in
            // the click handlers.
            if (displayName.isEmpty()) {
                displayName = PUBLIC;
            }
            usernameView.setText(displayName);
        }
    }

    // Logout user from Tearline features
    public void logoutLogin() {
        if (!UserAuthentication.getInstance(getApplicationContext()).getCookie().isEmpty()) {
            // Create Dialog object to confirm logout action
            final Dialog dialog = new Dialog(this);
            try {
                // The title feature has to be requested before setContentView, or the window
                // raises an error.
                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
            } catch (NullPointerException e) {
                Log.e("SettingsActivity", e.toString());
            }
            dialog.setContentView(R.layout.dialog_logout);
            dialog.show();
            // Not cancelable, so the user has to choose either submit or close.
            dialog.setCancelable(false);

            // If user confirms logout action, user will not have access to Tearline features nor articles
            Button submit = dialog.findViewById(R.id.submit);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty term/article tables and clear user authentication data
                    new ArticleData(SettingsActivity.this).emptyTable();
                    new CategoryData(SettingsActivity.this).emptyTable();
                    UserAuthentication.getInstance(getApplicationContext()).clear();

                    // Logout user and redirect to MainActivity
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing closes this screen so Back does not return to settings with the
                    // old logged-in state.
                    finish();
                    dialog.dismiss();
                }
            });

            // If user cancels logout action, close dialog
            Button close = dialog.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            // if user is logged out, return user back to login activity
            Intent intent = new Intent(this, LoginPageActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // Open the about page in an external app
    protected void launchUrlExternal() {
        Uri address = Uri.parse(Host.getInstance(getApplicationContext()).getUrl() + "/about-tearline/");
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        // The intent starts only when some app can handle it, which avoids
        // ActivityNotFoundException.
        if (openLinkIntent.resolveActivity(getPackageManager()) != null) startActivity(openLinkIntent);
    }
}
