package unnamed

public interface ActiveJobOwner {
    /**
     * Checks if this object is currently active.
     */
    public val isActive: Boolean

    public val job: ActiveListHead
}
