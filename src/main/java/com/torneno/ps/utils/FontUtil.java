package com.torneno.ps.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Looks up the standard 14 PDF fonts by name.
 */
public class FontUtil {

    private static final Map<String, PDFont> STANDARD_FONTS = new HashMap<String, PDFont>();

    static {
        PDType1Font[] fonts = { PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC,
            PDType1Font.TIMES_BOLD_ITALIC, PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD,
            PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE, PDType1Font.COURIER,
            PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE, PDType1Font.COURIER_BOLD_OBLIQUE,
            PDType1Font.SYMBOL, PDType1Font.ZAPF_DINGBATS };
        for (PDType1Font font : fonts) {
            STANDARD_FONTS.put(font.getBaseFont().toLowerCase(), font);
        }
    }

    /**
     * The standard font of that name (for example "Helvetica-Bold", case ignored), or null when
     * the name is null or not one of the 14.
     */
    public static PDFont getStandardFont(String name) {
        return name == null ? null : STANDARD_FONTS.get(name.toLowerCase());
    }
}
