package unnamed;

/**
 * One album of the list: its cover, title and date.
 */
public class Album {
    public final int imageAlbum;
    public final String titreAlbum;
    public final String dateAlbum;

    public Album(int imageAlbum, String titreAlbum, String dateAlbum) {
        this.imageAlbum = imageAlbum;
        this.titreAlbum = titreAlbum;
        this.dateAlbum = dateAlbum;
    }
}
