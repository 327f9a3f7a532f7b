/*
 * Builds the Dutch text for sharing a piece of content by filling placeholders in fixed templates:
 * a plain-text version with line breaks and an HTML version with links.
 */
package nl.evvilio.android.thuisarts.util;

public class ShareMessageFactory {
    public static String getMessageShort(String title, String customUrl, String webUrl) {
        String template = "Ik wil graag de volgende informatie van Thuisarts.nl met je delen:\n\n"+
                "##TITLE##\n\n"+
                "Heb je de Thuisarts app al geïnstalleerd, gebruik dan deze link om de " +
                "informatie in de app de openen ##CUSTOM_URL##.\n\n"+
                "Of bekijk de informatie op de (mobiele) website:\n"+
                "##WEB_URL##";

        // replace copies the title and URLs literally, "$" and "\" included.
        return template.replace("##TITLE##", title)
                .replace("##CUSTOM_URL##", customUrl)
                .replace("##WEB_URL##", webUrl);

    }

    /**
     * HTML variant: the arguments go into anchor href attributes and body text as given.
     */
    public static String getMessageLong(String title, String customUrl, String appStoreUrl, String playStoreUrl, String webUrl ) {
        String template = "Ik wil graag de volgende informatie van Thuisarts.nl met je delen:<br/><br/>"+
                "##TITLE##<br/><br/>"+
                "Heb je de Thuisarts app al geïnstalleerd, gebruik dan <a href='##CUSTOM_URL##'>deze link</a> om de informatie in de app de openen. <br/><br/>"+
                "Klik anders <a href='##APPSTORE_URL##'>hier</a> om de app op een iPhone of iPad te installeren, of <a href='##PLAYSTORE_URL##'>hier</a> om de app op een Android apparaat te installeren<br/><br/>"+
                "Of bekijk <a href='##WEB_URL##'>hier</a> de informatie op de (mobiele) website van Thuisarts.nl</a>";

        // The replacements run in this order on the growing string, so a title containing a later
        // token such as ##WEB_URL## has that token filled in too; a null argument makes replace
        // throw NullPointerException.
        return template.replace("##TITLE##", title)
                .replace("##CUSTOM_URL##", customUrl)
                .replace("##APPSTORE_URL##", appStoreUrl)
                .replace("##PLAYSTORE_URL##", playStoreUrl)
                .replace("##WEB_URL##", webUrl);

    }
}
