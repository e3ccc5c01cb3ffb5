package app.ui;

import java.util.ArrayList;

public final class PlaylistData {
    public String name;
    public String source;
    public int entryCount;
    public ArrayList entries;
}
