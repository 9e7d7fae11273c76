// Stand-in of the host API (Forge): the base of every event; cancelable ones carry @Cancelable.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCancelable() { return getClass().isAnnotationPresent(Cancelable.class); }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) throw new UnsupportedOperationException("Attempted to cancel a non-cancelable event " + getClass());
        canceled = cancel;
    }
}
