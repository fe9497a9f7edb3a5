/*
 * Stand-in for the LevelPlay SDK's init request (the ad service can't be had here): the app key
 * and the user id that LevelPlay.init is given.
 */
package com.unity3d.mediation;

public class LevelPlayInitRequest {

    private final String appKey;
    private final String userId;

    private LevelPlayInitRequest(String appKey, String userId) {
        this.appKey = appKey;
        this.userId = userId;
    }

    String getAppKey() {
        return appKey;
    }

    String getUserId() {
        return userId;
    }

    public static class Builder {

        private final String appKey;
        private String userId;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey, userId);
        }
    }
}
