/**
 * Receives the choice made in a ChoiceDialog, or its cancellation, with the dialog's tag.
 */
public interface NavigationListener {
    void onDialogResult(String label, int index, ChoiceDialog dialog, Object tag);

    void onDialogCancel(Object tag);
}
