/**
 * The page that drawMessage shows of a long text; the screens page it with their keys.
 */
public final class TextPager {
    static int page;
}
