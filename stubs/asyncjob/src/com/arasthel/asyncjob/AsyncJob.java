/*
 * Stand-in for AsyncJob (com.arasthel:asyncjob-library), which no registry reachable here serves.
 * A job built with AsyncJobBuilder runs its action on a background thread and hands the result to
 * the finishing action on the main thread. Only the members that the app calls are here.
 */
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJob<JobResult> {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private AsyncAction<JobResult> action;
    private AsyncResultAction<JobResult> resultAction;

    /** Runs the action in the background, then the result action (if any) on the main thread. */
    public void start() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final JobResult result = action.doAsync();
                if (resultAction != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            resultAction.onResult(result);
                        }
                    });
                }
            }
        });
    }

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    public static class AsyncJobBuilder<JobResult> {
        private AsyncAction<JobResult> action;
        private AsyncResultAction<JobResult> resultAction;

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> action) {
            this.action = action;
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<JobResult> resultAction) {
            this.resultAction = resultAction;
            return this;
        }

        public AsyncJob<JobResult> create() {
            AsyncJob<JobResult> job = new AsyncJob<>();
            job.action = action;
            job.resultAction = resultAction;
            return job;
        }
    }
}
