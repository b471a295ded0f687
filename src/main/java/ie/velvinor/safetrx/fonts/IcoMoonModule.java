/*
 * Registers the font with Iconify: every IcoMoonIcons constant as its glyphs, read from
 * fonts/icomoon.ttf.
 */
package ie.velvinor.safetrx.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class IcoMoonModule implements IconFontDescriptor {

	@Override
	public Icon[] characters() {
		return IcoMoonIcons.values();
	}

	@Override
	public String ttfFileName() {
		return "fonts/icomoon.ttf";
	}
}
