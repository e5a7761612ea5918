/*
 * Asks for a password, checks it against the server's admin authorization call for the stored
 * user, and on approval tells the host activity to go to photo registration. The button starts the
 * request, showProgress locks the form while it runs, and the Retrofit callback unlocks it and
 * either notifies the listener or explains the failure in an alert dialog. Failures come from a
 * success-coded reply whose status is not "success", a non-2xx reply whose error body is read as
 * the same response type, or a transport error. The listener is looked up on attach and dropped on
 * detach.
 */
package pe.garravan.iqtimekeeperbranch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import pe.garravan.iqtimekeeperbranch.networking.APIInterface;
import pe.garravan.iqtimekeeperbranch.networking.ApiClient;
import pe.garravan.iqtimekeeperbranch.networking.pojo.AdminAuthResponse;
import pe.garravan.iqtimekeeperbranch.networking.pojo.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyAdminFragment extends Fragment {

    public static final String TAG = VerifyAdminFragment.class.getName();

    private EditText validatePasswordEditText;
    private ProgressBar validatePasswordProgressBar;
    private Button validatePasswordButton;

    /**
     * Host activity set on attach and cleared on detach; while null, an approval reaches no one.
     */
    private OnVerifyAdminFragmentInteractionListener mListener;
    /**
     * Rebuilt from ApiClient.getClient() on every validation request.
     */
    private APIInterface mAPIClient;

    /**
     * Both arguments are ignored; the fragment is created without an arguments bundle.
     */
    public static VerifyAdminFragment newInstance(String param1, String param2) {
        return new VerifyAdminFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_verify_admin, container, false);

        setupUI(rootView);

        return rootView;
    }

    private void setupUI(View rootView) {
        validatePasswordEditText = rootView.findViewById(R.id.validate_password_edit_text);
        validatePasswordProgressBar = rootView.findViewById(R.id.validate_password_progress_bar);

        validatePasswordButton = rootView.findViewById(R.id.validate_password_button);

        validatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPasswordValidation();
            }
        });
    }

    /**
     * Locks the form, sends the typed password with the stored user's id to the admin
     * authorization endpoint and returns at once; Retrofit on Android delivers the enqueued result
     * on the main thread, where the form is unlocked before the outcome is handled.
     */
    private void requestPasswordValidation() {
        showProgress(true);

        String password = validatePasswordEditText.getText().toString();
        User user = User.getUserObject(getActivity());

        mAPIClient = ApiClient.getClient().create(APIInterface.class);
        Call<AdminAuthResponse> adminAuthCall = mAPIClient.adminAuthorization("", user.userId, password);
        adminAuthCall.enqueue(new Callback<AdminAuthResponse>() {
            @Override
            public void onResponse(Call<AdminAuthResponse> call, Response<AdminAuthResponse> response) {
                showProgress(false);
                // isSuccessful covers only 2xx codes, and even then the body's status decides, so
                // a 200 whose status is not "success" still shows the server's description and
                // suggestion.
                if(response.isSuccessful()) {

                    if(response.body().getStatus().equals("success")) {
                        approvedAuthorization();
                    } else {
                        showAlertError(response.body().getError().getDescription(),
                                response.body().getError().getSuggestion());
                    }

                } else {

                    // Non-2xx responses are expected to carry the same JSON shape as a success, so
                    // they are parsed into AdminAuthResponse to show the server's description,
                    // reason and suggestion; a body that isn't JSON gets a generic server error.
                    Gson gson = new Gson();
                    try {
                        if(response.errorBody()!=null) {
                            AdminAuthResponse adminError = gson.fromJson(response.errorBody().string(), AdminAuthResponse.class);
                            // Gson returns null for an empty body, which falls back to the generic
                            // server message.
                            if (adminError == null) {

                                showAlertError("Error en el servidor",
                                        "Por favor, intente de nuevo más tarde.");
                            } else {
                                showAlertError(adminError.getError().getDescription(),
                                        adminError.getError().getReason() + " " + adminError.getError().getSuggestion());
                            }
                        }
                    } catch (IOException e) {
                        // A failure to read the error body only prints the stack trace, so no
                        // dialog appears in that case.
                        e.printStackTrace();
                    } catch (JsonSyntaxException e) {
                        showAlertError("Error en el servidor",
                                "Por favor, intente de nuevo más tarde.");
                    }
                }
            }

            @Override
            public void onFailure(Call<AdminAuthResponse> call, Throwable t) {
                showProgress(false);

                // An IOException marks a network failure such as no connection and gets an alert;
                // any other failure is only logged.
                if (t instanceof IOException) {
                    showAlertError("No existe conexión a Internet","Por favor, verifique el estado de conexión");
                }
                Log.d("VerifyAdminFragment", call.toString()+" "+t.getCause()+" "+t.getLocalizedMessage());

            }
        });

    }

    private void approvedAuthorization() {

        if(mListener!=null)
            mListener.goToPhotoRegistration();
    }

    /**
     * Disabling the button and field while a request is pending blocks a second submission and
     * edits to the password mid-request.
     */
    private void showProgress(boolean show) {
        validatePasswordProgressBar.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        validatePasswordButton.setEnabled(!show);
        validatePasswordEditText.setEnabled(!show);
    }

    /**
     * The error text becomes the dialog title and the suggestion its message; the single Ok button
     * only dismisses it.
     */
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
        // Only below Android M does this overload run the listener lookup; newer versions rely on
        // the Context overload alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        // A host that does not implement the listener fails at attach time with a RuntimeException
        // rather than when an approval arrives.
        if (context instanceof OnVerifyAdminFragmentInteractionListener) {
            mListener = (OnVerifyAdminFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference keeps a late approval from reaching an activity this
        // fragment has left.
        mListener = null;
    }

    // Container Activity must implement this interface
    public interface OnVerifyAdminFragmentInteractionListener {
        void goToPhotoRegistration();
    }
}
