/*
 * Keeps a whitelist of http and https URL patterns and records each URL it refuses. setAllowedUrls
 * compiles the patterns, and it must run before isUrlAllowed checks a URL while the filter is
 * enabled. Refused URLs wait in a queue that nextBlockedUrl drains, oldest first.
 */
package com.braletec.android.rmengineport.connection;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

public class UrlFilter {
    /**
     * Filled by isUrlAllowed with one entry per refusal, so a URL refused twice appears twice.
     */
    static Queue<String> blockedUrls = new LinkedList<String>();
    
    private static boolean enabled = false;
    private static Pattern[] patterns;
    
    public static String nextBlockedUrl() {
        if (enabled  &&  !blockedUrls.isEmpty() ) {
            return blockedUrls.remove();
        }
        
        return null;
    }
    
    // the filter is always switched on, whatever the argument
    public static void enable(boolean _enabled) {
        enabled = true;
    }
    
    public static void setAllowedUrls(String[] allowedUrls) {
        // An empty array leaves no pattern, so every http or https URL is refused while the filter
        // is enabled.
        patterns = new Pattern[allowedUrls.length];
        for (int i = 0; i < allowedUrls.length; i++) {
            String allowedUrl = allowedUrls[i];
            // A star becomes ".+", so it stands for at least one character, and each dot matches
            // only a literal dot.
            String pattern = allowedUrl.replace(".", "\\.").replace("*", ".+");
            String explicitPort = "";
            // An http entry ending in :80, or an https entry ending in :443, matches with or
            // without that port; an entry with no port at all accepts any port.
            if (pattern.matches("^http:\\/\\/.*:80$")) {
                pattern = pattern.replace(":80", "");
                explicitPort = "(:80)?";
            }
            else if (pattern.matches("^https:\\/\\/.*:443$")) {
                pattern = pattern.replace(":443", "");
                explicitPort = "(:443)?";
            }
            else if (!pattern.matches(".*:\\d+$")) {
                explicitPort = "(:\\d+)?";
            }
            // matches() below must cover the whole URL, so after the host and optional port only a
            // path starting with a slash may follow.
            pattern = "^" + pattern + explicitPort + "(\\/.*)?";            
            patterns[i] = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }
    }
    
    public static boolean isUrlAllowed(String url) {
        // Only http and https URLs are checked; a URL with any other scheme passes, and so does
        // every URL while the filter is disabled.
        if (enabled  &&  (url.startsWith("http://")  ||  url.startsWith("https://"))) {
            for (Pattern pattern : patterns) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
            
            blockedUrls.add(url);
            return false;
        }
        
        return true;
    }
}
