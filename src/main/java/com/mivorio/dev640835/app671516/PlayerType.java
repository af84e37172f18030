/*
 * Two play modes, which the code stores and reads back by enum name.
 */
package com.mivorio.dev640835.app671516;

/**
 * How a podcast track is played: streamed, or downloaded to the cache first. The names are the
 * values the DEFAULT_PLAY_MODE preference stores.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
