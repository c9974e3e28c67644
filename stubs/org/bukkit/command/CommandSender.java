// Stand-in for the server API, which no reachable registry serves: who typed a command.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
