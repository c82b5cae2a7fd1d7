package app.stat;

/**
 * Extra information about the current page.
 */
public final class PageInfo {
}
