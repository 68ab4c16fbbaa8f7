package unnamed;

/**
 * Takes the soft-key commands a page's markup declares: pages (Element) and popups
 * (PopupComponent). setActive2(true) says the owner has commands of its own.
 */
public interface SoftKeyOwner {
    void onProgress(String label, String action, int column);

    void setActive2(boolean active);
}
