package nl.evvilio.android.thuisarts.sync;

import java.util.Locale;

public class SlugHelper {
    /**
     * Computes a slug string for a title. E.g. "Kunstgebit - Je kunt het zelf maken?" results in "kunstgebit-je-kunt-zelf-maken".
     */
    public static String makeSlugForTitle(String title) {
        // Characters outside A–Z and 0–9, accented letters included, become dashes below.
        title = title.toLowerCase(Locale.ENGLISH);

        // First replace all non-letter characters with dashes
        String regularExpression = "[^A-Za-z0-9]";
        // The surrounding dashes let an article at the start or end of the title match too.
        title = "-" + title.replaceAll(regularExpression, "-") + "-";

        // Make sure each dash is surrounded by other dashes, to tackle subjects like Kom- en grootbagage
        title = title.replaceAll("-", "--");

        // Remove all article words (de, het, een)
        title = title
                .replaceAll("([^a-z])(de-)", "$1-")
                .replaceAll("([^a-z])(het-)", "$1-")
                .replaceAll("([^a-z])(een-)", "$1-");

        // Remove any instances of multiple dashes with one
        title = title.replaceAll("[-]+", "-");

        // Remove dashes on beginning/end
        title = title.replaceAll("^-|-$", "");

        return title;
    }
}
