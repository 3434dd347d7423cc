/*
 * Ping reply with no fields, so any JSON object body parses into it.
 */
package no.fenvavex.crazyeights.api.models;

public class PingResponse {
    public PingResponse() {
    }
}
