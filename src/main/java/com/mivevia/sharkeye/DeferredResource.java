/*
 * Runs a one-shot load under the instance lock: poll() asks the loader for a value, keeps it and
 * hands it to the consumer, and close() flips a flag that makes every later poll return false.
 * Because both methods synchronize on the instance, close() cannot slip in between a load and its
 * publication.
 */
package com.mivevia.sharkeye;

/** Loads a resource once and hands it to a consumer unless closed first. */
final class DeferredResource<T> {
    interface Loader<T> {
        /**
         * @return null while the resource is not yet available
         * @throws Exception when loading failed
         */
        T load() throws Exception;
    }

    interface Ready<T> {
        /** Publish a completed resource to its caller. */
        void accept(T value) throws Exception;
    }

    private final Loader<T> loader;
    private final Ready<T> ready;
    private T value;
    private boolean closed;

    DeferredResource(Loader<T> loader, Ready<T> ready) {
        this.loader = loader;
        this.ready = ready;
    }

    /**
     * Tries once without blocking; retries remain the caller's responsibility.
     * Loading and publication happen under the same lock as close().
     */
    synchronized boolean poll() {
        if (closed) return false;
        // Once a value has been accepted, later polls return true without loading or publishing
        // again.
        if (value != null) return true;
        T loaded;
        try {
            loaded = loader.load();
        } catch (Exception failed) {
            return false;
        }
        if (loaded == null) return false;
        value = loaded;
        try {
            ready.accept(loaded);
        } catch (Exception rejected) {
            // A rejected value is dropped, so the next poll loads and publishes a fresh one.
            value = null;
            return false;
        }
        // The lock is reentrant, so closed can only have changed here if the consumer itself
        // called close() during accept.
        return !closed;
    }

    synchronized void close() { closed = true; }
}
