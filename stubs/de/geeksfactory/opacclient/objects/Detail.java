// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

public class Detail {
    private final String desc;
    private final String content;

    public Detail(String desc, String content) {
        this.desc = desc;
        this.content = content;
    }

    public String getDesc() { return desc; }
    public String getContent() { return content; }
}
