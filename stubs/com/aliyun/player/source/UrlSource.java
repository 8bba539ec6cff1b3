// Stand-in for the AliPlayer SDK (not served by any registry): a source given by its URL.
package com.aliyun.player.source;

public class UrlSource {
    private String mUri;

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }
}
