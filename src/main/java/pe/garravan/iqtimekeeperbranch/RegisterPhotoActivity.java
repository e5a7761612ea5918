package pe.garravan.iqtimekeeperbranch;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pe.garravan.iqtimekeeperbranch.networking.APIInterface;
import pe.garravan.iqtimekeeperbranch.networking.ApiClient;
import pe.garravan.iqtimekeeperbranch.networking.pojo.AdminAuthResponse;
import pe.garravan.iqtimekeeperbranch.networking.pojo.User;
import pe.garravan.iqtimekeeperbranch.networking.pojo.UserListResponse;
import pe.garravan.iqtimekeeperbranch.util.ServerAnswer;

import retrofit2.Call;

/**
 * Admin screens opened from the kiosk menu. The admin's password is verified first; then, with
 * the extra ip_register, the sensor's IP is registered, otherwise the kiosk's last capture is
 * registered as the photo of a chosen employee. Both end by returning to the kiosk.
 */
public class RegisterPhotoActivity extends AppCompatActivity implements
        VerifyAdminFragment.OnVerifyAdminFragmentInteractionListener,
        RegistrationIpFragment.OnConfirmRegistrationIpFragmentListener {

    private boolean isIpRegister;
    private File capturedPhoto;

    private View registerPhotoContent;
    private View photoRegistrationLayout;
    private EditText searchUserEditText;
    private Button searchUserButton;
    private ProgressBar usersProgressBar;
    private ListView usersListView;
    private Button registerPhotoButton;

    private UsersAdapter usersAdapter;
    private APIInterface mAPIClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_photo);

        // ip_register false (or absent) means photo registration; captured_photo may be absent
        // when the kiosk has not taken a photo yet.
        isIpRegister = getIntent().getBooleanExtra("ip_register", false);
        capturedPhoto = (File) getIntent().getSerializableExtra("captured_photo");

        setupUI();

        // On recreation the fragment manager restores whichever fragment was shown, so the
        // verification is added on the first creation only.
        if (savedInstanceState == null) {
            VerifyAdminFragment verifyAdminFragment = VerifyAdminFragment.newInstance("", "");
            getSupportFragmentManager().beginTransaction().add(R.id.register_photo_content, verifyAdminFragment, VerifyAdminFragment.TAG).commit();
        }

        onSetupTitle("Verificar administrador");
    }

    private void setupUI() {
        registerPhotoContent = findViewById(R.id.register_photo_content);
        photoRegistrationLayout = findViewById(R.id.photo_registration_layout);
        searchUserEditText = findViewById(R.id.search_user_edit_text);
        searchUserButton = findViewById(R.id.search_user_button);
        usersProgressBar = findViewById(R.id.users_progress_bar);
        usersListView = findViewById(R.id.users_list_view);
        registerPhotoButton = findViewById(R.id.register_photo_button);

        searchUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUsers(searchUserEditText.getText().toString());
            }
        });

        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter draws the check on the selected row only, so the list is redrawn.
                usersAdapter.setSelectedItem(position);
                usersAdapter.notifyDataSetChanged();
            }
        });

        registerPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usersAdapter == null || usersAdapter.getSelectedItem() == -1) {
                    Toast.makeText(RegisterPhotoActivity.this, "Por favor, seleccione un usuario.", Toast.LENGTH_LONG).show();
                } else {
                    requestRegisterPhoto(usersAdapter.getItem(usersAdapter.getSelectedItem()));
                }
            }
        });
    }

    @Override
    public void goToPhotoRegistration() {
        if (isIpRegister) {
            // RegistrationIpFragment sets its own title through onSetupTitle.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.register_photo_content, new RegistrationIpFragment())
                    .commit();
        } else {
            // The verification screen is hidden and the employee list, in this activity's own
            // layout, takes its place.
            registerPhotoContent.setVisibility(View.GONE);
            photoRegistrationLayout.setVisibility(View.VISIBLE);
            onSetupTitle("Registrar foto");

            requestUsers("");
        }
    }

    private void requestUsers(String query) {
        showProgress(true);

        // The users listed are those of the organization of the user stored at login.
        User user = User.getUserObject(this);

        mAPIClient = ApiClient.getClient().create(APIInterface.class);
        Call<UserListResponse> usersCall = mAPIClient.getUsers("", user.organizationId, query);
        usersCall.enqueue(new ServerAnswer<UserListResponse>(() -> showProgress(false),
                UserListResponse::getStatus, UserListResponse::getError, this::showAlertError) {
            @Override
            protected void onSuccess(UserListResponse body) {
                // A new adapter starts with no row selected.
                usersAdapter = new UsersAdapter(RegisterPhotoActivity.this, R.layout.item_user, body.getData());
                usersListView.setAdapter(usersAdapter);
            }
        });
    }

    private void requestRegisterPhoto(User user) {
        showProgress(true);

        RequestBody photoBody = RequestBody.create(MediaType.parse("image/*"), capturedPhoto);
        MultipartBody.Part photoPart = MultipartBody.Part.createFormData("user[photo]", capturedPhoto.getName(), photoBody);

        mAPIClient = ApiClient.getClient().create(APIInterface.class);
        Call<AdminAuthResponse> registerPhotoCall = mAPIClient.registerPhoto("", user.userId, photoPart);
        registerPhotoCall.enqueue(new ServerAnswer<AdminAuthResponse>(() -> showProgress(false),
                AdminAuthResponse::getStatus, AdminAuthResponse::getError, this::showAlertError) {
            @Override
            protected void onSuccess(AdminAuthResponse body) {
                goToMain();
            }
        });
    }

    private void goToMain() {
        // Back to the kiosk; this activity is not left behind it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void showProgress(boolean show) {
        usersProgressBar.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        searchUserEditText.setEnabled(!show);
        searchUserButton.setEnabled(!show);
        usersListView.setEnabled(!show);
        registerPhotoButton.setEnabled(!show);
    }

    private void showAlertError(String currentErrorText, String suggestionText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
    public void onIpRegistered() {
        goToMain();
    }

    @Override
    public void onSetupTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
