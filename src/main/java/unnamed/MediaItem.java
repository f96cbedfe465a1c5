package unnamed;

/**
 * One track of an album: the title shown in the playlist ("n- name") and the address it plays from.
 */
public class MediaItem {
    public final String title;
    private final String url;

    public MediaItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
