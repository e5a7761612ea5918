/*
 * Fetches the branch offices of the stored user's organization and shows their names as a
 * single-choice list, reporting each tap and the confirm press to the host activity. onCreateView
 * finds the views, wires the clicks and starts the request; the reply replaces mBranches and the
 * adapter together, so list positions and mBranches indexes stay in step. The host listener is
 * bound on attach and cleared on detach, and both callouts check it for null.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pe.garravan.iqtimekeeperbranch.networking.APIInterface;
import pe.garravan.iqtimekeeperbranch.networking.ApiClient;
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice;
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOfficeResponse;
import pe.garravan.iqtimekeeperbranch.networking.pojo.User;
import pe.garravan.iqtimekeeperbranch.util.ServerAnswer;

import retrofit2.Call;

/**
 * Lists the branches of the stored user's organization. A tap picks one and tells the host; the
 * confirm button leaves the decision to the host.
 */
public class BranchFragment extends Fragment {

    /**
     * Key of the column count in the arguments bundle.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Stays 1 when the fragment is created without arguments.
     */
    private int mColumnCount = 1;

    private ListView branchListView;
    private ProgressBar branchProgressBar;
    private TextView branchSelectedTextView;
    private Button branchConfirmButton;

    /**
     * Replaced, not appended to, by showBranches; its order is the adapter's order, which the item
     * click relies on.
     */
    private List<BranchOffice> mBranches = new ArrayList<>();

    /**
     * The host activity, or null while detached.
     */
    private OnBranchListFragmentInteractionListener mListener;
    private APIInterface mAPIClient;

    /**
     * The column count is kept in the arguments; the list shows a single column.
     */
    public static BranchFragment newInstance(int columnCount) {
        BranchFragment fragment = new BranchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only newInstance sets arguments; a fragment made otherwise keeps the default.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_branch, container, false);

        setupUI(rootView);

        // Each onCreateView call sends a new request, so a recreated view reloads the list.
        requestBranches();

        return rootView;
    }

    private void setupUI(View rootView) {
        branchListView = rootView.findViewById(R.id.branch_list_view);
        branchProgressBar = rootView.findViewById(R.id.branch_progress_bar);
        branchSelectedTextView = rootView.findViewById(R.id.branch_selected_text_view);
        branchConfirmButton = rootView.findViewById(R.id.branch_confirm_button);

        // Together with the simple_list_item_single_choice rows, the list keeps one row checked
        // and moves the check on each tap.
        branchListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from mBranches in the same order, so position indexes this
                // list directly; the same branch can be reported twice if tapped again.
                branchPicked(mBranches.get(position));
            }
        });

        branchConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null)
                    mListener.onBranchConfirmed();
            }
        });
    }

    private void requestBranches() {
        // The list and the confirm button stay disabled until the lambda given to ServerAnswer
        // turns progress off.
        showProgress(true);

        // The branches listed are those of the organization of the user stored at login.
        User user = User.getUserObject(getActivity());

        mAPIClient = ApiClient.getClient().create(APIInterface.class);
        // user.organizationId picks whose branches the server returns.
        Call<BranchOfficeResponse> branchesCall = mAPIClient.getBranches("", user.organizationId);
        branchesCall.enqueue(new ServerAnswer<BranchOfficeResponse>(() -> showProgress(false),
                BranchOfficeResponse::getStatus, BranchOfficeResponse::getError, this::showAlertError) {
            @Override
            protected void onSuccess(BranchOfficeResponse body) {
                showBranches(body.getData());
            }
        });
    }

    private void showBranches(List<BranchOffice> branches) {
        // A reply after detach is dropped without touching the views.
        if (getActivity() == null) return;
        // Kept so a later tap can map a row back to its branch object.
        mBranches = branches;

        List<String> branchNames = new ArrayList<>();
        for (BranchOffice branch : mBranches) {
            branchNames.add(branch.getName());
        }

        // A fresh adapter over the names only; the BranchOffice objects stay in mBranches.
        branchListView.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, branchNames));
    }

    private void branchPicked(BranchOffice branch) {
        // The list marks the row itself (single choice); the text names the pick.
        branchSelectedTextView.setText("Local seleccionado: " + branch.getName());

        // Null after onDetach, so a tap during teardown reaches no host.
        if(mListener!=null)
            mListener.onBranchListFragmentInteraction(branch);
    }

    private void showProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift.
        branchProgressBar.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        // Confirm is disabled while loading, so the host cannot be told to confirm before a list
        // exists.
        branchConfirmButton.setEnabled(!show);
        branchListView.setEnabled(!show);
    }

    private void showAlertError(String currentErrorText, String suggestionText) {
        // A reply that arrives after the fragment detached has no screen to show it on.
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(currentErrorText);
        builder.setMessage(suggestionText);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Ok only closes the dialog; the fragment stays on screen with its list.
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
        // Both onAttach overloads go through onAttachToContext so the binding is the same on every
        // API level.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only onAttach(Activity) is called, so the listener is bound here; from 23
        // on onAttach(Context) binds it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * The cast and the check live here once, shared by both attach paths.
     */
    private void onAttachToContext(Context context) {
        // The host activity must implement the listener, otherwise attaching fails at once.
        if (context instanceof OnBranchListFragmentInteractionListener) {
            mListener = (OnBranchListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBranchListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so replies and taps after detach do not reach a host that is gone.
        mListener = null;
    }

    // Container Activity must implement this interface
    public interface OnBranchListFragmentInteractionListener {
        /**
         * Called on every tap with the branch at that row.
         */
        void onBranchListFragmentInteraction(BranchOffice item);
        /**
         * Carries no branch; the host must keep the one from its last
         * onBranchListFragmentInteraction call.
         */
        void onBranchConfirmed();
    }
}
