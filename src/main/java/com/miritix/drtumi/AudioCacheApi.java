package com.miritix.drtumi;

/**
 * Handle of a session with the audio cache; the screens only keep (and clear) a reference.
 */
public class AudioCacheApi
{
}
