// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

/**
 * What lent and reserved items share.
 */
public abstract class AccountItem {
    private String author;
    private String title;
    private String cover;
    private SearchResult.MediaType mediaType;

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public SearchResult.MediaType getMediaType() { return mediaType; }
    public void setMediaType(SearchResult.MediaType mediaType) { this.mediaType = mediaType; }
}
