/*
 * Parses a small HTTP response for two counts and hands them to native code using the callback id
 * and target held by the owning NewsFetchTask. NewsFetchTask.run creates an instance of this
 * callback and passes it to FrameworkWrapper.executeHttpRequest. onRequestFinished then fires
 * exactly one native callback, and both counts default to 0.
 */
package com.hg.framework;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NewsCountCallback implements HttpRequestCallback
{
    NewsCountCallback(NewsFetchTask owner)
    {
        this.owner = owner;
    }

    /* (non-Javadoc)
     * @see com.hg.framework.HttpRequestCallback#onRequestFinished(int, byte[])
     */
    @Override
    public void onRequestFinished(int responseCode, byte[] data)
    {
        int newsCount = 0;
        int updateCount = 0;
        // Only an HTTP 200 response with a non-null body under 255 bytes is parsed. A failed,
        // empty or larger response still reports 0 and 0.
        if (responseCode == HttpURLConnection.HTTP_OK && data != null && data.length < 255)
        {
            String response = new String(data);

            try
            {
                // DOTALL lets the surrounding .* cross line breaks, so the whole body can match.
                // For example, {"news":"3","updates":"1"} gives 3. The count must be a quoted run
                // of digits; an unquoted number does not match.
                Pattern pattern = Pattern.compile(".*\"news\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(response);
                if (matcher.matches() && matcher.groupCount() > 0)
                {
                    // A digit run too long for an int makes parseInt throw. The exception is
                    // caught and logged, and the count stays 0.
                    newsCount = Integer.parseInt(matcher.group(1));
                }
            }
            catch (Exception e)
            {
                FrameworkWrapper.logError("Failed to extract news items from http response: " + e.getMessage());
            }

            try
            {
                Pattern pattern = Pattern.compile(".*\"updates\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(response);
                if (matcher.matches() && matcher.groupCount() > 0)
                {
                    updateCount = Integer.parseInt(matcher.group(1));
                }
            }
            catch (Exception e)
            {
                FrameworkWrapper.logError("Failed to extract update items from http response: " + e.getMessage());
                updateCount = 0;
            }
        }
        // The first value is the news count and the second is the update count, both as decimal
        // strings.
        NativeMessageHandler.fireNativeCallback(
                owner.callbackId,
                owner.callbackTarget,
                "",
                new String[] { String.valueOf(newsCount), String.valueOf(updateCount) });
    }

    final NewsFetchTask owner;
}
