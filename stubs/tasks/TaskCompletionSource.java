// Stand-in for a Play services task completion source: setResult(result) completes its task.
package tasks;

public final class TaskCompletionSource {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.complete(result, null);
    }
}
