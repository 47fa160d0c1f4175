package net.pelrevel.dce.core.fabricnet;

/**
 * Which way a packet of the core channel travels. Every packet is registered with an explicit
 * direction, so a client cannot send a packet meant only for clients and the other way round.
 */
public enum DochiNetworkDirection {
    /** Sent by a client, handled on the server thread. */
    PLAY_TO_SERVER,
    /** Sent by the server, handled on the client. */
    PLAY_TO_CLIENT
}
