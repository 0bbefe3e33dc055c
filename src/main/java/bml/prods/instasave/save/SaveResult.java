/*
 * Pairs a finished SaveTask with its failure info; a null error means success, which hasError
 * reports.
 */
package bml.prods.instasave.save;

public class SaveResult {
    private ErrorInfo error;
    private SaveTask task;

    public SaveResult(SaveTask task, ErrorInfo error) {
        this.error = error;
        this.task = task;
    }

    public ErrorInfo getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public SaveTask getTask() {
        return task;
    }
}
