/*
 * Groups shared constant values; interface fields are implicitly public, static and final.
 */
package mil.nga.tearline.utility;

public interface Constants {

    interface Post {
        String postPage = "post";
        String detailPage = "detail_page";
        String publicPage = "public_release_page";
    }

    interface Metrics {
        boolean enabled = true;
    }
}
