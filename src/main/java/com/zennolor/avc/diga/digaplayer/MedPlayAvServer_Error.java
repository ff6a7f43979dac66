/*
 * Declares only the result values that the relay and proxy threads report to each other and to the
 * player.
 */
package com.zennolor.avc.diga.digaplayer;

/**
 * Results of the local relay (MedPlayAvServer) and the HLS proxy, passed between their threads
 * and to the player's handler by name.
 */
public class MedPlayAvServer_Error {

    public enum avServerError {
        AVSERVER_NO_ERROR,
        AVSERVER_ERROR,
        AVSERVER_ERROR_STREAM_START,
        AVSERVER_STREAM_END,
        AVSERVER_STREAM_END_BY_SEGMENT_AMOUNT
    }
}
