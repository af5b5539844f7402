/*
 * Runnable that starts a news-count HTTP request for a package and language. NewsCountCallback
 * later reads this task's callback id and target when the response arrives. The request URL is the
 * news page URL with an itemCount flag appended.
 */
package com.hg.framework;

class NewsFetchTask implements Runnable
{
    NewsFetchTask(String packageName, String language, int callbackId, int callbackTarget)
    {
        this.packageName = packageName;
        this.language = language;
        this.callbackId = callbackId;
        this.callbackTarget = callbackTarget;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        String url = FrameworkWrapper.getNewsPageUrl(packageName, language);
        url += "&itemCount";
        FrameworkWrapper.executeHttpRequest(new NewsCountCallback(this), url);
    }

    final int callbackId;
    final int callbackTarget;
    final String packageName;
    final String language;
}
