package com.ixravio.ion.security;

import androidx.fragment.app.Fragment;

/**
 * Base fragment of the SDK, hosted by an {@link IonActivity}.
 */
public class IonFragment extends Fragment {

    /**
     * @return the hosting activity, or null when detached
     */
    public IonActivity getIonActivity() {
        // The host must be an IonActivity. Any other host makes this cast throw.
        return (IonActivity) getActivity();
    }

    /**
     * @return the host's dialogs, or null when detached
     */
    public DialogController getDialogs() {
        // A detached fragment gives null instead of throwing.
        return getIonActivity() == null ? null : getIonActivity().getDialogs();
    }
}
