/*
 * A dialog fragment whose setters store each option in its arguments Bundle, which args() creates
 * on first use. onCreateView reads them back with defaults: unset show flags count as true, and
 * the icon appears only when its flag holds and a non-zero resource was set. Setters should run
 * before the dialog is shown, because onCreateView reads the arguments once when it builds the
 * view. No button reports which one was pressed.
 */
package pe.garravan.iqtimekeeperbranch.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import pe.garravan.iqtimekeeperbranch.R;

/**
 * A message with an optional icon, title, close button and Aceptar/Cancelar buttons; every button
 * dismisses it. The setters keep their values in the arguments, so they outlive a recreation.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Keys inside the arguments Bundle; each setter writes one or two of them.
     */
    private static final String ICON = "icon";
    private static final String ICON_TINT = "icon_tint";
    private static final String SHOW_ICON = "show_icon";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String SHOW_CLOSE = "show_close";
    private static final String SHOW_CANCEL = "show_cancel";
    private static final String SHOW_BUTTONS = "show_buttons";

    /** tint is a colour resource, 0 for none. */
    public MessageDialog setIcon(int resId, int tint) {
        // Both values are stored together, so a tint of 0 from this call clears any earlier tint.
        args().putInt(ICON, resId);
        args().putInt(ICON_TINT, tint);
        return this;
    }

    /**
     * False hides the icon even when one was set.
     */
    public MessageDialog showIcon(boolean show) {
        args().putBoolean(SHOW_ICON, show);
        return this;
    }

    /**
     * Takes the text itself; an unset title reads as null.
     */
    public MessageDialog setResTitle(String title) {
        args().putString(TITLE, title);
        return this;
    }

    public MessageDialog setResMessage(String message) {
        args().putString(MESSAGE, message);
        return this;
    }

    public MessageDialog showClose(boolean show) {
        args().putBoolean(SHOW_CLOSE, show);
        return this;
    }

    public MessageDialog showCancel(boolean show) {
        args().putBoolean(SHOW_CANCEL, show);
        return this;
    }

    /**
     * Hides the whole button row, accept button included; showCancel hides only the cancel button
     * within it.
     */
    public MessageDialog showButtons(boolean show) {
        args().putBoolean(SHOW_BUTTONS, show);
        return this;
    }

    private Bundle args() {
        Bundle args = getArguments();
        // setArguments can't be called once the fragment's state is saved, which is another reason
        // to use the setters before showing.
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the window title, since the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        // Without arguments, the dialog shows no icon, since the icon resource reads 0, and shows
        // the close button, button row and cancel button.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        ImageView icon = view.findViewById(R.id.message_icon);
        int iconRes = args.getInt(ICON);
        if (args.getBoolean(SHOW_ICON, true) && iconRes != 0) {
            icon.setImageResource(iconRes);
            // A colour resource id, resolved with ContextCompat and applied as a filter over the
            // icon.
            int tint = args.getInt(ICON_TINT);
            if (tint != 0) {
                icon.setColorFilter(ContextCompat.getColor(requireContext(), tint));
            }
        } else {
            icon.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.message_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.message_text)).setText(args.getString(MESSAGE));

        View close = view.findViewById(R.id.message_close_button);
        View buttons = view.findViewById(R.id.message_buttons);
        View accept = view.findViewById(R.id.message_accept_button);
        View cancel = view.findViewById(R.id.message_cancel_button);
        close.setVisibility(args.getBoolean(SHOW_CLOSE, true) ? View.VISIBLE : View.GONE);
        buttons.setVisibility(args.getBoolean(SHOW_BUTTONS, true) ? View.VISIBLE : View.GONE);
        cancel.setVisibility(args.getBoolean(SHOW_CANCEL, true) ? View.VISIBLE : View.GONE);
        // One listener for all three buttons, so each press only dismisses.
        View.OnClickListener dismiss = v -> dismiss();
        close.setOnClickListener(dismiss);
        accept.setOnClickListener(dismiss);
        cancel.setOnClickListener(dismiss);
        return view;
    }
}
