package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.tasks.win.WindowsAppTask
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.div
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json

/** Runs `make windows-app` on [conf] (the inside of `app { }`) in [dir]; returns the app folder. */
fun makeWindowsApp(dir: Path, conf: String): Path {
    ImageIO.write(BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", (dir / "icon.png").toFile())
    (dir / "app.conf").writeText("app { display-name = Tool, version = \"1.0\", machines = [windows.amd64], icons = [icon.png]\n$conf }")
    ConveyorApplication.run(listOf("-f", "$dir/app.conf", "--output-dir", "$dir/out", "--cache-dir", "$dir/cache", "make", "windows-app"))
    return dir / "out/windows-amd64/app"
}

/** The entry points that the run in [dir] wrote. */
fun entryPoints(dir: Path): List<WindowsAppTask.WindowsEntryPoint> =
    Json.decodeFromString(Files.walk(dir / "cache").use { s -> s.filter { it.name == "entrypoints.json" }.findFirst().get() }.readText())

/** A stand-in in stubs/. */
fun stub(name: String): Path = Path.of("stubs", name).toAbsolutePath()
