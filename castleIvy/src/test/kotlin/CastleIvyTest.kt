import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import processing.core.PApplet
import processing.core.PVector

/** The demo with a short timeline; its end is recorded instead of ending the JVM. */
class ShortCastleIvy : castleIvy() {
    val ended = CountDownLatch(1)

    init {
        DEMO_LENGTH_SECONDS = 8f
    }

    override fun exitActual() {
        ended.countDown()
    }
}

class CastleIvyTest {
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun demoRunsThroughItsTimelineAndEndsItself() {
        val sketchFolder = Files.createTempDirectory("castleIvy").toFile()
        val data = File(sketchFolder, "data").apply { mkdirs() }
        listOf("Majestic Hills.mp3", "JosefinSans-Bold.ttf").forEach { File("castleIvy/data", it).copyTo(File(data, it)) }
        // Every camera mode, autumn, flying leaves, credits and the fade within eight seconds.
        File(data, "tweakerSettings.json").writeText("""
            {"cameraMode": {"0": 0, "1": 1, "2": 2, "3": 3, "4": 4, "5": 5, "6": 6, "7": 7},
             "cameraPitch": {"0": 70}, "cameraDistance": {"0": 120, "2": 10},
             "atumness": {"0": 0, "4": 1}, "creditsPos": {"6": 0}, "fade": {"7": 0.5}, "stars": {"2": 0}}
        """.trimIndent())

        val sketch = ShortCastleIvy()
        PApplet.runSketch(arrayOf("--sketch-path=${sketchFolder.path}", "ShortCastleIvy"), sketch)
        waitUntil { sketch.frameCount >= 2 && sketch.tweaker.time.currentStepElapsedSeconds > 2 }

        // The music follows the timeline's controls, which take effect at the next frame.
        sketch.tweaker.pause()
        waitUntil { !sketch.tweaker.playing }
        assertFalse(sketch.audioPlayer.isPlaying)
        val pausedAt = sketch.tweaker.time.currentStepElapsedSeconds
        sketch.tweaker.restart()
        waitUntil { sketch.audioPlayer.isPlaying }
        assertTrue(sketch.tweaker.time.currentStepElapsedSeconds < pausedAt)
        assertTrue(sketch.ended.await(180, TimeUnit.SECONDS), "the demo did not end itself")
        assertTrue(sketch.frameCount > 3, "the demo drew ${sketch.frameCount} frames")
        assertTrue(sketch.tweaker.time.currentStepElapsedSeconds > 8)

        // The ivies look for the castle's walls where they are drawn: at a drawn voxel of the
        // lowest row, that voxel is the closest wall.
        val voxels = sketch.castle.voxels
        val (x, y, z) = (0 until voxels.countY).flatMap { y -> (0 until voxels.countX).flatMap { x ->
            (0 until voxels.countZ).map { z -> Triple(x, y, z) } } }.first { (x, y, z) -> voxels.isSolid(x, y, z) }
        val p = voxels.position
        val drawn = PVector((x + 0.5f) * voxels.voxelSize + p.x, -((y + 0.5f) * voxels.voxelSize + p.y), (z + 0.5f) * voxels.voxelSize + p.z)
        val toWall = PVector()
        assertTrue(sketch.castle.getCastleDistance(drawn, toWall))
        assertEquals(0f, toWall.mag(), 1e-3f)
        sketchFolder.deleteRecursively()
    }
}
