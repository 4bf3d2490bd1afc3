/*
 * Static string helpers: one wraps HTML for display, the other checks a phone number against a
 * regular expression.
 */
package top.norbetia.ptdx.util;

/**
 * 文本工具
 */
public class TextUtil {

    /**
     * Wraps an HTML fragment into a page sized for a WebView, with images kept within its width.
     */
    public static String encodeHtml(String content) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>"
                + content + "</body></html>";
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isMobile(String mobile) {
        // matches must cover the whole string, so "12345678901" passes and the same with a
        // trailing letter fails; null returns false instead of throwing.
        return mobile != null && mobile.matches("1\\d{10}");
    }

}
