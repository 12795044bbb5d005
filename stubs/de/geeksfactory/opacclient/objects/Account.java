// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.objects;

public class Account {
    private long id;
    private String name;
    private String password;

    public long getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
