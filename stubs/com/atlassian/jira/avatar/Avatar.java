// Stand-in for the Jira host: an avatar image and the sizes avatars are served in. Only the members the plugin calls.
package com.atlassian.jira.avatar;

public interface Avatar {

    Long getId();

    /** Avatar sizes, smallest first, with their edge length in pixels. */
    enum Size {
        SMALL(16),
        NORMAL(24),
        MEDIUM(32),
        LARGE(48),
        XLARGE(64),
        XXLARGE(96);

        private final int pixels;

        Size(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
