package com.cyroza.gentlemaps.paopao.ui;

/**
 * Progress callbacks for a long task. The varargs methods leave the number and meaning of the
 * values to each caller and implementation.
 */
public interface ProgressListener {

    /**
     * Tells user is that task has indeterminate progress.
     */
    public void onIndeterminate();

    /**
     * Tells user maximum progress you can get.
     *
     * @param args max progress of the task
     */
    public void onPreExecute(int... args);

    /**
     * Tells user current progress.
     *
     * @param args updated progress
     */
    public void onProgressUpdate(int... args);

    /**
     * Fired after task completion.
     *
     * @param soFar summary progress
     * @param total total progress of the task
     */
    public void onProgressComplete(int soFar, int total);

}
