package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;
import java.util.List;

/**
 * A plain alert dialog (title, message, up to three buttons) described by {@link DialogParams}. Its
 * answer goes to the first {@link Listener} that accepts the dialog id: the parent fragments, then
 * the activity's fragments, then the activity. The params travel in the arguments, so the dialog
 * survives recreation.
 */
public class AlertDialogFragment<T> extends AppCompatDialogFragment {

    public static final String ARG_ID = "ARG_ID";
    public static final String ARG_PARAMS = "ARG_PARAMS";

    public static final Factory FACTORY = new Factory();

    /** Receives the dialog's buttons, its cancel and its dismiss. */
    public interface Listener<T> {

        enum ButtonType {
            BUTTON_POSITIVE,
            BUTTON_NEGATIVE,
            BUTTON_NEUTRAL,
            ON_CANCEL,
            ON_DISMISS
        }

        void onAlertDialogEvent(T dialogId, DialogInterface dialog, ButtonType which, Object extra, Serializable passenger);

        /** By default a listener takes the ids of the enums declared in its own class (or its supertypes). */
        default boolean acceptsDialog(Enum<?> dialogId) {
            Class<?> owner = dialogId.getDeclaringClass().getEnclosingClass();
            return owner != null && owner.isAssignableFrom(getClass());
        }
    }

    /** What the dialog shows; the passenger comes back unchanged with the answer. */
    public static class DialogParams<T> implements Serializable {
        private final T dialogId;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private boolean cancelable = true;
        private Serializable passenger;

        public DialogParams(T dialogId) {
            this.dialogId = dialogId;
        }

        public T getDialogId() { return dialogId; }
        public CharSequence getTitle() { return title; }
        public void setTitle(CharSequence title) { this.title = title; }
        public CharSequence getMessage() { return message; }
        public void setMessage(CharSequence message) { this.message = message; }
        public CharSequence getPositiveText() { return positiveText; }
        public void setPositiveText(CharSequence positiveText) { this.positiveText = positiveText; }
        public CharSequence getNegativeText() { return negativeText; }
        public void setNegativeText(CharSequence negativeText) { this.negativeText = negativeText; }
        public CharSequence getNeutralText() { return neutralText; }
        public void setNeutralText(CharSequence neutralText) { this.neutralText = neutralText; }
        public boolean getCancelable() { return cancelable; }
        public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
        public Serializable getPassenger() { return passenger; }
        public void setPassenger(Serializable passenger) { this.passenger = passenger; }
    }

    /** The params as the activity's callers name them. */
    public static class Builder<T> extends DialogParams<T> {
        public Builder(T dialogId) { super(dialogId); }
    }

    /** The params as the dialog subclasses' callers name them. */
    public static class DialogFragmentParams<T> extends DialogParams<T> {
        public DialogFragmentParams(T dialogId) { super(dialogId); }
    }

    /** Fills params made for an id. */
    public interface ParamsBuilder<T> {
        DialogParams<T> build(DialogParams<T> params);
    }

    public static final class Factory {
        public <T> AlertDialogFragment<T> create(DialogParams<T> params) {
            return AlertDialogFragment.newInstance(params);
        }

        public <T> AlertDialogFragment<T> newInstance(DialogParams<T> params) {
            return AlertDialogFragment.newInstance(params);
        }

        public <T> AlertDialogFragment<T> create(T dialogId, ParamsBuilder<T> builder) {
            return AlertDialogFragment.newInstance(dialogId, builder);
        }

        public <T> AlertDialogFragment<T> build(T dialogId, ParamsBuilder<T> builder) {
            return AlertDialogFragment.newInstance(dialogId, builder);
        }
    }

    public static <T> AlertDialogFragment<T> newInstance(DialogParams<T> params) {
        AlertDialogFragment<T> fragment = new AlertDialogFragment<>();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ID, (Serializable) params.getDialogId());
        args.putSerializable(ARG_PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    public static <T> AlertDialogFragment<T> newInstance(T dialogId, ParamsBuilder<T> builder) {
        return newInstance(builder.build(new DialogParams<>(dialogId)));
    }

    @SuppressWarnings("unchecked")
    public T getDialogId() {
        return (T) requireArguments().getSerializable(ARG_ID);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected DialogParams<T> getParams() {
        return (DialogParams<T>) requireArguments().getSerializable(ARG_PARAMS);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DialogParams<T> params = getParams();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (params != null) {
            if (params.getTitle() != null) builder.setTitle(params.getTitle());
            if (params.getMessage() != null) builder.setMessage(params.getMessage());
            if (params.getPositiveText() != null) {
                builder.setPositiveButton(params.getPositiveText(), (d, w) -> notifyListener(d, Listener.ButtonType.BUTTON_POSITIVE));
            }
            if (params.getNegativeText() != null) {
                builder.setNegativeButton(params.getNegativeText(), (d, w) -> notifyListener(d, Listener.ButtonType.BUTTON_NEGATIVE));
            }
            if (params.getNeutralText() != null) {
                builder.setNeutralButton(params.getNeutralText(), (d, w) -> notifyListener(d, Listener.ButtonType.BUTTON_NEUTRAL));
            }
            setCancelable(params.getCancelable());
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyListener(dialog, Listener.ButtonType.ON_CANCEL);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            notifyListener(dialog, Listener.ButtonType.ON_DISMISS);
        }
    }

    protected void notifyListener(DialogInterface dialog, Listener.ButtonType which) {
        Listener<T> listener = findListener();
        if (listener != null) {
            DialogParams<T> params = getParams();
            listener.onAlertDialogEvent(getDialogId(), dialog, which, null, params != null ? params.getPassenger() : null);
        }
    }

    /** The first listener that accepts this dialog's id, or null. */
    @SuppressWarnings("unchecked")
    @Nullable
    protected Listener<T> findListener() {
        Object id = requireArguments().getSerializable(ARG_ID);
        if (!(id instanceof Enum)) return null;
        Enum<?> dialogId = (Enum<?>) id;
        for (Fragment parent = getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (accepts(parent, dialogId)) return (Listener<T>) parent;
        }
        Activity activity = getActivity();
        if (activity instanceof FragmentActivity) {
            Listener<T> found = findIn(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), dialogId);
            if (found != null) return found;
        }
        return accepts(activity, dialogId) ? (Listener<T>) activity : null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private Listener<T> findIn(List<Fragment> fragments, Enum<?> dialogId) {
        for (Fragment fragment : fragments) {
            if (fragment == this || !fragment.isAdded()) continue;
            if (accepts(fragment, dialogId)) return (Listener<T>) fragment;
            Listener<T> found = findIn(fragment.getChildFragmentManager().getFragments(), dialogId);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean accepts(Object candidate, Enum<?> dialogId) {
        return candidate instanceof Listener && ((Listener<?>) candidate).acceptsDialog(dialogId);
    }
}
