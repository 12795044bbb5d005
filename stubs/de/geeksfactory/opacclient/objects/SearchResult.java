// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

public class SearchResult {
    /**
     * Fewer constants than the host app's MediaType, which has MAP too; valueOf("MAP") throws
     * here.
     */
    public enum MediaType {
        AUDIOBOOK, BLURAY, BOARDGAME, BOOK, CD, CD_MUSIC, CD_SOFTWARE, DVD, EBOOK, GAME_CONSOLE,
        GAME_CONSOLE_NINTENDO, MOVIE, NEWSPAPER, PACKAGE_BOOKS, SCHOOL_VERSION, SCORE_MUSIC, UNKNOWN
    }

    private int nr;
    private String id;
    private String innerhtml;
    private String cover;
    private MediaType type;

    public int getNr() { return nr; }
    public void setNr(int nr) { this.nr = nr; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getInnerhtml() { return innerhtml; }
    public void setInnerhtml(String innerhtml) { this.innerhtml = innerhtml; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public MediaType getType() { return type; }
    public void setType(MediaType type) { this.type = type; }
}
