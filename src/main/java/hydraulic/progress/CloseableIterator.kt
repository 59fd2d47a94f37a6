package hydraulic.progress

/**
 * Iterator that's closeable. Implementing class is free to choose exception signature on close.
 */
internal interface CloseableIterator<T> : Iterator<T>, AutoCloseable
