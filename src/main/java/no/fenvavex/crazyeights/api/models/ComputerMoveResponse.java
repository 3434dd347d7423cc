/*
 * Reply to a computer-move request, with the fields every game reply shares.
 */
package no.fenvavex.crazyeights.api.models;

public class ComputerMoveResponse extends GameResponse {
}
