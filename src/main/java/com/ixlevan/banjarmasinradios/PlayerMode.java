/*
 * Player modes read from preferences; STREAM is the only constant.
 */
package com.ixlevan.banjarmasinradios;

public enum PlayerMode
{
	STREAM
}
