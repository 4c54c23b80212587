import javax.microedition.lcdui.Image;

/**
 * An image held in one of the shell's image slots.
 */
public final class Picture {

    /**
     * The field is final, so a picture keeps the image it was made with.
     */
    final Image image;

    Picture(Image image) {
        this.image = image;
    }
}
