package lrapp

import java.nio.file.Path

/**
 * The stand-in, where a test plays the scale's answer to a command as that command arrives: the app
 * sends several commands, each followed by its query, from one click, so the test can't set a topic
 * in between.
 */
class PlayedLRApp(port: Int, seed: Path) : LRApp(port, seed) {
    @Volatile var onCommand: (name: String) -> Unit = {}

    /** Runs before the stand-in handles a frame, e.g. to play a model that is slow to answer. */
    @Volatile var beforeReceived: (name: String, value: String) -> Unit = { _, _ -> }

    @Suppress("EXPOSED_PARAMETER_TYPE") // Client is the stand-in's package-private class
    override fun received(client: Client, name: String, value: String) {
        beforeReceived(name, value)
        super.received(client, name, value)
        onCommand(name)
    }
}
