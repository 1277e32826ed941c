package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ralrorel.cyberb2c.R;

import java.io.Serializable;

import kotlin.Pair;

/**
 * Asks for the cloud server address and whether the server is self-hosted. The positive button
 * hands its listener the pair (address text, self-hosted checkbox) as the extra.
 */
public class ChangeServerDialogFragment<T> extends AlertDialogFragment<T> {

    public static final Factory FACTORY = new Factory();

    /** The server address and the self-hosted state the dialog opens with. */
    public static class DialogParams extends AlertDialogFragment.DialogParams<Object> {
        private CharSequence text;
        private boolean checkboxState;

        public DialogParams(Object dialogId) {
            super(dialogId);
        }

        public CharSequence getText() { return text; }
        public void setText(CharSequence text) { this.text = text; }
        public boolean getCheckboxState() { return checkboxState; }
        public void setCheckboxState(boolean checkboxState) { this.checkboxState = checkboxState; }
    }

    /** Fills params made for an id. */
    public interface ParamsBuilder {
        DialogParams build(DialogParams params);
    }

    public static final class Factory {
        public <T> ChangeServerDialogFragment<T> create(T dialogId, ParamsBuilder builder) {
            return ChangeServerDialogFragment.newInstance(dialogId, builder);
        }
    }

    public static <T> ChangeServerDialogFragment<T> newInstance(T dialogId, ParamsBuilder builder) {
        DialogParams params = builder.build(new DialogParams(dialogId));
        ChangeServerDialogFragment<T> fragment = new ChangeServerDialogFragment<>();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ID, (Serializable) dialogId);
        args.putSerializable(ARG_PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DialogParams params = (DialogParams) requireArguments().getSerializable(ARG_PARAMS);
        EditText url = new EditText(requireContext());
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(params.getText());
        CheckBox selfHost = new CheckBox(requireContext());
        selfHost.setText(R.string.change_server_self_hosted);
        selfHost.setChecked(params.getCheckboxState());
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(url);
        layout.addView(selfHost);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_item_change_server_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        (d, w) -> notifyListener(d, Listener.ButtonType.BUTTON_POSITIVE, new Pair<>(url.getText(), selfHost.isChecked())))
                .setNegativeButton(android.R.string.cancel,
                        (d, w) -> notifyListener(d, Listener.ButtonType.BUTTON_NEGATIVE, null))
                .create();
    }

    private void notifyListener(DialogInterface dialog, Listener.ButtonType which, Object extra) {
        Listener<T> listener = findListener();
        if (listener != null) {
            listener.onAlertDialogEvent(getDialogId(), dialog, which, extra, null);
        }
    }
}
