package unnamed;

/**
 * The task that the race's loading (state 28, step 0) creates and holds until the next load
 * starts. No line reads anything from it.
 */
final class LoadTask {
}
