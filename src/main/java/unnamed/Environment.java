package unnamed;

/**
 * Receives the hits of the constraints bound to it.
 */
public interface Environment {
    /**
     * channel is the value the constraint was bound with; particleId is the particle's id.
     */
    void onHit(byte channel, int particleId);
}
