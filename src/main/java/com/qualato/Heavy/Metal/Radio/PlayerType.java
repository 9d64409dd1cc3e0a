/*
 * Has one constant, so every player type in use is STREAM.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * How a screen plays its tracks. Every station plays streams.
 */
public enum PlayerType
{
	STREAM
}
