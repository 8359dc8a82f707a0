/*
 * Full-screen dialog in which the user writes a new perspective, with a title and a body, for one
 * article. The article id arrives through the fragment arguments. The check button in the toolbar
 * validates both fields, stores their text, and opens a second, plain confirm dialog. That
 * dialog's submit button starts PerspectiveCardTask when a network is available. Every dismissal
 * hides the keyboard and then runs the listener registered through dialogListener, which the
 * caller uses to reload its list, so dialogListener must be called before the dialog closes.
 */
package mil.nga.tearline.article.perspectives;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elmargomez.typer.Typer;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import mil.nga.tearline.R;
import mil.nga.tearline.utility.Helper;
import mil.nga.tearline.utility.task.PerspectiveCardTask;

public class PerspectivesDialogFragment extends DialogFragment implements IPerspectiveListener
{
    /**
     * Set by dialogListener; while it is null, dismissal notifies nobody.
     */
    private IPerspectiveListener perspectiveListener;
    /**
     * Read from the "articleId" argument in onActivityCreated; it stays 0 if no arguments were
     * set.
     */
    private int articleId;
    /**
     * Filled from the text fields only after both fields pass validation, then read by the confirm
     * dialog's submit handler together with bodyText.
     */
    private String titleText;


    private String bodyText;

    /**
     * Called when DialogFragment is being created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Get article ID
        Bundle args = getArguments();
        if (args != null)
            articleId = args.getInt("articleId");

        // requireNonNull throws NullPointerException if the fragment has no dialog, for example
        // when it is used as a plain embedded fragment.
        Objects.requireNonNull(getDialog()).getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }


    /**
     * Called to create the view for the DialogFragment when it is shown.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // A window feature must be requested before the content is set, and DialogFragment sets
        // its content from the view this method returns, so the request has to come first.
        Objects.requireNonNull(getDialog()).getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_perspective, container, false);

        // Set dialog font to Roboto
        TextView cardTitle = view.findViewById(R.id.perspecCardTitle);
        cardTitle.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        // Have to retain reference to this for the onClick later
        final TextInputLayout titleParent = view.findViewById(R.id.titleParent);

        final EditText title = view.findViewById(R.id.title);
        // Hides the soft keyboard when focus leaves the title field; the body field below does the
        // same.
        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus) {
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);}
            }
        });

        final TextInputLayout bodyParent = view.findViewById(R.id.bodyParent);

        final EditText body = view.findViewById(R.id.body);
        body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(!hasFocus) {
                    Helper.hideKeyboard(Objects.requireNonNull(getContext()), v);}
            }
        });


        ImageButton check = view.findViewById(R.id.finishToolbar);
        check.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Verify that text fields are not empty.
                if (title.getText().toString().trim().isEmpty())
                {
                    // setError both shows the message and turns the error on. The return stops the
                    // body check, so at most one field shows an error per tap.
                    titleParent.setError("Enter title");
                    return;
                }
                titleParent.setErrorEnabled(false); // Hides error message.

                if (body.getText().toString().trim().isEmpty())
                {
                    bodyParent.setError("Enter description");
                    return;
                }
                bodyParent.setErrorEnabled(false); // Hides error message.


                // The untrimmed text is stored, so leading and trailing spaces are submitted
                // exactly as typed even though validation trimmed them.
                titleText = title.getText().toString();
                bodyText = body.getText().toString();

                // A plain Dialog rather than a fragment asks for confirmation; it sits on top of
                // this still-open dialog fragment.
                final Dialog confirmDialog = new Dialog(Objects.requireNonNull(getActivity()));
                Objects.requireNonNull(confirmDialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setContentView(R.layout.dialog_submit);
                confirmDialog.show();

                Button submit = confirmDialog.findViewById(R.id.submit);
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When offline, both dialogs stay open with the typed text, so the user
                        // can retry submitting.
                        if (Helper.isNetworkAvailable(getActivity())) {
                            // The task is started before dismiss(), and dismiss() fires onDismiss
                            // and therefore the caller's reload listener.
                            new PerspectiveCardTask(getActivity(), articleId, titleText, bodyText).execute();
                            dismiss();
                            confirmDialog.dismiss();
                        } else {
                            Helper.makeToast(getContext(), "No internet connection");
                        }
                    }
                });
                
                Button close = confirmDialog.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Close in the confirm dialog discards the draft and closes the editor as
                        // well, instead of returning the user to it.
                        dismiss();
                        confirmDialog.dismiss();
                    }
                });
            }
        });

        ImageButton close = view.findViewById(R.id.closeToolbar);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the toolbar skips confirmation, but onDismiss still notifies the
                // listener.
                dismiss();
            }
        });

        return view;
    } // End onCreateView


    /**
     * Called when DialogFragment is visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = this.getDialog();

        // Set width and height of the dialog window.
        if (dialog != null)
        {
            // MATCH_PARENT in both directions makes the dialog fill the screen; the layout is
            // applied each time the dialog becomes visible.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
        }
    }


    /**
     * Called when DialogFragment is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Hides the keyboard for whichever activity view currently has focus, before the listener
        // runs.
        Helper.hideKeyboard(Objects.requireNonNull(getContext()), Objects.requireNonNull(getActivity()).getCurrentFocus());

        // Runs on every dismissal, whether the user submitted, closed from the confirm dialog, or
        // closed from the toolbar.
        if (perspectiveListener != null)
            perspectiveListener.perspectiveDialogListener();
        super.onDismiss(dialog);
    }


    /**
     * Registers the callback run from onDismiss; PerspectivesFragment passes one that reloads the
     * perspectives.
     */
    public void dialogListener(IPerspectiveListener listener)
    {
        perspectiveListener = listener;
    }


    /**
     * Empty implementation of IPerspectiveListener.
     */
    @Override
    public void perspectiveDialogListener()
    {

    }
}
