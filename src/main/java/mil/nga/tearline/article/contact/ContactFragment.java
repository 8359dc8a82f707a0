/*
 * Lets the reader send a question about an article to its authors. The title and article id come
 * from the parent fragment's arguments or from the activity intent. loadPage joins the authors'
 * email addresses from ArticleData. Submitting non-blank text opens a confirm dialog whose Submit
 * button passes everything to ContactAuthorTask. The body field is revalidated on every edit, and
 * the keyboard is hidden on outside clicks, loss of focus, submit and pause.
 */
package mil.nga.tearline.article.contact;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elmargomez.typer.Typer;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.ArticleData;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.ContactAuthorTask;

/**
 * Input Perspectives and submit to contact author.
 */
public class ContactFragment extends Fragment {

    /**
     * Comma-separated author addresses, built by loadPage and passed to ContactAuthorTask.
     */
    private String authorEmailArgument;

    private String articleTitle;
    /**
     * Body text captured when the form passes validation, so the dialog's Submit sends the text as
     * it was when the dialog opened.
     */
    private String questionBody;
    private int articleId;
    private TextInputLayout inputBodyParent;
    private EditText inputBody;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieves the article title and id.
        if (getParentFragment() != null) {
            // Inside a pager built on a child fragment manager, as in ArticlePageLandFragment,
            // this fragment has a parent and reads that parent's arguments. Hosted directly, it
            // reads the activity intent extras instead.
            articleTitle = getParentFragment().getArguments().getString("title");
            articleId = getParentFragment().getArguments().getInt("articleId");
        } else {
            articleTitle = Objects.requireNonNull(getActivity()).getIntent().getStringExtra("title");
            articleId = Objects.requireNonNull(getActivity().getIntent().getExtras()).getInt("articleId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        LinearLayout staticLayout = (LinearLayout) view.findViewById(R.id.contactLayout);

        // Hides the keyboard on the click outside of edit texts.
        staticLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);
            }
        });

        // Set standardized font configurations.
        TextView title = (TextView) view.findViewById(R.id.title);
        Typeface robotoMedium = Typer.set(getActivity()).getFont("Roboto-Medium.ttf");
        title.setTypeface(robotoMedium);
        TextView descripTitle = (TextView) view.findViewById(R.id.descripTitle);
        Typeface robotoLight = Typer.set(getActivity()).getFont("Roboto-Light.ttf");
        descripTitle.setTypeface(robotoLight);

        // Body edit text.
        inputBodyParent = (TextInputLayout) view.findViewById(R.id.inputBodyParent);
        inputBody = (EditText) view.findViewById(R.id.inputBody);
        // Validating after every change shows the error as soon as the field becomes blank and
        // clears it once text is entered.
        inputBody.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateBody();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Closes the keyboard when the body field loses focus.
        inputBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);
                }
            }
        });

        // Submits the form.
        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        // Creates the web view and ensures it is not visible.
        WebView webView = new WebView(getActivity());
        staticLayout.addView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        webView.setVisibility(View.GONE);

        // Author addresses are resolved once, each time the view is created.
        loadPage();

        return view;
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the screen, using whichever view currently
        // has focus.
        Helper.hideKeyboard(Objects.requireNonNull(getContext()), Objects.requireNonNull(getActivity()).getCurrentFocus());
        super.onPause();
    }

    public void loadPage() {

        // Retrieves authors' email addresses.
        ArticleData data = new ArticleData(getActivity());
        JsonArray authors = data.getAuthors(articleId);

        authorEmailArgument = "";

        StringBuilder sb = new StringBuilder();
        // Joins addresses with commas and no spaces: authors with addresses A and B give "A,B".
        // With no authors the joined string stays empty.
        for (int i = 0; i < authors.size(); i++) {
            String emailAddress = authors.get(i).getAsJsonObject().get("email_address").getAsString();

            if (i == 0) {
                sb.append(emailAddress);
            } else {
                sb.append(",").append(emailAddress);
            }
        }
        authorEmailArgument = sb.toString();
    }

    private void submitForm() {
        Helper.hideKeyboard(Objects.requireNonNull(getContext()), Objects.requireNonNull(getActivity()).getCurrentFocus());

        // Network is checked before validation, so an offline submit only shows the toast and
        // leaves any field error as it was.
        if (Helper.isNetworkAvailable(getActivity())) {
            // validateBody also sets or clears the field's error, so a blank body shows the
            // message and opens no dialog.
            if (validateBody()) {
                questionBody = inputBody.getText().toString();

                // Creates Dialog for Submit button. Responds to "Close" by closing dialog,
                // "Submit" by sending query and notifying the user.
                final Dialog dialog = new Dialog(getActivity());
                // requestFeature must be called before setContentView; the window rejects feature
                // requests once content has been added.
                Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_submit);
                dialog.show();

                Button submitButton = (Button) dialog.findViewById(R.id.submit);
                submitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Send query in background and set fields to initial values.
                        new ContactAuthorTask(getActivity(), articleId, articleTitle, questionBody, authorEmailArgument).execute();
                        Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);
                        // Clearing the text fires the watcher, which calls validateBody and sets
                        // the blank-body error. setErrorEnabled(false) below must come afterwards
                        // to remove it.
                        inputBody.setText("");
                        inputBodyParent.setSelected(false);
                        inputBodyParent.setErrorEnabled(false);

                        // Hides the dialog.
                        dialog.dismiss();
                    }
                });

                Button closeButton = (Button) dialog.findViewById(R.id.close);
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        } else {
            Helper.makeToast(getActivity(), "No internet connection");
        }
    }

    // Checks to see if there is a body in the text field.
    private boolean validateBody() {

        // Checks for the presence of a body.
        if (inputBody.getText().toString().trim().isEmpty()) {
            inputBodyParent.setError("Enter a question or concern.");
            return false;
        } else {
            // setErrorEnabled(false) removes the error text; setError above turns it back on when
            // the body is blank again.
            inputBodyParent.setErrorEnabled(false);
        }
        return true;
    }
}
