/*
 * There is only one mode, STREAM, for playing remote tracks.
 */
package com.miritix.drtumi;

/**
 * How the audio service plays remote tracks.
 */
public enum PlayerType
{
	STREAM
}
