/* Stand-in for Firebase's FirebaseOptions; only the application id is read here. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * The key, project and sender ids are dropped here; Firebase's options keep them.
         */
        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId);
        }
    }
}
