// Stand-in for the server API: chat colour codes.
package org.bukkit;

public enum ChatColor {
    RED('c'), AQUA('b');

    private final char code;

    ChatColor(char code){
        this.code = code;
    }

    @Override
    public String toString(){
        return "\u00a7" + code;
    }
}
