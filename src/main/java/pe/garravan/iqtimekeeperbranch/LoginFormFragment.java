/*
 * Lets a user sign in and hands the result to the hosting activity. A click on the button disables
 * the form and sends the email and password to the server. A ServerAnswer takes the reply and
 * re-enables the form first. A "success" status stores the returned user and calls the host's
 * onLoginSuccessful; any other reply opens an alert dialog. The host is cast to the listener when
 * the fragment attaches and is released when it detaches, so a reply that arrives later reaches no
 * host.
 */
package pe.garravan.iqtimekeeperbranch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import pe.garravan.iqtimekeeperbranch.networking.APIInterface;
import pe.garravan.iqtimekeeperbranch.networking.ApiClient;
import pe.garravan.iqtimekeeperbranch.networking.pojo.User;
import pe.garravan.iqtimekeeperbranch.networking.pojo.UserResponse;
import pe.garravan.iqtimekeeperbranch.util.ServerAnswer;

import retrofit2.Call;

/**
 * Asks for an email and a password, starts a session on the server, stores the user it answers
 * and tells the host to go on to the branch list.
 */
public class LoginFormFragment extends Fragment {

    public static final String TAG = LoginFormFragment.class.getName();

    private EditText loginEmailEditText;
    private EditText loginPasswordEditText;
    private ProgressBar loginProgressBar;
    private Button loginButton;

    private OnLoginFormFragmentInteractionListener mListener;
    private APIInterface mAPIClient;

    public static LoginFormFragment newInstance(String param1, String param2) {
        return new LoginFormFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login_form, container, false);

        // setupUI fills the view fields that showProgress and requestLogin rely on, so it must run
        // before the button can be clicked.
        setupUI(rootView);

        return rootView;
    }

    private void setupUI(View rootView) {
        loginEmailEditText = rootView.findViewById(R.id.login_email_edit_text);
        loginPasswordEditText = rootView.findViewById(R.id.login_password_edit_text);
        loginProgressBar = rootView.findViewById(R.id.login_progress_bar);

        loginButton = rootView.findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogin();
            }
        });
    }

    private void requestLogin() {
        // The form is disabled while the call runs, so a second request cannot be sent.
        showProgress(true);

        String email = loginEmailEditText.getText().toString();
        String password = loginPasswordEditText.getText().toString();

        mAPIClient = ApiClient.getClient().create(APIInterface.class);
        Call<UserResponse> startSessionCall = mAPIClient.startSession(email, password);
        // Because ServerAnswer runs showProgress(false) before it reads the reply, the form is
        // usable again after a success, an error answer or a failed connection alike.
        startSessionCall.enqueue(new ServerAnswer<UserResponse>(() -> showProgress(false),
                UserResponse::getStatus, UserResponse::getError, this::showAlertError) {
            @Override
            protected void onSuccess(UserResponse body) {
                // The user arrives nested in the reply's data object; the capture log that a face
                // comparison adds is not needed here.
                loginSuccessful(body.getData().getUser());
            }
        });

    }

    private void loginSuccessful(User user) {
        if (getActivity() == null) return;
        // The user is stored first: the branch list and the admin screens read it back.
        User.storeUserObject(getActivity(), user);

        if(mListener!=null)
            mListener.onLoginSuccessful();
    }

    private void showProgress(boolean show) {
        // INVISIBLE keeps the bar's space in the layout, so the form does not shift while it shows
        // or hides.
        loginProgressBar.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        loginButton.setEnabled(!show);
        loginEmailEditText.setEnabled(!show);
        loginPasswordEditText.setEnabled(!show);
    }

    private void showAlertError(String currentErrorText, String suggestionText) {
        // A reply that arrives after the fragment detached has no screen to show it on.
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(currentErrorText);
        builder.setMessage(suggestionText);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        if (context instanceof OnLoginFormFragmentInteractionListener) {
            mListener = (OnLoginFormFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails here, at attach time, instead of
            // silently missing the login result.
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginFormFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is cleared, a reply that arrives after detaching stores nothing,
        // because getActivity() is null, and calls no host.
        mListener = null;
    }

    // Container Activity must implement this interface
    public interface OnLoginFormFragmentInteractionListener {
        void onLoginSuccessful();
    }
}
