/*
 * Stands in for F0.g, the shipped build's CalendarItemStyle: how one day or year item is drawn.
 * The year grid only picks one.
 */
package F0;

public final class g {
}
