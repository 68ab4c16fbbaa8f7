/*
 * Contract for menu commands: one call runs a command, another sets its enabled state.
 */
package unnamed;

public interface CommandHandler
{
    boolean handleCommand(String command, MenuItem2 source);
    boolean updateEnabled(String command, MenuItem2 source);
}
