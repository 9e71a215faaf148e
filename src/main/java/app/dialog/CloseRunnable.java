/*
 * A queued task that dismisses the owning popup with the result its animation listener holds.
 */
package app.dialog;

class CloseRunnable implements Runnable{

    final CloseAnimListener listener;

    CloseRunnable(CloseAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.owner.dismissWithResult(listener.result);
    }
}
