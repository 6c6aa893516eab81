/*
 * Two shared static size fields that hold 0 until some code assigns them.
 */
package net.mivorio.dev622020.app687577;

/**
 * The largest bitmap size a hardware canvas accepts, as measured by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
	public static int maxWidth;
	public static int maxHeight;
}
