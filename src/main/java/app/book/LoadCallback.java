package app.book;

/**
 * Told once, when loading finishes; result is 0 on success, -1 on failure, and progress is 1.
 */
public interface LoadCallback {

    /**
     * Callback for loading
     * @param task Task that is reporting about
     * @param result Status
     * @param progress Loading progress, [0f - 1f]
     */
    void onTaskComplete(Object task, int result, float progress);

}
