/*
 * Wraps one Runnable as an item that waits in a queue.
 */
package queued

class QueuedItem(val action: Runnable)
