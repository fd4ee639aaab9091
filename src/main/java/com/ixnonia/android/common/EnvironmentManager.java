/*
 * Holds the single current environment that APIManager uses to choose endpoints, starting at
 * production. It can be set directly or by name.
 */
package com.ixnonia.android.common;

public class EnvironmentManager {
    private static volatile EnvironmentManager sInstance;
    private EnvironmentType mCurrentEnvironmentType = EnvironmentType.PRODUCTION;

    private EnvironmentManager() {

    }

    public static EnvironmentManager getInstance() {
        if (sInstance == null) {
            synchronized (APIManager.class) {
                if (sInstance == null) {
                    sInstance = new EnvironmentManager();
                }
            }
        }
        return sInstance;
    }

    public EnvironmentType getCurrentEnvironmentType() {
        return mCurrentEnvironmentType;
    }

    public void setCurrentEnvironmentType(EnvironmentType currentEnvironmentType) {
        mCurrentEnvironmentType = currentEnvironmentType;
    }

    /**
     * Matches the lowercase labels returned by toString ignoring case, so "Test" selects TEST; an
     * unknown name or null leaves the current environment unchanged.
     */
    public void setCurrentEnvironmentType(String currentEnvironmentType) {
        for (EnvironmentType enumEnvironmentType : EnvironmentType.values()) {
            if (enumEnvironmentType.toString().equalsIgnoreCase(currentEnvironmentType)) {
                mCurrentEnvironmentType = enumEnvironmentType;
                break;
            }
        }
    }

    /**
     * Each constant carries the lowercase label that toString returns and the string setter
     * compares against, so renaming a label changes which names are accepted.
     */
    public enum EnvironmentType {
        DEVELOPMENT("development"),
        TEST("test"),
        STAGE("stage"),
        PRODUCTION("production"),
        ALPHA("alpha"),
        BETA("beta");

        private String environment;

        private EnvironmentType(String env) {
            this.environment = env;
        }

        @Override public String toString() {
            return this.environment;
        }
    }
}
