/*
 * Ping request with no fields, so it serializes as an empty object.
 */
package no.fenvavex.crazyeights.api.models;

public class PingRequest {
    public PingRequest() {
    }
}
