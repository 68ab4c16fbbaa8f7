package unnamed;

/** Commands of a PlayerView; only named as a type (PlayerView.getCommands). */
public interface CommandSet {
}
