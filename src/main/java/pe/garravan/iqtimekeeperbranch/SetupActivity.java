/*
 * Runs the first-time setup: a login form fragment is shown first, a successful login swaps in a
 * branch list, and confirming a branch saves it and opens MainActivity. The fragments report back
 * through the listener interfaces this activity implements, and the only state kept between their
 * calls is the branch last tapped in the list. Microphone permission is requested at creation
 * whenever it is not yet granted.
 */
package pe.garravan.iqtimekeeperbranch;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice;
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP;

public class SetupActivity extends Activity implements
        LoginFormFragment.OnLoginFormFragmentInteractionListener,
        BranchFragment.OnBranchListFragmentInteractionListener {

    /**
     * Request code sent with the microphone permission request so its result can be told apart
     * from other requests.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 5001;

    /**
     * Stays null until a branch is tapped; confirming while it is null only shows a toast.
     */
    private BranchOffice branchSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        setupUI();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    private void goToSelectBranch() {

        BranchFragment branchFragment = BranchFragment.newInstance(1);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing the login form and adding the step to the back stack lets Back return to the
        // login form.
        transaction.replace(R.id.setup_content, branchFragment);
        transaction.addToBackStack(null);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private void setupUI() {

        // Looking the fragment up by tag first keeps a recreated activity, which restores its
        // fragments itself, from stacking a second login form.
        LoginFormFragment loginFragment = (LoginFormFragment) getFragmentManager().findFragmentByTag(LoginFormFragment.TAG);

        if (loginFragment == null) {
            loginFragment = LoginFormFragment.newInstance("", "");
            getFragmentManager().beginTransaction().add(R.id.setup_content, loginFragment, LoginFormFragment.TAG).commit();
        }
    }

    @Override
    public void onLoginSuccessful() {
        goToSelectBranch();
    }

    @Override
    public void onBranchListFragmentInteraction(BranchOffice branch) {
        this.branchSelected = branch;
    }

    @Override
    public void onBranchConfirmed() {
        if (branchSelected == null) {
            Toast.makeText(this, "Por favor, seleccione un local.", Toast.LENGTH_LONG).show();
        } else {
            // The branch's sensor IP and the branch itself are saved before leaving, and finishing
            // this activity keeps setup off the back stack behind MainActivity.
            DirectionIP.directionIPSelected(this, new DirectionIP(branchSelected.getSensorIP()));
            BranchOffice.storeBranchSelected(this, branchSelected);

            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

}
