// Stand-in for the platform's operation interaction messages (the real platform is not here).
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
