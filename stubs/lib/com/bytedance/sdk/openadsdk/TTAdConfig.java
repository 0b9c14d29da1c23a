/*
 * Stand-in for the ad network's SDK (an ad service, not rebuilt): only the calls TTAdManagerHolder and
 * CSJSplashActivity make. The app id only matters to the real service.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

    public static class Builder {
        public Builder appId(String appId) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig();
        }
    }
}
