package unnamed;

/**
 * A yes/no question: handleResult records the answer, positive for yes.
 */
public final class Dialog {
    public final int id;
    public boolean confirmed;
    public boolean dismissed;

    public Dialog(int id) {
        this.id = id;
    }

    /**
     * Zero or a negative result counts as no; either way the dialog is dismissed.
     */
    public void handleResult(int result) {
        confirmed = result > 0;
        dismissed = true;
    }
}
