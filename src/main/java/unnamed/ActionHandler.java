package unnamed;

/**
 * Interface that adds no members of its own to {@link BaseHandler}.
 */
public interface ActionHandler extends EventHandler {
}
