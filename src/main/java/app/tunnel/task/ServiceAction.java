/*
 * The three outcomes of a non-START service command.
 */
package app.tunnel.task;

/** What a non-START command does with the service, decided from the core's state and the tun descriptor. */
public enum ServiceAction {
    TEAR_DOWN,
    KEEP,
    MONITOR
}
