/*
 * Stands in for H0.q_2, the shipped build's DateSelector: what a date picker lets the user select.
 * The month pager only keeps it.
 */
package H0;

public interface q_2 {
}
